/*
 * A menu for attendance actions. Check in and check out open their own screens, while book in,
 * book out and temporary book out send a check through FEDController, show its popup and go back
 * to the main screen. Back and Home both return to the main screen.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class LoginMenuActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_menu);

		initLayout();
	}

	private void initLayout() {
		// The controller is set up for this screen before any button can use it.
		FEDController.getInstance().Init(this);

		Button btnCheckIn = (Button)findViewById(R.id.btnCheckIn);
		btnCheckIn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCheckIn();
			}
		});
		
		Button btnCheckOut = (Button)findViewById(R.id.btnCheckOut);
		btnCheckOut.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCheckOut();
			}
		});
		
		Button btnBookIn = (Button)findViewById(R.id.btnBookIn);
		btnBookIn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBookIn();
			}
		});
		
		Button btnBookOut = (Button)findViewById(R.id.btnBookOut);
		btnBookOut.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBookOut();
			}
		});
		
		Button btnTempBookOut = (Button)findViewById(R.id.btnTempBookOut);
		btnTempBookOut.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				doTempBookOut();
			}
		});		
		
		Button btnMain = (Button)findViewById(R.id.btnMain);
		btnMain.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoMainScreen();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     
	    if (keyCode == KeyEvent.KEYCODE_BACK) {	       
	    	gotoMainScreen();	        
	        return true;
	    } else if (keyCode == KeyEvent.KEYCODE_HOME) {
	    	gotoMainScreen();
	        return true;
	    }
	     
	    return super.onKeyDown(keyCode, event);
	}
		
	private void gotoMainScreen() {
		Intent i = new Intent(LoginMenuActivity.this, EasyDataActivity.class);
		// Finishes this menu before starting the next screen, so it is not left in the back stack.
		finishFromChild(this);
		startActivity(i);
	}
	
	private void doCheckIn() {
		Intent i = new Intent(LoginMenuActivity.this, CheckInActivity.class);
		finishFromChild(this);
		startActivity(i);
	}
	
	private void doCheckOut() {
		Intent i = new Intent(LoginMenuActivity.this, CheckOutActivity.class);
		finishFromChild(this);
		startActivity(i);
	}
	
	private void doBookIn() {
		// Differs from doBookOut only in the third argument, true here, which marks the check as
		// booking in.
		FEDController.getInstance().SendCheck(this, false, true, false,true, 0, "", 0, "");
		// The popup uses the application context, so it does not depend on this screen, which is
		// finished right after.
		FEDController.getInstance().showPopup(getApplicationContext());
		
		gotoMainScreen();
	}
	
	private void doBookOut() {
		FEDController.getInstance().SendCheck(this, false, false, false,true, 0, "", 0, "");
		FEDController.getInstance().showPopup(getApplicationContext());
		
		gotoMainScreen();
	}
	
	private void doTempBookOut() {
		// Sends the same check as doBookOut, then records that a short break is active and when it
		// began, in milliseconds since the epoch.
		FEDController.getInstance().SendCheck(this, false, false, false,true, 0, "", 0, "");
		FEDController.getInstance().ShortBreakEnabled = true;
		FEDController.getInstance().ShortBreakDT = System.currentTimeMillis();
		FEDController.getInstance().showPopup(getApplicationContext());
		
		gotoMainScreen();
	}	
}
