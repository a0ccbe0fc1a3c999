/*
 * Shows the general settings form and writes every edit straight into the "EasyData" shared
 * preferences as a draft under a Temp_ key. onCreate fills the fields in one of two ways. When the
 * IsEditting flag is the string "true", it uses the Temp_ drafts. Otherwise it uses the stored
 * long and float values. Only after that does it attach the listeners, so loading the form does
 * not write drafts back through the EditText watchers. Each listener sends its key and the field's
 * current text to FEDController.saveTemptSettings. Pressing Back finishes this screen and opens
 * EasyDataActivity.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class SettingsGeneral extends Activity {
	@Override
 public void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.settings_general);

     final EditText movingGps = (EditText)findViewById(R.id.txtMGPS);
     final EditText notMovingGps = (EditText)findViewById(R.id.txtNMGPS);
     final EditText jobBeep = (EditText)findViewById(R.id.txtJobBeep);
     final EditText shortBreak = (EditText)findViewById(R.id.txtShortBreak);
     final EditText confirmAmount = (EditText)findViewById(R.id.txtConfirm);
     final Spinner textSize = (Spinner)findViewById(R.id.spnTextSize);
     final EditText dispatcherPhone = (EditText)findViewById(R.id.txtDispatcherPhone);
     final EditText smsContent = (EditText)findViewById(R.id.txtSmsContent);
     final EditText serviceUrl = (EditText)findViewById(R.id.txtServiceUrl);
     
     // Private preferences file shared with the other settings screens. "true".equals is
     // null-safe, so a missing IsEditting key (default "") or any other value selects the
     // stored-value branch.
     SharedPreferences settings = getSharedPreferences("EasyData", Context.MODE_PRIVATE);
     if("true".equals(settings.getString("IsEditting", "")))
     {
    	 // Drafts are kept as strings, so they are shown exactly as typed. The defaults 120, 1200,
    	 // 5, 15 and 0.0 give the same text as the numeric defaults in the other branch.
    	 movingGps.setText(settings.getString("Temp_MovingGPS", "120"));
    	 notMovingGps.setText(settings.getString("Temp_NotMovingGPS", "1200"));
    	 jobBeep.setText(settings.getString("Temp_JobBeep", "5"));
    	 shortBreak.setText(settings.getString("Temp_ShortBreak", "15"));
    	 confirmAmount.setText(settings.getString("Temp_ConfirmAmount", "0.0"));
    	 // Both branches build the same adapter from the text_sizes array. The adapter must be set
    	 // before setSelection, because getPosition looks the value up in it.
    	 ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        		 this, R.array.text_sizes, R.layout.spinner_item);
    	 adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    	 textSize.setAdapter(adapter);
    	 // getPosition matches the whole entry string, so a draft of "16" selects the entry
    	 // spelled exactly "16".
    	 textSize.setSelection(adapter.getPosition(settings.getString("Temp_TextSize", "16")));
    	 dispatcherPhone.setText(settings.getString("Temp_DispatcherPhoneNumber", ""));
    	 smsContent.setText(settings.getString("Temp_SmsTemplate", ""));
    	 serviceUrl.setText(settings.getString("Temp_ServiceURL", ""));
     }
     else{
		 // Stored values are longs and are turned into text for the field, e.g. 120L becomes
		 // "120".
		 movingGps.setText(String.valueOf(settings.getLong("MovingGPS", 120L)));
		 notMovingGps.setText(String.valueOf(settings.getLong("NotMovingGPS", 1200L)));
		 jobBeep.setText(String.valueOf(settings.getLong("JobBeep", 5L)));
		 shortBreak.setText(String.valueOf(settings.getLong("ShortBreak", 15L)));
		 // String.valueOf on the float default 0.0f gives "0.0", the same text as the draft
		 // default.
		 confirmAmount.setText(String.valueOf(settings.getFloat("ConfirmAmount", 0.0f)));
		 ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	        		 this, R.array.text_sizes, R.layout.spinner_item);
		 adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		 textSize.setAdapter(adapter);
		 // The stored text size is a float, so it is rounded and turned into text to match an
		 // array entry. For example, 16.0f rounds to 16 and becomes "16", and a stored 15.6f would
		 // also become "16".
		 textSize.setSelection(adapter.getPosition(String.valueOf(Math.round(settings.getFloat("TextSize", 16f)))));
		 dispatcherPhone.setText(settings.getString("DispatcherPhoneNumber", ""));
    	 smsContent.setText(settings.getString("SmsTemplate", ""));
    	 serviceUrl.setText(settings.getString("ServiceURL", ""));
     }


     // watcher to catch like MOVING GPS's changes
     TextWatcher watcher = new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
        	 // Runs after every keystroke, paste or deletion, so the draft always holds the full
        	 // current text, even when it is empty. It reads the field rather than s, and both
        	 // hold the same content here.
        	 FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_MovingGPS", movingGps.getText().toString());
         }

         // TextWatcher requires these callbacks. In every watcher below, only afterTextChanged
         // saves anything.
         @Override
         public void beforeTextChanged(CharSequence s, int start,
                 int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start,
                 int before, int count) {
         }
     };
     // add watcher to Moving GPS to save data if there's any change.
     movingGps.addTextChangedListener(watcher);

     // watcher to catch like NOT MOVING GPS's changes
     TextWatcher watcherNMGPS = new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
        	 // Same pattern as the moving GPS watcher, keyed Temp_NotMovingGPS.
        	 FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_NotMovingGPS", notMovingGps.getText().toString());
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
     // add watcher to Not Moving GPS to save data if there's any change.
     notMovingGps.addTextChangedListener(watcherNMGPS);
     
     // watcher to catch like JOB BEEP's changes
     TextWatcher watcherJobBeep = new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
        	 // Saves the raw text without checking that it is a number, so a draft can be any
        	 // string, including "".
        	 FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_JobBeep", jobBeep.getText().toString());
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
     // add watcher to Job Beep to save data if there's any change.
     jobBeep.addTextChangedListener(watcherJobBeep);

     // watcher to catch like SHORT BREAK's changes
     TextWatcher watcherShortBreak = new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
        	 // Same pattern again, keyed Temp_ShortBreak.
        	 FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_ShortBreak", shortBreak.getText().toString());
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
     // add watcher to Short Break to save data if there's any change.
     shortBreak.addTextChangedListener(watcherShortBreak);

     // watcher to catch like CONFIRM AMOUNT's changes
     TextWatcher watcherConfirm = new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
        	 // The confirm amount draft is kept as typed text, e.g. "0.0" or "12.5", and is not
        	 // parsed as a float here.
        	 FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_ConfirmAmount", confirmAmount.getText().toString());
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
     // add watcher to Confirm Amount to save data if there's any change.
     confirmAmount.addTextChangedListener(watcherConfirm);

  // watcher to catch like Text Size's changes
     textSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_TextSize", textSize.getSelectedItem().toString());
			}

			// Leaves the saved draft unchanged when the selection is cleared.
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
     
     // watcher to catch like dispatcher's phone number changes
     TextWatcher watcherDispatcherPhone = new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
        	 // The phone number is saved as free text, with no format check.
        	 FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_DispatcherPhoneNumber", dispatcherPhone.getText().toString());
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
     // add text changed listener
     dispatcherPhone.addTextChangedListener(watcherDispatcherPhone);

     
     // watcher to catch like sms template changes
     TextWatcher watcherSmsContent = new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
        	 // Saves the whole SMS template text on every change.
        	 FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_SmsTemplate", smsContent.getText().toString());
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
     // add text changed listener
     smsContent.addTextChangedListener(watcherSmsContent);

     
     // watcher to catch like service url changes
     TextWatcher watcherServiceUrl = new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
        	 // Saves the service URL as typed, with no validation.
        	 FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_ServiceURL", serviceUrl.getText().toString());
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
     // add text changed listener
     serviceUrl.addTextChangedListener(watcherServiceUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back is handled here and returns true, so the default finish does not run. Every other
	    // key goes to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        gotoMainScreen();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * finishFromChild(this) ends this activity and then EasyDataActivity is started. Any Temp_
	 * drafts written so far stay in the preferences.
	 */
	public void gotoMainScreen(){
		Intent intent = new Intent(this, EasyDataActivity.class);
		finishFromChild(this);
		startActivity(intent);
	}
}
