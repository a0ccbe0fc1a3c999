/*
 * Lets the user edit device and network settings (IDs, listen port, base IP and port, encryption
 * key, emergency password) and choose taximeter and PCR device types, connection types and
 * addresses. onCreate fills the widgets from the "EasyData" preferences, then attaches listeners
 * that pass each edit to FEDController.saveTemptSettings under a matching Temp_ key. Each device
 * button opens either the device list activity or a serial port dialog, depending on its
 * connection-type spinner. Both paths show the chosen address on the button and save it as
 * Temp_TaxiMeter or Temp_PCR.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.brivivo.android.EasyData.Services.SerialPortFinder;
import com.brivivo.android.EasyData.Services.TaximeterBaseService;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The view fields are bound in onCreate and later read by the click, selection, text and result
 * callbacks, so all of those callbacks depend on onCreate having run first.
 */
public class SettingsNetwork extends Activity{
	//region Fields
	private SerialPortFinder _serialPortFinder = new SerialPortFinder();

	private Spinner _spnTaximeterType  , _spnPcrType , _spnTaximeterConnectionType , _spnPcrConnectionType;
	private Button _btnTaximeter , _btnPCR;
	private EditText _txtVehicleID;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult matches them to decide
	 * which button and which Temp_ key receive the returned address.
	 */
	private static final int REQUEST_TAXIMETER = 1;
	private static final int REQUEST_PCR = 2;

