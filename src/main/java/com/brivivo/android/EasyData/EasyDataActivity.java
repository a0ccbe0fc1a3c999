/*
 * The launcher screen initializes the shared FEDController, wires each menu button to its screen
 * and shows a one-line status built from controller state. The status is redrawn on create and on
 * every message the controller pushes to this screen's handler. When the card-reader list returns
 * OK, the reader stored in the controller is connected through the payment SDK, whose callbacks
 * set the controller's connected flag.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.PaymentDevice;
import com.brivivo.android.EasyData.Services.TaximeterBaseService;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;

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

		// Must run before anything below reads controller settings; its body runs once per
		// process, so recreating this screen does not reload them.
		FEDController.getInstance().Init(this);

		txtStatus = (TextView)findViewById(R.id.txtStatus);
		open(R.id.btnLogin, LoginMenuActivity.class);
		open(R.id.btnJobs, JobMenuActivity.class);
		open(R.id.btnMessages, MessageMenuActivity.class);
		open(R.id.btnSettings, SettingsMenuActivity.class);
		open(R.id.btnCreditCard, CreditCardActivity.class);
		openCardReader();

		// Pushes arrive only on changes, so showStatus runs once here to draw the current state.
		FEDController.getInstance().setPushHandler(_handler);
		showStatus();
	}

	@Override
	protected void onDestroy() {
		// Without this the controller would keep posting to, and holding, a destroyed screen.
		FEDController.getInstance().removePushHandler(_handler);
		super.onDestroy();
	}

	private static final int REQUEST_CARD_READER = 1;

	// The SDK's news of the selected card reader's connection
	private static final DeviceStatusHandler READER_STATUS = new DeviceStatusHandler() {
		// Static, so it keeps no reference to this activity; it only records the connection in the
		// controller.
		@Override
		public void onConnected() {
			FEDController.getInstance().IngenicoDeviceConnected = true;
		}

		@Override
		public void onDisconnected() {
			FEDController.getInstance().IngenicoDeviceConnected = false;
		}

		@Override
		public void onError(String message) {
			// An error counts as a disconnect.
			FEDController.getInstance().IngenicoDeviceConnected = false;
		}
	};

	// The card-reader list, only while the Ingenico option is on
	private void openCardReader() {
		Button button = (Button)findViewById(R.id.btnCardReader);
		// Visibility is read once per create, so a changed setting shows after the screen is
		// recreated.
		button.setVisibility(FEDController.getInstance()._gEnableIngenico ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(EasyDataActivity.this, IngenicoDevicesActivity.class), REQUEST_CARD_READER);
			}
		});
	}

	// The reader chosen in the list is selected (connected) through the SDK
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CARD_READER && resultCode == RESULT_OK) {
			// select uses whatever IngenicoSelectedDevice holds, so the list screen must store the
			// chosen reader there before returning RESULT_OK.
			PaymentDevice device = Ingenico.getInstance().device();
			device.initialize(getApplicationContext());
			device.registerConnectionStatusUpdates(READER_STATUS);
			device.select(FEDController.getInstance().IngenicoSelectedDevice);
		}
	}

	private void open(int buttonId, final Class<? extends Activity> screen) {
		Button button = (Button)findViewById(buttonId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EasyDataActivity.this, screen);
				// Closes this screen before starting the chosen one, so Back from that screen does
				// not return here.
				finishFromChild(EasyDataActivity.this);
				startActivity(i);
			}
		});
	}

	private void showStatus() {
		FEDController c = FEDController.getInstance();
		// Example: checked in, booked out, meter on and connected, status 105 gives "Checked in,
		// booked out, meter vacant"; any other status reads as hired.
		txtStatus.setText((c._gCheckInOut ? "Checked in" : "Checked out")
				+ (c._gBookInOut ? ", booked in" : ", booked out")
				+ (!c.meterEnabled ? "" : c.getTaximeterService().getState() != TaximeterBaseService.STATE_CONNECTED ? ", meter not connected"
						: c.meterStatus == 105 ? ", meter vacant" : ", meter hired"));
	}
}
