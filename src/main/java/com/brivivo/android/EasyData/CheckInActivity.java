/*
 * Collects a driver check-in: driver ID, and vehicle ID, mileage and PIN when shared FEDController
 * settings ask for them. If mileage sync is on, a background task keeps asking the taximeter
 * service for statistics, and a pushed message (what 110) fills in the mileage and unlocks OK.
 * With a PIN, a background task verifies it over HTTP and gets a token, and only then is the
 * check-in sent. Every exit path returns to the main screen through callMain.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class CheckInActivity extends Activity {

    private EditText txtDriverID;
    private TextView lblVehicleID;
    private EditText txtVehicleID;
    private TextView lblMileage;
    private EditText txtMileage;
    private Button btnOK;
    private Button btnCancel;
    private LinearLayout vwPIN;
    private EditText txtPIN;

    /**
     * Written by the main-thread handler and read by the background polling loop, hence volatile;
     * true stops the loop.
     */
    private volatile boolean mileageSynced = false;
    /**
     * Non-null only when mileage sync was started; onDestroy uses this to know whether a push
     * handler must be removed.
     */
    private MileageSyncingTask _task = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin);
		
		// init
		FEDController.getInstance().Init(this);
		
		// init components
		this.txtDriverID = (EditText)findViewById(R.id.txtDriverID);
		this.lblVehicleID = (TextView)findViewById(R.id.lbVehicleID);
		this.txtVehicleID = (EditText)findViewById(R.id.txtVehicleID);
		this.lblMileage = (TextView)findViewById(R.id.lblMileage);
		this.txtMileage = (EditText)findViewById(R.id.txtMileage);
		this.btnOK = (Button) findViewById(R.id.ok);
		this.btnCancel = (Button) findViewById(R.id.cancel);
		this.vwPIN = (LinearLayout)findViewById(R.id.vwPIN);
		this.txtPIN = (EditText)findViewById(R.id.txtPIN);
		
		if(FEDController.getInstance()._gDriverID > 0) {
			txtDriverID.setText(String.valueOf(FEDController.getInstance()._gDriverID));
		}

		// The current vehicle is stored as a tag. Only the text is read on OK, so when the field
		// is hidden the text read from it is passed on, possibly empty.
		txtVehicleID.setTag(FEDController.getInstance()._gVehicleID);

		if(FEDController.getInstance()._gChangeVehicle) {
			lblVehicleID.setVisibility(LinearLayout.VISIBLE);
			txtVehicleID.setVisibility(LinearLayout.VISIBLE);
			txtVehicleID.setText(FEDController.getInstance()._gVehicleID);
			txtVehicleID.setHint(R.string.required);
		}
		else {
			lblVehicleID.setVisibility(LinearLayout.GONE);
			txtVehicleID.setVisibility(LinearLayout.GONE);
		}

        if(FEDController.getInstance()._gMileageInput || FEDController.getInstance()._gMileageSync) {
            lblMileage.setVisibility(LinearLayout.VISIBLE);
            txtMileage.setVisibility(LinearLayout.VISIBLE);
        }
        else {
            lblMileage.setVisibility(LinearLayout.GONE);
            txtMileage.setVisibility(LinearLayout.GONE);
        }
        
        if(FEDController.getInstance()._gEnableCheckinPIN == true) {
        	vwPIN.setVisibility(LinearLayout.VISIBLE);
        }
        else {
        	vwPIN.setVisibility(LinearLayout.GONE);
        }
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int did = 0;

				try {
					did = Integer.parseInt(txtDriverID.getText().toString());
				}
				catch(Exception ex) {
					Toast toast = Toast.makeText(getApplicationContext(), "Driver ID is invalid.", Toast.LENGTH_LONG);
			    	toast.show();
			    	return;
				}
				
				// Zero or negative IDs parse fine but are rejected like unparsable ones.
				if(did <= 0) {
					Toast toast = Toast.makeText(getApplicationContext(), "Driver ID is invalid.", Toast.LENGTH_LONG);
			    	toast.show();
			    	return;
				}

				String vid = txtVehicleID.getText().toString().trim();
				// An empty vehicle ID blocks check-in only when the vehicle field is shown.
				if(vid.length() <= 0 && FEDController.getInstance()._gChangeVehicle) {
					Toast toast = Toast.makeText(getApplicationContext(), "Vehicle ID is invalid.", Toast.LENGTH_LONG);
			    	toast.show();
			    	return;
				}

                if(FEDController.getInstance()._gMileageInput || FEDController.getInstance()._gMileageSync) {
                    // Parsed only to validate; functionCheckIn parses the text again to get the
                    // value it sends.
                    try {
                        Float.parseFloat(txtMileage.getText().toString());
                    }
                    catch(Exception ex) {
                        Toast toast = Toast.makeText(getApplicationContext(), "The mileage is invalid.", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                }

                if(FEDController.getInstance()._gEnableCheckinPIN == true) {
					String pin = txtPIN.getText().toString().trim();
					if(pin.length() <= 0) {
						Toast toast = Toast.makeText(getApplicationContext(), "PIN is required.", Toast.LENGTH_LONG);
				    	toast.show();
				    	return;
					}

					// The check-in is deferred until the server accepts the PIN; CheckPinTask
					// sends it with the returned token.
					CheckPinTask verify = new CheckPinTask(did, vid, pin);
					verify.execute();
				}
				else {
					// send check-in
					functionCheckIn(did, vid, "");
					// show main screen
					callMain();
				}
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// show main screen
				callMain();
			}
		});
		
		txtDriverID.requestFocus();

		// The handler is assigned and registered before the task starts, so a push that arrives
		// during the first request is not lost. OK stays disabled until a mileage message arrives.
		if(FEDController.getInstance()._gMileageSync == true) {
			_handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == 110) {
						txtMileage.setEnabled(false);
						// Shows the pushed mileage with one decimal in US format, so "1234.56"
						// displays as "1234.6", which later parses back with Float.parseFloat.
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

			FEDController.getInstance().setPushHandler(_handler);
			
			_task = new MileageSyncingTask();
			_task.execute();
		}

		// When both input and sync are on, this re-enables typing, but OK stays disabled until the
		// synced value arrives.
		if(FEDController.getInstance()._gMileageInput == true) {
			txtMileage.setEnabled(true);
			txtMileage.setHint(R.string.required);
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back and Home both return to the main screen and consume the key.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		callMain();
    		return true;
    	}
    	else if(keyCode == KeyEvent.KEYCODE_HOME) {
    		callMain();
    		return true;
    	}
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onDestroy() {
		// the mileage sync ends with the screen
		if(_task != null) {
			// Unregisters the handler before cancelling, so pushes no longer reach this destroyed
			// screen's views.
			FEDController.getInstance().removePushHandler(_handler);
			_task.cancel(true);
		}
		super.onDestroy();
	}
	
	public void callMain()
	{
		Intent intent = new Intent(this, EasyDataActivity.class);
		finishFromChild(this);
		startActivity(intent);
	}

	/**
	 * Polls once a second and sends a statistics request at most every 2000 ms, until the handler
	 * marks the mileage synced or the task is cancelled.
	 */
	private class MileageSyncingTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void ... p) {
			long lastRequest = 0;
			while(mileageSynced == false && !isCancelled()) {
				if(System.currentTimeMillis() - lastRequest > 2000) {
					FEDController.getInstance().getTaximeterService().requestStatistics();
					lastRequest = System.currentTimeMillis();
				}

				// cancel(true) interrupts this sleep; the interrupt is swallowed and isCancelled
				// ends the loop.
				try {Thread.sleep(1000);} catch(InterruptedException ex) {}
			}

			return null;
		}
	}

	/**
	 * Mileage falls back to 0.0 when neither mileage mode is on or the text does not parse. The
	 * token is "" on the path without a PIN.
	 */
	private void functionCheckIn(int did, String vid, String token) {
		float fmileage = 0.0f;
		if(FEDController.getInstance()._gMileageInput == true || FEDController.getInstance()._gMileageSync == true) {
			try {
				fmileage = Float.parseFloat(txtMileage.getText().toString());
			} catch(Exception ex) {}
		}

		FEDController.getInstance().SendCheck(this, true, false, false, false, did, vid, fmileage, token);
		FEDController.getInstance().showPopup(getApplicationContext());
	}
	
	/**
	 * Verifies the PIN with the server in the background. An empty result means success and is
	 * followed by check-in and a return to the main screen; any other result is shown as a toast
	 * and the screen stays open.
	 */
	private class CheckPinTask extends AsyncTask<Void, Void, String> {
		private Dialog _dialog;
		private int _driverID = 0;
		private String _vehicleID = "";
		private String _pin = "";
		private String _token = "";
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        _dialog = ProgressDialog.show(CheckInActivity.this, 
	        		"EasyData", "Checking ...", true, false);
	        _dialog.setCanceledOnTouchOutside(false);
	    }

	    public CheckPinTask(int driverID, String vehicleID, String pin) {
			_driverID = driverID;
			_vehicleID = vehicleID;
			_pin = pin;
		}
	    
	    @Override
	    protected String doInBackground(Void[] params) {
	    	_token = "";
	    	
	    	OkHttpClient client = new OkHttpClient.Builder()
	    		.connectTimeout(20, TimeUnit.SECONDS)
	    		.readTimeout(10, TimeUnit.SECONDS)
	    		.writeTimeout(10, TimeUnit.SECONDS)
	    		.build();
	    	try {
	    		JSONObject json = new JSONObject();
	    		json.put("driver_id", _driverID);
	    		json.put("pin", _pin);
	    		
	    		MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");
				RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, json.toString());
				
				Request request = new Request.Builder()
		    			.url(FEDController.getInstance()._gServiceUrl + "/checkpin")
		    			.post(requestBody)
		    			.build();
				Response response = client.newCall(request).execute();
				
				// 200 stores the token and falls through to the "" success value. 422 returns the
				// server's "message" as the error text. Any other status returns "Unknown Error".
				switch(response.code()) {
					case 200:
						json = new JSONObject(response.body().string());
						_token = json.getString("token").toString();
						break;
					case 422:
						json = new JSONObject(response.body().string());
						return json.get("message").toString();
					default:
						response.close();
						return "Unknown Error";
				}
			} catch (Exception e) {
				// Some exceptions carry no message, so their toString is used to keep the result
				// non-empty and treated as an error.
				return e.getMessage() != null ? e.getMessage() : e.toString();
			}
	    	return "";
	    }
	    
	    @Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			_dialog.dismiss();
			if (result != null && result.length() > 0) {
				Toast toast = Toast.makeText(CheckInActivity.this, result, Toast.LENGTH_LONG);
	    		toast.show();
			}else{
				functionCheckIn(_driverID, _vehicleID, _token);
				callMain();
			}
		}
	}
	
	private Handler _handler;
}
