/*
 * Implements the "Prefs" settings tab as a form of checkboxes and one auto-checkout number that
 * edits the preferences stored in the "EasyData" file. onCreate first fills the widgets, choosing
 * between the draft "Temp_" string values of an edit in progress and the committed typed values.
 * Only after filling does it attach listeners, which send each later change to
 * FEDController.saveTemptSettings under the matching "Temp_" key. Committing or discarding those
 * drafts is left to the hosting settings screen. The back key leaves straight to the main
 * activity.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

/**
 * One tab page of the settings screen; it never writes committed keys itself, only draft values
 * through FEDController.
 */
public class SettingsPrefs extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_prefs);

		// Each checkbox pairs one layout id with one preference name, used in both read branches
		// below and in one listener. Some names differ: this box's committed key is
		// PrintAccountAddresses and its id is chbxShowAccountAddresses. A new option must be added
		// in all three places or it will not round-trip.
		CheckBox chbxChangeVehicle = (CheckBox) findViewById(R.id.chbxChangeVehicle);
		CheckBox chbxSecondReceipt = (CheckBox) findViewById(R.id.chbxSecondReceipt);
		CheckBox chbxDisableAccountFare = (CheckBox) findViewById(R.id.chbxDisableAccountFare);
		CheckBox chbxDisableAccountTip = (CheckBox) findViewById(R.id.chbxDisableAccountTip);
		CheckBox chbxShowAccountAddresses = (CheckBox) findViewById(R.id.chbxShowAccountAddresses);
		CheckBox chbxDisablePassengers = (CheckBox) findViewById(R.id.chbxDisablePassengers);
		CheckBox chbxEnableWheelchair = (CheckBox) findViewById(R.id.chbxEnableWheelchair);
		CheckBox chbxDisablePreauth = (CheckBox) findViewById(R.id.chbxDisablePreAuth);
		CheckBox chbxTakeJobWhileTaxiMeterIsOn = (CheckBox) findViewById(R.id.chbxTakeJobWhileTaximeterON);
		CheckBox chbxMJMReceipts = (CheckBox) findViewById(R.id.chbxMJMReceipts);
		CheckBox chbxDisableTaxiMeterForUncompletedJobs = (CheckBox) findViewById(R.id.chbxDisableTaxiMeter4UJ);
		CheckBox chbxDisableNewJobFare = (CheckBox) findViewById(R.id.chbxDisableNewJobFare);
		CheckBox chbxDisableCashFare = (CheckBox) findViewById(R.id.chbxDisableCashFare);
		CheckBox chbxDisableCreditFare = (CheckBox) findViewById(R.id.chbxDisableCreditFare);
		CheckBox chbxDisableOtherFare = (CheckBox) findViewById(R.id.chbxDisableOtherFare);
		// Declared final because the TextWatcher below reads its text from inside an anonymous
		// class.
		final EditText stopAutoCheckout = (EditText) findViewById(R.id.txtStopAutoCheckout);
		CheckBox chbxDisableAccountInput = (CheckBox) findViewById(R.id.chbxDisableAccountInput);
		CheckBox chbxMileageInput = (CheckBox) findViewById(R.id.chbxMileageInput);
		CheckBox chbxMileageSync = (CheckBox) findViewById(R.id.chbxMileageSync);
		CheckBox chbxTaximeterLock = (CheckBox) findViewById(R.id.chbxTaximeterLock);
		CheckBox chbxEnableCheckInPin = (CheckBox) findViewById(R.id.chbxEnableCheckinPIN);
		CheckBox chbxTypedCCDisabled = (CheckBox) findViewById(R.id.chbxDisableTypedCC);

		

		FEDController.getInstance();
    	// MODE_PRIVATE keeps the file private to this app. The committed and
    	// "Temp_" keys share this one file.
    	SharedPreferences settings = getSharedPreferences("EasyData", Context.MODE_PRIVATE);
    	
    	// The flag is compared as the string "true", so a missing key (default "") or any other
    	// value selects the committed branch. Putting the literal first means the comparison
    	// cannot throw. When it matches, the screen shows the unsaved draft instead of the stored
    	// settings.
    	if("true".equals(settings.getString("IsEditting", ""))){
    		// Draft values are stored as strings, so Boolean.valueOf turns them back: only "true",
    		// in any letter case, gives a checked box. Any other text, such as "yes" or "1",
    		// leaves it unchecked, and a missing key falls back to "false".
    		chbxChangeVehicle.setChecked(Boolean.valueOf(settings.getString("Temp_ChangeVehicle", "false")));
    		chbxSecondReceipt.setChecked(Boolean.valueOf(settings.getString("Temp_SecondReceipt", "false")));
    		chbxDisableAccountTip.setChecked(Boolean.valueOf(settings.getString("Temp_DisableAccountTip", "false")));
    		chbxShowAccountAddresses.setChecked(Boolean.valueOf(settings.getString("Temp_PrintAccountAddresses", "false")));
    		chbxDisableAccountFare.setChecked(Boolean.valueOf(settings.getString("Temp_DisableAccountFare", "false")));
    		chbxDisablePassengers.setChecked(Boolean.valueOf(settings.getString("Temp_DisablePassengers", "false")));
    		chbxEnableWheelchair.setChecked(Boolean.valueOf(settings.getString("Temp_EnableWheelchair", "false")));
    		chbxDisablePreauth.setChecked(Boolean.valueOf(settings.getString("Temp_DisablePreAuth", "false")));
    		chbxTakeJobWhileTaxiMeterIsOn.setChecked(Boolean.valueOf(settings.getString("Temp_TakeJobWhileTaxiMeterIsON", "false")));
    		chbxMJMReceipts.setChecked(Boolean.valueOf(settings.getString("Temp_MJMReceipts", "false")));
    		chbxDisableTaxiMeterForUncompletedJobs.setChecked(Boolean.valueOf(settings.getString("Temp_DisableTaxiMeterForUncompletedJobs", "false")));
    		chbxDisableNewJobFare.setChecked(Boolean.valueOf(settings.getString("Temp_DisableNewJobFare", "false")));
    		chbxDisableCashFare.setChecked(Boolean.valueOf(settings.getString("Temp_DisableCashFare", "false")));
    		chbxDisableCreditFare.setChecked(Boolean.valueOf(settings.getString("Temp_DisableCreditFare", "false")));
    		chbxDisableOtherFare.setChecked(Boolean.valueOf(settings.getString("Temp_DisableOtherFare", "false")));
    		// The draft auto-checkout value is whatever text was last typed, shown verbatim; it
    		// may be empty or non-numeric, and a missing key shows "0".
    		stopAutoCheckout.setText(settings.getString("Temp_StopAutoCheckout", "0"));
    		chbxDisableAccountInput.setChecked(Boolean.valueOf(settings.getString("Temp_DisableAccountInput", "false")));
    		chbxMileageInput.setChecked(Boolean.valueOf(settings.getString("Temp_MileageInput", "false")));
    		chbxMileageSync.setChecked(Boolean.valueOf(settings.getString("Temp_MileageSync", "false")));
    		chbxTaximeterLock.setChecked(Boolean.valueOf(settings.getString("Temp_TaximeterLock", "false")));
    		chbxEnableCheckInPin.setChecked(Boolean.valueOf(settings.getString("Temp_EnableCheckinPIN", "false")));
    		chbxTypedCCDisabled.setChecked(Boolean.valueOf(settings.getString("Temp_DisableTypedCreditCard", "false")));
    	}
    	else{
    		// Committed values are true booleans read with getBoolean, so the key types differ
    		// from the "Temp_" strings read above.
    		chbxChangeVehicle.setChecked(settings.getBoolean("ChangeVehicle", false));
    		chbxSecondReceipt.setChecked(settings.getBoolean("SecondReceipt", false));
    		chbxDisableAccountTip.setChecked(settings.getBoolean("DisableAccountTip", false));
    		chbxShowAccountAddresses.setChecked(settings.getBoolean("PrintAccountAddresses", false));
    		chbxDisableAccountFare.setChecked(settings.getBoolean("DisableAccountFare", false));
    		chbxDisablePassengers.setChecked(settings.getBoolean("DisablePassengers", false));
    		chbxEnableWheelchair.setChecked(settings.getBoolean("EnableWheelchair", false));
    		chbxDisablePreauth.setChecked(settings.getBoolean("DisablePreAuth", false));
    		chbxTakeJobWhileTaxiMeterIsOn.setChecked(settings.getBoolean("TakeJobWhileTaxiMeterIsON", false));
    		chbxMJMReceipts.setChecked(settings.getBoolean("MJMReceipts", false));
    		chbxDisableTaxiMeterForUncompletedJobs.setChecked(settings.getBoolean("DisableTaxiMeterForUncompletedJobs", false));
    		chbxDisableNewJobFare.setChecked(settings.getBoolean("DisableNewJobFare", false));
    		chbxDisableCashFare.setChecked(settings.getBoolean("DisableCashFare", false));
    		chbxDisableCreditFare.setChecked(settings.getBoolean("DisableCreditFare", false));
    		chbxDisableOtherFare.setChecked(settings.getBoolean("DisableOtherFare", false));
    		// The committed auto-checkout value is a long, turned into text for display; for
    		// example, a stored 30 shows as "30", and a missing key shows "0".
    		stopAutoCheckout.setText(String.valueOf(settings.getLong("StopAutoCheckout",0)));
    		chbxDisableAccountInput.setChecked(settings.getBoolean("DisableAccountInput", false));
    		chbxMileageInput.setChecked(settings.getBoolean("MileageInput", false));
    		chbxMileageSync.setChecked(settings.getBoolean("MileageSync", false));
    		chbxTaximeterLock.setChecked(settings.getBoolean("TaximeterLock", false));
    		chbxEnableCheckInPin.setChecked(settings.getBoolean("EnableCheckinPIN", false));
    		chbxTypedCCDisabled.setChecked(settings.getBoolean("DisableTypedCreditCard", false));
    	}
		
    	
    	

    	// Listeners are attached only after all the setChecked calls above, so filling the form
    	// does not fire them. Without this order, opening the tab would rewrite every "Temp_" key
    	// at once. From here on, each tap stores the new state as "true" or "false" under the
    	// draft key.
    	chbxChangeVehicle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_ChangeVehicle", String.valueOf(isChecked));
			}    		
    	});  
    		
        chbxDisableAccountFare.setOnCheckedChangeListener(new OnCheckedChangeListener() {
 			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
 				FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_DisableAccountFare", String.valueOf(isChecked));
 			}    		
     	});
        
        chbxDisableAccountTip.setOnCheckedChangeListener(new OnCheckedChangeListener() {
  			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
  				FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_DisableAccountTip", String.valueOf(isChecked));
  			}    		
      	}); 
        
        chbxSecondReceipt.setOnCheckedChangeListener(new OnCheckedChangeListener() {
   			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
   				FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_SecondReceipt", String.valueOf(isChecked));
   			}    		
       	});
        
        // Writes the draft under the PrintAccountAddresses name, matching the key read back in the
        // editing branch.
        chbxShowAccountAddresses.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_PrintAccountAddresses", String.valueOf(isChecked));
    		}    		
        });
       
        
        chbxDisablePassengers.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_DisablePassengers", String.valueOf(isChecked));
    		}    		
        });
        
        chbxEnableWheelchair.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_EnableWheelchair", String.valueOf(isChecked));
    		}    		
        });
        
        // The draft key keeps the capital A of "PreAuth", the same spelling as the committed
        // "DisablePreAuth".
        chbxDisablePreauth.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_DisablePreAuth", String.valueOf(isChecked));
    		}    		
        });
        
        chbxTakeJobWhileTaxiMeterIsOn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_TakeJobWhileTaxiMeterIsON", String.valueOf(isChecked));
    		}    		
        });
        
        chbxMJMReceipts.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_MJMReceipts", String.valueOf(isChecked));
    		}    		
        });
        
        chbxDisableTaxiMeterForUncompletedJobs.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_DisableTaxiMeterForUncompletedJobs", String.valueOf(isChecked));
    		}    		
        });
        
        chbxDisableNewJobFare.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_DisableNewJobFare", String.valueOf(isChecked));
    		}    		
        });
        
        chbxDisableCashFare.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_DisableCashFare", String.valueOf(isChecked));
    		}    		
        });
        
        chbxDisableCreditFare.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_DisableCreditFare", String.valueOf(isChecked));
    		}    		
        });
        
        chbxDisableOtherFare.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_DisableOtherFare", String.valueOf(isChecked));
    		}    		
        });        
        
        chbxDisableAccountInput.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_DisableAccountInput", String.valueOf(isChecked));
    		}    		
        });
        
        chbxMileageInput.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_MileageInput", String.valueOf(isChecked));
    		}    		
        });
        
        chbxMileageSync.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_MileageSync", String.valueOf(isChecked));
    		}    		
        });
        
        chbxTaximeterLock.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_TaximeterLock", String.valueOf(isChecked));
    		}    		
        });
        
        chbxEnableCheckInPin.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_EnableCheckinPIN", String.valueOf(isChecked));
    		}    		
        });
        
        // Last checkbox listener; the text field below uses a TextWatcher because EditText has no
        // checked-change event.
        chbxTypedCCDisabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    			FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_DisableTypedCreditCard", String.valueOf(isChecked));
    		}    		
        });
                        
        // The watcher is added after setText above, so the initial fill does not trigger a save.
        stopAutoCheckout.addTextChangedListener(
        		new TextWatcher() {
					public void afterTextChanged(Editable s) {
						// Runs after every edit, so typing "15" saves "1" and then "15". Deleting
						// all the text saves an empty string. The value is read from the field
						// itself, not from the Editable argument.
						FEDController.getInstance().saveTemptSettings(getApplicationContext(),"Temp_StopAutoCheckout", stopAutoCheckout.getText().toString());
					}
			
					// Only the after-change hook is used; the other two callbacks are required by
					// TextWatcher and left empty.
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			
					public void onTextChanged(CharSequence s, int start, int before,int count) {}
        					
        		}
        );     	
        
    }
    
	/**
	 * Consumes the back key by returning true, so the default back handling never runs for it.
	 * Instead it goes to the main screen without calling any FEDController method. Other keys go
	 * to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gotoMainScreen();
			return true;
		}
		return super.onKeyDown(keyCode, event); 
	}
	
	/**
	 * Ends this screen first and then starts EasyDataActivity. Draft values already written stay
	 * in the preference file.
	 */
	private void gotoMainScreen(){
		Intent i = new Intent(this, EasyDataActivity.class);
		finishFromChild(this);
		this.startActivity(i);
	}
}
