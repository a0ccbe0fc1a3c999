/*
 * A message hub that opens the message list, the write screen, the job and login menus or the main
 * screen, and can call the dispatcher. Before opening the list or write screens it sets
 * _messagesIndex to 1, and for writing also _writeMessageIndex to 2; ListMessagesActivity reads
 * _messagesIndex when the user leaves. A dispatcher contact made only of digits and '+' is dialled
 * as a phone call, which needs CALL_PHONE; if that is not granted it is requested, and the call is
 * tried again when it is granted. Any other contact is opened as a Skype call.
 */
package com.brivivo.android.EasyData;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

public class MessageMenuActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_menu);

		initLayout();
	}

	private void initLayout() {
		FEDController.getInstance().Init(this);
		
		Button btnMessage = (Button)findViewById(R.id.btnMessages);
		btnMessage.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoMessagesScreen();				
			}
		});		
		
		Button btnWriteMessage = (Button)findViewById(R.id.btnWriteMessage);
		btnWriteMessage.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoWriteMsgScreen();
			}
		});	
		
		Button btnTalkDisp = (Button)findViewById(R.id.btnTalkDisp);
		btnTalkDisp.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				callDispatcher();
			}
		});	
		
		Button btnJobs = (Button)findViewById(R.id.btnJobs);
		btnJobs.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoJobMenuScreen();
			}
		});	
		
		Button btnLogin = (Button)findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoLoginMenuScreen();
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
		Intent i = new Intent(MessageMenuActivity.this, EasyDataActivity.class);
		finishFromChild(this);
		startActivity(i);
	}
	
	private void gotoMessagesScreen() {
		// ListMessagesActivity sends users back to the main screen when this is 0 or 1.
		FEDController.getInstance()._messagesIndex = 1;
		Intent i = new Intent(MessageMenuActivity.this, ListMessagesActivity.class);
		finishFromChild(this);
		startActivity(i);
	}
	
	private void gotoWriteMsgScreen() {
		// 2 marks that writing started from this menu, where ListMessagesActivity sets 0.
		FEDController.getInstance()._writeMessageIndex = 2;
		FEDController.getInstance()._messagesIndex = 1;
		Intent i = new Intent(MessageMenuActivity.this, WriteMessageActivity.class);
		finishFromChild(this);
		startActivity(i);
	}
	
	private void gotoJobMenuScreen() {
		Intent i = new Intent(MessageMenuActivity.this, JobMenuActivity.class);
		finishFromChild(this);
		startActivity(i);
	}

	private void gotoLoginMenuScreen() {
		Intent i = new Intent(MessageMenuActivity.this, LoginMenuActivity.class);
		finishFromChild(this);
		startActivity(i);
	}

	private void callDispatcher() {
		// A null or empty contact shows a toast, so isNumber never sees an empty string.
		if (FEDController.getInstance()._gDispatcherPhone != null && FEDController.getInstance()._gDispatcherPhone.length() > 0){
			try {
				if (isNumber(FEDController.getInstance()._gDispatcherPhone))
				{
					// Calling directly needs the runtime permission; without it the request below
					// is made instead of a call.
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
							== PackageManager.PERMISSION_GRANTED) {

						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + FEDController.getInstance()._gDispatcherPhone));
						startActivity(callIntent);
					} else {
						// The reply arrives in onRequestPermissionsResult under
						// REQUEST_CALL_PHONE.
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
					}
				} else {
					// Non-numeric contacts are treated as Skype names
					Intent intent = new Intent(Intent.ACTION_VIEW);
				    // A contact such as "desk.one" becomes the URI "skype:desk.one?call".
				    intent.setData(Uri.parse("skype:" + FEDController.getInstance()._gDispatcherPhone + "?call"));
				    startActivity(intent);
				}
			} catch (ActivityNotFoundException activityException) {
				Toast.makeText(getApplicationContext(), "Call failed", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Dispatcher's phone number is unknown", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * True only when every character is a digit or '+'. For example "+1234" is a number, but "+12
	 * 34" fails at the space and is treated as a Skype name.
	 */
	private boolean isNumber(String phone) {
		boolean result = true;
		String number = "0123456789+";
		
		for (int i=0; i<phone.length(); i++) {
			if (number.indexOf(phone.charAt(i)) == -1) {
				result = false;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Tags the permission request so the result callback can tell it apart.
	 */
	private final static int REQUEST_CALL_PHONE = 100;

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_CALL_PHONE) {
			// An empty result, as when the request is dismissed, leaves things as they are and no
			// call is made.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				callDispatcher();
			}
		}
	}
}
