/*
 * Hosts the settings screen: four tabs, each running its own activity, above Save, Cancel and
 * Reset buttons that act on the shared FEDController. Save calls saveSettings. Cancel and back
 * call setEditing with "false" and then saveTemptSettings. Reset asks for confirmation, then calls
 * resetSettings and restarts this screen.
 */
package com.brivivo.android.EasyData;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TabHost;

public class SettingsTabBar extends TabActivity{
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings);
	    
	    // The controller is set up before any tab is added, so it is ready before any tab's
	    // onCreate runs.
	    FEDController.getInstance().Init(this);
	    FEDController.getInstance().setEditing(getApplicationContext(), "false");
	    
	    TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
	    TabHost.TabSpec tspec1 = tabHost.newTabSpec("tid1");
	    TabHost.TabSpec tspec2 = tabHost.newTabSpec("tid2");
	    TabHost.TabSpec tspec3 = tabHost.newTabSpec("tid3");
	    TabHost.TabSpec tspec4 = tabHost.newTabSpec("tid4");
	    
	    // Each tab's content is an Intent, so every tab is a separate child activity that reads
	    // preferences in its own onCreate.
	    tspec1.setIndicator("General").setContent(new Intent(this, SettingsGeneral.class));
	    tspec2.setIndicator("Network").setContent(new Intent(this, SettingsNetwork.class));
	    tspec3.setIndicator("Prefs").setContent(new Intent(this, SettingsPrefs.class));
	    tspec4.setIndicator("Misc").setContent(new Intent(this, SettingsMisc.class));

	    tabHost.addTab(tspec1);
	    tabHost.addTab(tspec2);
	    tabHost.addTab(tspec3);
	    tabHost.addTab(tspec4);
	    
	    Button btnSave = (Button) findViewById(R.id.Save);
	    // Commits through the controller and only then leaves for the main screen.
	    btnSave.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				FEDController.getInstance().saveSettings(getApplicationContext());
				gotoMainScreen();
			}
		});
	    
	    Button btnCancel = (Button) findViewById(R.id.Cancel);
	    // Same calls as the back key below, so Cancel and back leave the screen the same way.
	    btnCancel.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				FEDController.getInstance().setEditing(getApplicationContext(), "false");
				FEDController.getInstance().saveTemptSettings(getApplicationContext());
				gotoMainScreen();
			}
		});
	    
	    Button btnReset = (Button) findViewById(R.id.Reset);
	    btnReset.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Confirm();
			}
		});
	    
	}

	/**
	 * Back runs the cancel steps and navigation, then still passes the event on to the default
	 * handler. Home only navigates and consumes the event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			FEDController.getInstance().setEditing(getApplicationContext(), "false");
			FEDController.getInstance().saveTemptSettings(getApplicationContext());
			gotoMainScreen();
			
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			gotoMainScreen();
			return true;
		} 
		return super.onKeyDown(keyCode, event); 
	}
	
	public void gotoMainScreen(){
		Intent i = new Intent(this, EasyDataActivity.class);
		finishFromChild(this);
		this.startActivity(i);
	}
	
	/**
	 * Starts a fresh copy of this screen before finishing the current one. The tab activities are
	 * created anew and read the preferences again.
	 */
	public void Reload(){
		Intent mainIntent = new Intent().setClass(SettingsTabBar.this, SettingsTabBar.class);
		startActivity(mainIntent);
		SettingsTabBar.this.finish();
	}
	
	/**
	 * A "no" button with a null listener only closes the dialog; resetting happens only on "Yes".
	 */
	public void Confirm(){
		new AlertDialog.Builder(this)
        .setTitle("Confirm!")
        .setMessage("Do you really want to reset?")
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	FEDController.getInstance().resetSettings(getApplicationContext());
            	Reload();
            }
        })
        .setNegativeButton(android.R.string.no, null).show();
	}
}
