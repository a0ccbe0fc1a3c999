/*
 * Lets the user type a zone and submit it through FEDController.SendCheckChangeZone, then return
 * to the main screen. OK submits the zone and then navigates back. Cancel, Back and Home navigate
 * back without submitting anything.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class ChangeZoneActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.change_zone);
		
        initLayout();
	}
	
	private void initLayout() {
    	// Runs before the OK handler can reach the controller.
    	FEDController.getInstance().Init(this);
    	
		Button cancelBtn = (Button) findViewById(R.id.cancel);
		Button okBtn = (Button) findViewById(R.id.ok);

        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	TextView zoneText = (TextView) findViewById(R.id.txtZone);
				// callMain runs as soon as this call returns, whatever the outcome of the zone
				// check.
				functionCheckChangeZone(zoneText.getText().toString());
				callMain();
           }
        });
		
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
    			callMain();
           }
        });
        
        TextView zoneText = (TextView) findViewById(R.id.txtZone);
        // Puts focus on the zone field so the user can type straight away.
        zoneText.requestFocus();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
            callMain();
            return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_HOME){
			callMain();
            return true;
		}
		return super.onKeyDown(keyCode, msg);
	}
	
	public void callMain() {
		Intent mainScreenIntent = new Intent(this, EasyDataActivity.class);
		// Closes this screen before opening the main screen, so returning does not stack screens.
		finishFromChild(ChangeZoneActivity.this);
		startActivity(mainScreenIntent);
	}
	
	protected void functionCheckChangeZone(String zone) {
		FEDController.getInstance().SendCheckChangeZone(this, zone);
	}

}
