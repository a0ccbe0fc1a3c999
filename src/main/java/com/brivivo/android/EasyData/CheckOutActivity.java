/*
 * Collects an optional mileage reading, sends a check-out through the shared FEDController
 * singleton and returns to EasyDataActivity. The mileage field is shown when either the
 * mileage-input or the mileage-sync flag is set. In sync mode the field and OK are disabled while
 * MileageSyncingTask keeps requesting taximeter statistics. A push handler registered with the
 * controller receives message 110 carrying the mileage, fills the field, re-enables OK and sets
 * mileageSynced, which ends the task's loop. onDestroy unregisters the handler and cancels the
 * task.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class CheckOutActivity extends Activity {
	private TextView lblMileage;
	private EditText txtMileage;

	private Button btnOK;
	private Button btnCancel;

	private Handler _handler;
	/**
	 * Written by the handler on the UI thread and read by the background loop, hence volatile.
	 */
	private volatile boolean mileageSynced = false;
	private MileageSyncingTask _task = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout);
        FEDController.getInstance().Init(this);
        
        lblMileage = (TextView) findViewById(R.id.lblMileage);
        txtMileage = (EditText) findViewById(R.id.txtMileage);
        
        btnOK = (Button) findViewById(R.id.ok);
		btnCancel = (Button) findViewById(R.id.cancel);
		if(FEDController.getInstance()._gMileageInput || FEDController.getInstance()._gMileageSync){
			lblMileage.setVisibility(View.VISIBLE);
			txtMileage.setVisibility(View.VISIBLE);
		}else{
			lblMileage.setVisibility(View.GONE);
			txtMileage.setVisibility(View.GONE);
		}
		btnOK.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) { 
    			    			
    			if (FEDController.getInstance()._gMileageInput || FEDController.getInstance()._gMileageSync){
    				// validate the mileage before checking out
    				try{
    					// Parsed only to validate: any exception shows a toast and returns before
    					// check-out, so SendCheck never runs with unparseable text.
    					Float.parseFloat(txtMileage.getText().toString());
    				}catch(Exception e){
    					Toast.makeText(getApplicationContext(), "The mileage is invalid.", Toast.LENGTH_LONG).show();
    					return;
    				}
    			}
    			checkOut();
    			callMain();
    		}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			callMain();
    		}
		});
		txtMileage.requestFocus();
		
		if(FEDController.getInstance()._gMileageSync){
			_handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == 110) {
						txtMileage.setEnabled(false);
						// US locale keeps a dot separator so the later Float.parseFloat accepts
						// it; for example an obj of 12345.67 shows as "12345.7".
						txtMileage.setText(String.format(Locale.US, "%.1f", Float.valueOf(msg.obj.toString())));
						txtMileage.setHint(R.string.required);
						btnOK.setEnabled(true);
						mileageSynced = true;
					}
				}
			};
			
			txtMileage.setEnabled(false);
			txtMileage.setHint(R.string.syncing_mileage);
			btnOK.setEnabled(false);
			// Only message 110 is acted on by this handler; other pushes are ignored.
			FEDController.getInstance().setPushHandler(_handler);
			_task = new MileageSyncingTask();
			_task.execute();
		}

		// Runs after the sync block, so with both flags set the field becomes editable again, but
		// OK stays disabled until a mileage push arrives.
		if(FEDController.getInstance()._gMileageInput){
			txtMileage.setEnabled(true);
			txtMileage.setHint(R.string.required);
		}

    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		callMain();
            return true;
    	}
    	if (keyCode == KeyEvent.KEYCODE_HOME ){
    		callMain();
            return true;
    	}
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
    	// the mileage sync ends with the screen
    	if (_task != null) {
    		// The handler is removed before cancelling, so the controller no longer routes pushes
    		// to this finished screen.
    		FEDController.getInstance().removePushHandler(_handler);
    		_task.cancel(true);
    	}
    	super.onDestroy();
    }
    
    public void callMain(){
		final Intent intent = new Intent(this, EasyDataActivity.class);
		// The screen is finished before the main screen starts, so it does not stay on the back
		// stack.
		finishFromChild(CheckOutActivity.this);
		startActivity(intent);
	}
    
    private void checkOut(){
    	// Stays 0 when the field is hidden or its text does not parse.
    	float mil = 0;
		if (FEDController.getInstance()._gMileageInput || FEDController.getInstance()._gMileageSync){
			try{
			mil = Float.parseFloat(txtMileage.getText().toString());
			}catch(Exception e){
			}
		}
    	FEDController.getInstance().SendCheck(this, false, false, false, false, 0, "", mil, "");
	    FEDController.getInstance().showPopup(getApplicationContext());
    }
    
	/**
	 * Asks the taximeter for statistics until a mileage push sets mileageSynced, or until the
	 * screen is destroyed (onDestroy cancels it).
	 */
	private class MileageSyncingTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			long lastRequest = 0;
			while(!mileageSynced && !isCancelled()) {
				// lastRequest starts at 0, so the first request goes out at once. The comparison
				// is strict and the loop sleeps 1000 ms, so later requests come about every 3 s
				// (t=0, then t=3000, since 2000 is not greater than 2000).
				if (System.currentTimeMillis() - lastRequest > 2000) {
					FEDController.getInstance().getTaximeterService().requestStatistics();
					lastRequest = System.currentTimeMillis();
				}
				try {
					Thread.sleep(1000);
				} catch(InterruptedException e) {}
			}
			return null;
		}
	}
}
