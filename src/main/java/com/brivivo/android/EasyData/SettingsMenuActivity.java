/*
 * Settings menu screen that sends the user to the update, login or main screens, toggles an
 * emergency flag, and starts a PCR device connection. Both the flag and the device services live
 * on the shared FEDController singleton. initLayout initialises that controller with this activity
 * before wiring the buttons. Each navigation finishes this activity before starting the next one,
 * and Back or Home always lead to the main screen.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.brivivo.android.EasyData.Services.PCRBaseService;
import com.brivivo.android.EasyData.Services.TaximeterBaseService;

public class SettingsMenuActivity extends Activity{
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_menu);
        
        initLayout();
    }
	
	private void initLayout(){
		// Must run before any button handler reads the controller's fields or services.
		FEDController.getInstance().Init(this);
		Button btnUpdates = (Button)findViewById(R.id.btnUpdates);
		btnUpdates.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	gotoUpdateScreen();
            }
		});
		
		Button btnPreferences = (Button)findViewById(R.id.btnPreferences);
		btnPreferences.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	// The Preferences button opens LoginActivity without a LOGIN_MODE extra.
            	// gotoLoginScreen passes 1 instead.
            	gotoSettingsScreen();
            }
		});
		
		Button btnEmergency = (Button)findViewById(R.id.btnEmergency);
		btnEmergency.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	// ask to reset an active emergency, otherwise raise one
            	if(FEDController.getInstance()._gEmergency)
            		promptToResetEmergency();
            	else
            	{
            		// Raising the emergency needs no confirmation: the flag is set and then saved
            		// at once.
            		FEDController.getInstance()._gEmergency = true;
            		FEDController.getInstance().saveSettings();
            	}
            }
		});
		
		Button btnMain = (Button)findViewById(R.id.btnMain);
		btnMain.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	gotoMainScreen();
            }
		});
		
		Button btnConnectPCR = (Button)findViewById(R.id.btnConnectPCR);
		btnConnectPCR.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	connectPcr();
            }
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Home is treated the same as Back, and both return true so no default handling follows.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
	        gotoMainScreen();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	private void gotoMainScreen(){
		Intent intent = new Intent(this, EasyDataActivity.class);
		finishFromChild(this);
		startActivity(intent);
	}
	
	private void gotoUpdateScreen(){
		Intent intent = new Intent(this, UpdateActivity.class);
		finishFromChild(this);
		startActivity(intent);
	}
	
	private void gotoSettingsScreen(){
		Intent intent = new Intent(this, LoginActivity.class);
		finishFromChild(this);
		startActivity(intent);
	}
	
	private void promptToResetEmergency(){
		// Asks for confirmation before clearing the emergency. Choosing No uses a null listener,
		// which just closes the dialog.
		new AlertDialog.Builder(this)
	    .setTitle("EMERGENCY")
	    .setMessage("Do you want to reset the emergency?")
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	// The null check comes first so that length() is never called on null. If a
	        	// non-empty emergency password is set, clearing has to go through the login
	        	// screen. Otherwise the flag is cleared, saved, and a toast confirms it.
	        	if(FEDController.getInstance()._gEmergencyPassword != null && FEDController.getInstance()._gEmergencyPassword.length() > 0)
	        		gotoLoginScreen();
	        	else{
	        		FEDController.getInstance()._gEmergency = false;
		        	FEDController.getInstance().saveSettings();
		        	Toast.makeText(getApplicationContext(), "The emergency is reset.", Toast.LENGTH_LONG).show();
	        	}
	        }
	     })
	    .setNegativeButton(android.R.string.no, null).show();
	}
	
	private void gotoLoginScreen(){
		Intent intent = new Intent(this, LoginActivity.class);
        // LOGIN_MODE 1 separates this emergency-reset login from the plain login that
        // gotoSettingsScreen opens.
        intent.putExtra("LOGIN_MODE", 1);
        finishFromChild(this);
		startActivity(intent);
	}
	
	/**
	 * Checks run in order, and any failure shows a toast and stops: no service, then no taximeter
	 * chosen (empty or "NONE"), then a connection already in progress. A connected service is
	 * stopped first, so the request queued afterwards starts a fresh connection.
	 */
	private void connectTaximeter(){
		TaximeterBaseService service = FEDController.getInstance().getTaximeterService();
		if ( null == service ) {
			Toast.makeText(this, R.string.no_device_connect, Toast.LENGTH_LONG).show();	
			return;
		}
		
		if ( TextUtils.isEmpty(FEDController.getInstance()._gTaximeter) || FEDController.getInstance()._gTaximeter.equals( "NONE" ) ){
			Toast.makeText(this, R.string.no_device_connect, Toast.LENGTH_LONG).show();
			return;
		}
		
		// state 2: connecting
		if ( service.getState() == TaximeterBaseService.STATE_CONNECTING ) {
			Toast.makeText(this, R.string.device_connecting, Toast.LENGTH_LONG).show();
			return;
		}
		
		// state 3: connected
		if ( service.getState() == TaximeterBaseService.STATE_CONNECTED ) {
			service.stop();
		}
		
		// Request id 1 is the taximeter. connectPcr queues 2.
		FEDController.getInstance().enqueueBluetooth(1);
	}
	
	/**
	 * Same checks and order as connectTaximeter, but using the PCR service and the _gPCR device
	 * name. Only a state of 2 blocks the request.
	 */
	private void connectPcr(){
		PCRBaseService service = FEDController.getInstance().getPcrService();
		if ( null == service ) {
			Toast.makeText(this, R.string.no_device_connect, Toast.LENGTH_LONG).show();	
			return;
		}
		
		if ( TextUtils.isEmpty(FEDController.getInstance()._gPCR) || FEDController.getInstance()._gPCR.equals( "NONE" ) ){
			Toast.makeText(this, R.string.no_device_connect, Toast.LENGTH_LONG).show();
			return;
		}
		
		// state 2: connecting
		if ( service.getState() == PCRBaseService.STATE_CONNECTING ) {
			Toast.makeText(this, R.string.device_connecting, Toast.LENGTH_LONG).show();
			return;
		}
		
		// state 3: connected
		if ( service.getState() == PCRBaseService.STATE_CONNECTED ) {
			// Stopping a live connection before queueing makes a press while connected act as a
			// reconnect.
			service.stop();
		}
		
		// Request id 2 is the PCR device.
		FEDController.getInstance().enqueueBluetooth(2);
	}
}
