/*
 * Payment settings form for Ingenico and Square. Like the general settings screen, it loads
 * checkbox and text values from the "EasyData" preferences, using the Temp_ drafts when IsEditting
 * is "true" and the saved keys otherwise. It then attaches listeners that pass each change to
 * FEDController.saveTemptSettings under a Temp_ key. The login button sets up the Ingenico SDK
 * with the URL currently typed, logs in with the typed username and password, and reports the
 * result in a toast. Pressing Back finishes this screen and opens EasyDataActivity.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

import java.util.ArrayList;
import java.util.List;

public class SettingsMisc extends Activity {
	/**
	 * Passed to Ingenico initialize together with CLIENT_VERSION when the login button is pressed.
	 */
	public static final String API_KEY = "YOUR_INGENICO_API_KEY";
    public static final String CLIENT_VERSION = "0.1";
	/**
	 * This list is static, so every instance shares it; it holds the four device types below from
	 * the start, so IngenicoDevicesActivity can use it before any settings screen has been opened.
	 */
	public static final List<DeviceType> AUDIO_JACK_DEVICE_TYPES = new ArrayList<DeviceType>();
	
	static {
        AUDIO_JACK_DEVICE_TYPES.add(DeviceType.G4x);
        AUDIO_JACK_DEVICE_TYPES.add(DeviceType.RP450c);
        AUDIO_JACK_DEVICE_TYPES.add(DeviceType.RP350x);
        AUDIO_JACK_DEVICE_TYPES.add(DeviceType.RP750x);
    }
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.settings_misc);
	     
	     final CheckBox chbxIngenico = (CheckBox)findViewById(R.id.chbxEnableIngenico);
	     final EditText tbxIngenicoURL = (EditText)findViewById(R.id.tbxIngenicoURL);
	     final EditText tbxIngenicoUsername = (EditText)findViewById(R.id.tbxIngenicoUsername);
	     final EditText tbxIngenicoPassword = (EditText)findViewById(R.id.tbxIngenicoPassword);
	     final CheckBox chbxSquare = (CheckBox)findViewById(R.id.chbxEnableSquare);
	     final EditText tbxSquareClientID = (EditText)findViewById(R.id.tbxSquareClientID);

	     SharedPreferences settings = getSharedPreferences("EasyData", Context.MODE_PRIVATE);
	     // "true".equals is null-safe, so a missing flag (default "") selects the saved-settings
	     // branch.
	     if("true".equals(settings.getString("IsEditting", "")))
	     {
	    	 // Checkbox states are stored as strings. Boolean.valueOf gives true only for "true"
	    	 // (any letter case), so a missing key, which defaults to "false", leaves the box
	    	 // unchecked.
	    	 chbxIngenico.setChecked(Boolean.valueOf(settings.getString("Temp_EnableIngenico", "false")));
	    	 tbxIngenicoURL.setText(settings.getString("Temp_IngenicoURL", ""));
	    	 tbxIngenicoUsername.setText(settings.getString("Temp_IngenicoUsername", ""));
	    	 tbxIngenicoPassword.setText(settings.getString("Temp_IngenicoPassword", ""));
	    	 chbxSquare.setChecked(Boolean.valueOf(settings.getString("Temp_EnableSquare", "false")));
	    	 tbxSquareClientID.setText(settings.getString("Temp_SquareClientID", ""));
	     }
	     else{
			 // Same parsing as the draft branch, but from the saved keys without the Temp_ prefix.
			 chbxIngenico.setChecked(Boolean.valueOf(settings.getString("EnableIngenico", "false")));
			 tbxIngenicoURL.setText(settings.getString("IngenicoURL", ""));
	    	 tbxIngenicoUsername.setText(settings.getString("IngenicoUsername", ""));
	    	 tbxIngenicoPassword.setText(settings.getString("IngenicoPassword", ""));
			 chbxSquare.setChecked(Boolean.valueOf(settings.getString("EnableSquare", "false")));
			 tbxSquareClientID.setText(settings.getString("SquareClientID", ""));
	     }

	     // on check Ingenico checkbox
	     chbxIngenico.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// String.valueOf stores "true" or "false", the same form that Boolean.valueOf
					// reads back when the screen loads.
					FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_EnableIngenico", String.valueOf(isChecked));
				}});

	     // watcher to catch like the text box changes
	     TextWatcher watcher = new TextWatcher() {
	         @Override
	         public void afterTextChanged(Editable s) {
	        	 // Saves the whole URL text after each change, including an empty field.
	        	 FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_IngenicoURL", tbxIngenicoURL.getText().toString());
	         }

	         @Override
	         public void beforeTextChanged(CharSequence s, int start,
	                 int count, int after) {
	         }

	         @Override
	         public void onTextChanged(CharSequence s, int start,
	                 int before, int count) {
	         }
	     };
	     // add TextChangedListener
	     tbxIngenicoURL.addTextChangedListener(watcher);

	     // watcher to catch like the text box changes
	     TextWatcher watcherIngenicoUsername = new TextWatcher() {
	         @Override
	         public void afterTextChanged(Editable s) {
	        	 // Saves the username as typed.
	        	 FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_IngenicoUsername", tbxIngenicoUsername.getText().toString());
	         }

	         @Override
	         public void beforeTextChanged(CharSequence s, int start,
	                 int count, int after) {
	         }

	         @Override
	         public void onTextChanged(CharSequence s, int start,
	                 int before, int count) {
	         }
	     };
	     // add TextChangedListener
	     tbxIngenicoUsername.addTextChangedListener(watcherIngenicoUsername);
	     
	     // watcher to catch like the text box changes
	     TextWatcher watcherIngenicoPassword = new TextWatcher() {
	         @Override
	         public void afterTextChanged(Editable s) {
	        	 // Saves the field's current text under Temp_IngenicoPassword, in the same way as
	        	 // the other fields.
	        	 FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_IngenicoPassword", tbxIngenicoPassword.getText().toString());
	         }

	         @Override
	         public void beforeTextChanged(CharSequence s, int start,
	                 int count, int after) {
	         }

	         @Override
	         public void onTextChanged(CharSequence s, int start,
	                 int before, int count) {
	         }
	     };
	     // add TextChangedListener
	     tbxIngenicoPassword.addTextChangedListener(watcherIngenicoPassword);

	     ((Button)findViewById(R.id.btnIngenicoLogin)).setOnClickListener(new View.OnClickListener() {
	            
	            public void onClick(View v) {
	            	// Reads the URL from the field at click time, so the login uses what is on
	            	// screen, whether or not it was saved before.
	            	Ingenico.getInstance().initialize(getApplicationContext(), 
	                		tbxIngenicoURL.getText().toString(), 
	                		API_KEY, 
	                        CLIENT_VERSION);
	            	
	            	// SDK logging is switched on before login, so the login call is covered by it.
	            	Ingenico.getInstance().setLogging(true);
	            	
	            	// login is called after initialize, with the credentials currently typed. The
	            	// result comes back later through done.
	            	Ingenico.getInstance().user().login(tbxIngenicoUsername.getText().toString(), tbxIngenicoPassword.getText().toString(), new LoginCallback() {
						
						@Override
						public void done(Integer responseCode, UserProfile userProfile) {
							// Only response code 0 counts as success, and any other code shows
							// "Login failed". SettingsMisc.this is used because plain this here
							// refers to the callback.
							if(responseCode == 0)
								Toast.makeText(SettingsMisc.this, "Login successfully", Toast.LENGTH_LONG).show();
							else
								Toast.makeText(SettingsMisc.this, "Login failed", Toast.LENGTH_LONG).show();
						}
					});
	            }
			});
	     
	  // on check Square checkbox
	     chbxSquare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Stores the Square checkbox state as "true" or "false", matching how it is
					// parsed when the screen loads.
					FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_EnableSquare", String.valueOf(isChecked));
				}});

	     // watcher to catch like the text box changes
	     TextWatcher watcherSquareClientID = new TextWatcher() {
	         @Override
	         public void afterTextChanged(Editable s) {
	        	 // Saves the client ID text after every change.
	        	 FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_SquareClientID", tbxSquareClientID.getText().toString());
	         }

	         @Override
	         public void beforeTextChanged(CharSequence s, int start,
	                 int count, int after) {
	         }

	         @Override
	         public void onTextChanged(CharSequence s, int start,
	                 int before, int count) {
	         }
	     };
	     // add TextChangedListener
	     tbxSquareClientID.addTextChangedListener(watcherSquareClientID);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back is handled and returns true, so the default finish does not run. Other keys go to
	    // the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        gotoMainScreen();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	public void gotoMainScreen(){
		Intent intent = new Intent(this, EasyDataActivity.class);
		// finishFromChild(this) ends this screen before the main screen starts. The Temp_ drafts
		// stay stored.
		finishFromChild(this);
		startActivity(intent);
	}
}