	//endregion

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_network);
		final EditText deviceId = (EditText) findViewById(R.id.txtID);
		final EditText listenPort = (EditText) findViewById(R.id.txtListenPort);
		final EditText baseIp = (EditText) findViewById(R.id.txtBaseIP);
		final EditText port = (EditText) findViewById(R.id.txtPort);
		final EditText encryptionKey = (EditText) findViewById(R.id.txtEncryptKey);
		final EditText epwd = (EditText) findViewById(R.id.txtEmergencyPassword);
		_btnTaximeter = (Button) findViewById(R.id.button_taximeter);
		_btnPCR = (Button) findViewById(R.id.button_pcr);
		_spnTaximeterType = (Spinner) findViewById(R.id.spnTaximeterType);
		_spnPcrType = (Spinner) findViewById(R.id.spnPcrType);
		_txtVehicleID = (EditText) findViewById(R.id.txtVehicleID);
		_spnTaximeterConnectionType = (Spinner) findViewById(R.id.spnTaximeterConnectionType);
		_spnPcrConnectionType = (Spinner) findViewById(R.id.spnPcrConnectionType);

		// Declared final because the connection-type listeners read it long after onCreate
		// returns, to compare the new selection with the stored one.
		final SharedPreferences settings = this.getSharedPreferences("EasyData", Context.MODE_PRIVATE);

		// When IsEditting holds "true", the widgets are filled from the Temp_ keys. Any other
		// value, including a missing key, loads the committed keys instead.
		if("true".equals(settings.getString("IsEditting" , "")))
		{
			//load from temp
			deviceId.setText(settings.getString("Temp_DeviceID", ""));
			_txtVehicleID.setText(settings.getString("Temp_VehicleID",""));
			listenPort.setText(settings.getString("Temp_ListenPort", ""));
			baseIp.setText(settings.getString("Temp_BaseIp", ""));
			port.setText(settings.getString("Temp_Port", ""));
			encryptionKey.setText(settings.getString("Temp_EncryptionKey", ""));
			epwd.setText(settings.getString("Temp_EPWD", ""));
			// The default "NONE" applies only when the key is missing. A stored empty string is
			// also turned into "NONE", so the button never shows blank text from this load.
			String taxiMeter = settings.getString("Temp_TaxiMeter","NONE");
			if(taxiMeter.equals(""))
				taxiMeter = "NONE";
			_btnTaximeter.setText(taxiMeter);
			String pcr = settings.getString("Temp_PCR","NONE");
			if(pcr.equals(""))
				pcr = "NONE";
			_btnPCR.setText(pcr);
			// The Temp_ spinner values are stored as text (the listeners save them with
			// String.valueOf), so they are parsed here. Text that is not a number makes
			// Integer.valueOf throw NumberFormatException.
			_spnTaximeterType.setSelection(Integer.valueOf(settings.getString("Temp_TaxiMeterType" , "0")));
			_spnPcrType.setSelection(Integer.valueOf(settings.getString("Temp_PcrType","0")));
			_spnTaximeterConnectionType.setSelection(Integer.valueOf(settings.getString("Temp_TaxiMeterConnectionType","0")));
			_spnPcrConnectionType.setSelection(Integer.valueOf(settings.getString("Temp_PcrConnectionType","0")));
		}else
		{
			deviceId.setText(settings.getString("DeviceID", ""));
			_txtVehicleID.setText(settings.getString("VehicleID",""));
			listenPort.setText(settings.getString("ListenPort", ""));
			baseIp.setText(settings.getString("BaseIp", ""));
			port.setText(settings.getString("Port", ""));
			encryptionKey.setText(settings.getString("EncryptionKey", ""));
			epwd.setText(settings.getString("EPWD", ""));;
			String taxiMeter = settings.getString("TaxiMeter","NONE");
			if(taxiMeter.equals(""))
				taxiMeter = "NONE";
			_btnTaximeter.setText(taxiMeter);
			String pcr = settings.getString("PCR","NONE");
			if(pcr.equals(""))
				pcr = "NONE";
			_btnPCR.setText(pcr);
			// The committed spinner positions are read as ints, unlike the Temp_ ones. Each
			// position indexes the spinner's entries, so the stored numbers and the entry order
			// must agree.
			_spnTaximeterType.setSelection(settings.getInt("TaxiMeterType" , 0));
			_spnPcrType.setSelection(settings.getInt("PcrType" , 0));
			_spnTaximeterConnectionType.setSelection(settings.getInt("TaxiMeterConnectionType" , 0));
			_spnPcrConnectionType.setSelection(settings.getInt("PcrConnectionType" , 0));

		}


		// The watchers are attached only after every setText above, so filling the screen does not
		// echo values back. From here on, every change passes the field's whole text, not just the
		// change, under the field's Temp_ key.
		deviceId.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_DeviceID", deviceId.getText().toString());
			}
		});

		listenPort.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_ListenPort", listenPort.getText().toString());
			}
		});

		baseIp.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_BaseIp", baseIp.getText().toString());
			}
		});

		port.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_Port", port.getText().toString());
			}
		});

		encryptionKey.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_EncryptionKey", encryptionKey.getText().toString());
			}
		});

		epwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_EPWD", epwd.getText().toString());
			}
		});


		// The spinner position is compared with the CT_ constants, so the spinner's entry order
		// must match them. Any other position, such as CT_SOFTWARE, makes the click do nothing.
		_btnTaximeter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (_spnTaximeterConnectionType.getSelectedItemPosition()) {
					case TaximeterBaseService.CT_BLUETOOTH:
						browseDevice(REQUEST_TAXIMETER);
						break;
					case TaximeterBaseService.CT_SERIAL:
						browseSerialPorts(REQUEST_TAXIMETER);
						break;
				}

			}
		});

		_btnPCR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (_spnPcrConnectionType.getSelectedItemPosition()) {
					case TaximeterBaseService.CT_BLUETOOTH:
						browseDevice(REQUEST_PCR);
						break;
					case TaximeterBaseService.CT_SERIAL:
						browseSerialPorts(REQUEST_PCR);
						break;
				}

			}
		});

		_spnTaximeterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_TaxiMeterType", String.valueOf(_spnTaximeterType.getSelectedItemPosition()));
				// After the type is saved, choosing TM_PLANETCOOPS forces the connection spinner
				// to CT_SOFTWARE. If that changes the selection, the connection-type listener runs
				// and may reset the taximeter address to "NONE".
				if(_spnTaximeterType.getSelectedItemPosition() == TaximeterBaseService.TM_PLANETCOOPS)
				{
					_spnTaximeterConnectionType.setSelection(TaximeterBaseService.CT_SOFTWARE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		_spnPcrType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Unlike the taximeter type, a PCR type forces no connection type.
				FEDController.getInstance().saveTemptSettings(getApplicationContext() , "Temp_PcrType" , String.valueOf(_spnPcrType.getSelectedItemPosition()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		_spnTaximeterConnectionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Compares against the Temp_ value, not the committed one. Changing the connection
				// type clears the chosen address to "NONE", because an address from one connection
				// kind does not apply to another. If no Temp_ value exists yet, the committed type
				// is assumed, as the screen then shows it.
				if(Integer.parseInt(settings.getString("Temp_TaxiMeterConnectionType" , String.valueOf(settings.getInt("TaxiMeterConnectionType" , 0)))) != _spnTaximeterConnectionType.getSelectedItemPosition() )
				{
					_btnTaximeter.setText("NONE");
					FEDController.getInstance().saveTemptSettings(getApplicationContext() , "Temp_TaxiMeter", _btnTaximeter.getText().toString());
				}
				// Saved after the comparison above, so the next selection event is compared
				// against this choice. Example: stored 0, user picks 1: the address becomes
				// "NONE", then 1 is stored. A later event at position 1 keeps the address.
				FEDController.getInstance().saveTemptSettings(getApplicationContext() , "Temp_TaxiMeterConnectionType" , String.valueOf(_spnTaximeterConnectionType.getSelectedItemPosition()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		_spnPcrConnectionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Uses the same rule as the taximeter connection listener: a changed connection
				// type clears the PCR address to "NONE" before the new type is stored.
				if(Integer.parseInt(settings.getString("Temp_PcrConnectionType" , String.valueOf(settings.getInt("PcrConnectionType" , 0)))) != _spnPcrConnectionType.getSelectedItemPosition() )
				{
					_btnPCR.setText("NONE");
					FEDController.getInstance().saveTemptSettings(getApplicationContext() , "Temp_PCR", _btnPCR.getText().toString());
				}
				FEDController.getInstance().saveTemptSettings(getApplicationContext() , "Temp_PcrConnectionType" , String.valueOf(_spnPcrConnectionType.getSelectedItemPosition()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Registered after the load like the other watchers, so only user edits save
		// Temp_VehicleID.
		_txtVehicleID.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				FEDController.getInstance().saveTemptSettings(getApplicationContext() , "Temp_VehicleID" , _txtVehicleID.getText().toString());
			}
		});


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only RESULT_OK is handled. A cancelled device list leaves the button text and the Temp_
		// value unchanged. On RESULT_OK, data and its extras are read without a null check.
		if (resultCode == Activity.RESULT_OK) {
			String address;
			switch (requestCode) {
				case REQUEST_TAXIMETER:
					address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

					// A null or empty address is stored and shown as "NONE", the same placeholder
					// used when loading.
					if (address == null || address.equals(""))
						address = "NONE";
					FEDController.getInstance().saveTemptSettings(getApplicationContext() , "Temp_TaxiMeter", address);
					_btnTaximeter.setText(address);
					break;
				case REQUEST_PCR:
					address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

					if (address == null || address.equals(""))
						address = "NONE";
					FEDController.getInstance().saveTemptSettings(getApplicationContext() , "Temp_PCR", address);
					_btnPCR.setText(address);
					break;
			}

		}
	}

	/**
	 * The request code comes back to onActivityResult, which tells it whether the result belongs
	 * to the taximeter or the PCR.
	 */
	private void browseDevice(int request) {
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, request);
	}


	private void browseSerialPorts(final int request) {
		final String[] serialPorts = _serialPortFinder.getAllDevicesPath();
		ArrayList<String> serialPortsList = new ArrayList<>();
		// "NONE" sits at index 0 so the user can clear the choice. Each port therefore sits one
		// place after its index in serialPorts.
		serialPortsList.add("NONE");
		Collections.addAll(serialPortsList, serialPorts);

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, serialPortsList);

		String device;
		if (request == REQUEST_TAXIMETER)
			device = _btnTaximeter.getText().toString();
		else
			device = _btnPCR.getText().toString();

		// Preselects the currently shown port, or "NONE" when it is not found. Example: ports
		// ["/dev/ttyS0", "/dev/ttyS1"] and the button showing "/dev/ttyS1" give i = 1, so position
		// 2. A path that is no longer present keeps position 0.
		int selectedPosition = 0;
		if (!TextUtils.isEmpty(device) && !device.equals("NONE")) {
			for (int i = 0; i < serialPorts.length; i++) {
				if (device.equals(serialPorts[i])) {
					selectedPosition = i + 1;
					break;
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_serial_port);
		// Tapping an item updates the button, saves it immediately and closes the dialog. Picking
		// "NONE" stores the literal text "NONE".
		builder.setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String selected = adapter.getItem(which);
				if (request == REQUEST_TAXIMETER) {
					_btnTaximeter.setText(selected);
					FEDController.getInstance().saveTemptSettings(getApplicationContext(), "Temp_TaxiMeter", selected);
				} else {
					_btnPCR.setText(selected);
					FEDController.getInstance().saveTemptSettings(getApplicationContext() , "Temp_PCR", selected);
				}
				dialog.dismiss();
			}
		});

		// Cancel, a tap outside or the back key closes the dialog without touching the button or
		// any Temp_ value.
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

}
