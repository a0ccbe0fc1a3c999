/*
 * A form for asking the base for a new job. The passenger count comes from a spinner, and the
 * controller's _newJobPickUp flag both sets the title and is sent with the request. The two send
 * buttons differ only in the wheelchair flag they pass; each shows "Sent to the base" and returns
 * to the jobs list. Controller settings can hide the spinner and the wheelchair button.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class NewJobActivity extends Activity {
	
	/**
	 * Holds the text of the chosen spinner item; it is parsed with Integer.parseInt on send, so
	 * the passenger-count entries must be plain integers.
	 */
	String numPass = "1";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        setContentView(R.layout.newjob);     

        FEDController.getInstance().Init(this);
        
        TextView tvTitle = (TextView)findViewById(R.id.newJobTitle);
        // The same flag is passed to sendNewJob, so the title matches the kind of job requested.
        if (FEDController.getInstance()._newJobPickUp) {
        	tvTitle.setText("New Job with Pick Up");
		} else {
			tvTitle.setText("New Job");
		}
        
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, 
                R.array.number_passenger,
                R.layout.spinner_item );
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
					long id) {
				// Keeps the item's text, not its position, so the value sent is the number shown
				// to the user.
				numPass = parentView.getItemAtPosition(position).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
        	
        });
        
        Button newJobClose = (Button)findViewById(R.id.newJobClose);
        newJobClose.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}        	
        });
        
        Button btnNewJob = (Button)findViewById(R.id.btnNewJob);
        btnNewJob.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The last argument is false for an ordinary job; the wheelchair button passes
				// true.
				FEDController.getInstance().sendNewJob(FEDController.getInstance()._newJobPickUp, Integer.parseInt(numPass),false);
				Toast.makeText(getApplicationContext(), "Sent to the base", Toast.LENGTH_LONG).show();
				back();
			}        	
        });
        
        final Button btnWheelchair = (Button)findViewById(R.id.btnWheelchair);
        btnWheelchair.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				FEDController.getInstance().sendNewJob(FEDController.getInstance()._newJobPickUp, Integer.parseInt(numPass),true);
				Toast.makeText(getApplicationContext(), "Sent to the base", Toast.LENGTH_LONG).show();
				back();
			}        	
        });
        
        // With the spinner hidden, the count stays at its default or at an item selected before.
        if (FEDController.getInstance()._gDisablePassengers) {
        	spinner.setVisibility(View.GONE);
        }
        
        // Without wheelchair support the plain button is the only way to send, so it is relabelled
        // "OK".
        if (!FEDController.getInstance()._gEnableWheelchair) {        	
        	btnWheelchair.setVisibility(View.GONE);
        	btnNewJob.setText("OK");
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     
	    // Back and Close both return to the jobs list, while Home goes to the main screen.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {	       
	    	back();	        
	        return true;
	    } else if (keyCode == KeyEvent.KEYCODE_HOME) {
	    	callMain();
	        return true;
	    }
	     
	    return super.onKeyDown(keyCode, event);
	}
	
	private void back() {
		gotoJobsScreen();
	}
	
	public void gotoJobsScreen() {
		Intent i = new Intent(NewJobActivity.this, ListJobsActivity.class);
		finishFromChild(this);
		startActivity(i);
	}
	
	public void callMain() {
		Intent i = new Intent(NewJobActivity.this, EasyDataActivity.class);
		finishFromChild(this);
		startActivity(i);
	}
}
