package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The main screen every other screen returns to: the menus, the card terminal and a status line.
 */
public class EasyDataActivity extends Activity {

	private TextView txtStatus;

	// Device and job news from FEDController refresh the status line
	private final Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showStatus();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		FEDController.getInstance().Init(this);

		txtStatus = (TextView)findViewById(R.id.txtStatus);
		open(R.id.btnLogin, LoginMenuActivity.class);
		open(R.id.btnJobs, JobMenuActivity.class);
		open(R.id.btnMessages, MessageMenuActivity.class);
		open(R.id.btnSettings, SettingsMenuActivity.class);
		open(R.id.btnCreditCard, CreditCardActivity.class);

		FEDController.getInstance().setPushHandler(_handler);
		showStatus();
	}

	@Override
	protected void onDestroy() {
		FEDController.getInstance().removePushHandler(_handler);
		super.onDestroy();
	}

	private void open(int buttonId, final Class<? extends Activity> screen) {
		Button button = (Button)findViewById(buttonId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EasyDataActivity.this, screen);
				finishFromChild(EasyDataActivity.this);
				startActivity(i);
			}
		});
	}

	private void showStatus() {
		FEDController c = FEDController.getInstance();
		txtStatus.setText((c._gCheckInOut ? "Checked in" : "Checked out")
				+ (c._gBookInOut ? ", booked in" : ", booked out")
				+ (!c.meterEnabled ? "" : c.getTaximeterService().getState() != 3 ? ", meter not connected"
						: c.meterStatus == 105 ? ", meter vacant" : ", meter hired"));
	}
}
