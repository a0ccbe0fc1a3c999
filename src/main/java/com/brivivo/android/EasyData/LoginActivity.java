/*
 * Checks a passcode and, on success, saves temporary settings and opens the settings tabs. With
 * LOGIN_MODE 1 the typed text is compared on the device with the emergency password held by
 * FEDController; in any other mode the device ID and passcode are posted as JSON to a license
 * service and its JSON reply is used. CheckPasscodeTask runs the check off the main thread, and
 * onPostExecute reads "valid" and "message" from the result, where null stands for any kind of
 * failure.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	private EditText tbxPasscode;
	private Button btnOK;
	private Button btnCancel;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		FEDController.getInstance().Init(this);

		tbxPasscode = findViewById(R.id.tbxPasscode);
		btnOK = findViewById(R.id.ok);
		btnCancel = findViewById(R.id.cancel);

		btnOK.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CheckPasscodeTask().execute();
			}
		});
		
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoSettingsMenu();
			}
		});
		
		// Focus goes straight to the passcode field so the user can type at once.
		tbxPasscode.requestFocus();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     
	    if (keyCode == KeyEvent.KEYCODE_BACK) {	       
	    	gotoSettingsMenu();	        
	        return true;
	    } else if (keyCode == KeyEvent.KEYCODE_HOME) {
	    	gotoMainScreen();
	        return true;
	    }
	     
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Reached only after a result with "valid" true.
	 */
	private void gotoSettingsScreen() {
		Intent i = new Intent(LoginActivity.this, SettingsTabBar.class);
		finishFromChild(this);
		startActivity(i);
	}

	public void gotoMainScreen() {
		Intent i = new Intent(LoginActivity.this, EasyDataActivity.class);
		finishFromChild(this);
		startActivity(i);
	}
	
	public void gotoSettingsMenu() {
		Intent i = new Intent(LoginActivity.this, SettingsMenuActivity.class);
		finishFromChild(this);
		startActivity(i);
	}

	private JSONObject checkPasscode() {
		// A missing extra gives 0, which takes the network path.
		int loginMode = getIntent().getIntExtra("LOGIN_MODE", 0);
		if (loginMode == 1)
		{
			String emergencyPass = tbxPasscode.getText().toString();
			String correctPass = FEDController.getInstance()._gEmergencyPassword;

			// A match clears the emergency flag and saves settings before the result is built; a
			// mismatch returns null, shown as "Failed to login".
			if (emergencyPass.equals(correctPass)) {
				FEDController.getInstance()._gEmergency = false;
				FEDController.getInstance().saveSettings();
			} else {
				return null;
			}

			try {
				// The local result is shaped like the server reply, with "valid" true and no
				// "message", so onPostExecute treats both paths alike.
				JSONObject object = new JSONObject();
				object.put("valid", true);
				return object;
			} catch (Exception e) {
				return null;
			}
		} else {

			// Allows 20 s to connect and 10 s each to read and write before the call fails into
			// the catch.
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout(20, TimeUnit.SECONDS)
					.readTimeout(10, TimeUnit.SECONDS)
					.writeTimeout(10, TimeUnit.SECONDS)
					.build();

			try {
				JSONObject json = new JSONObject();
				json.put("id", FEDController.getInstance().DeviceID);
				json.put("passcode", tbxPasscode.getText().toString());
				Request request = new Request.Builder()
						.url("http://license.example:8082/easydata/passcode/check")
						.post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), json.toString()))
						.build();

				// A blocking call, allowed here because this method runs only from doInBackground.
				Response response = client.newCall(request).execute();

				// A non-2xx status closes the response and reports failure.
				if (!response.isSuccessful()) {
					response.close();
					return null;
				}

				// A body that is not a JSON object throws, and the catch turns that into null.
				return new JSONObject(response.body().string());
			} catch (Exception e) {
				return null;
			}
		}
	}

	private class CheckPasscodeTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... voids) {
			return checkPasscode();
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);

			if (json == null) {
				Toast.makeText(getApplicationContext(), "Failed to login", Toast.LENGTH_LONG).show();
				return;
			}

			try {

				// optString gives "" when "message" is missing, so the length check below skips
				// the toast.
				String message = json.optString("message");
				// getBoolean throws if "valid" is missing or is not a boolean, which ends in the
				// generic failure toast.
				if (json.getBoolean("valid")) {

					if (message != null && message.length() > 0) {
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}

					// Temporary settings are saved before leaving for the settings screen.
					FEDController.getInstance().saveTemptSettings(getApplicationContext());
					gotoSettingsScreen();
				} else {
					// On a refusal the server's own message is shown, which may be empty.
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Failed to login", Toast.LENGTH_LONG).show();
			}
		}
	}
}
