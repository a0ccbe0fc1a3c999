/*
 * Lists the bonded Bluetooth devices at once and adds any that a discovery scan reports, each row
 * holding a name and an address on two lines. Tapping a row stops the scan and returns the address
 * part. The scan receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * The Bluetooth device picker: the bonded devices, plus those a scan finds. The chosen device's
 * address comes back under EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Null on a device without Bluetooth; every use below checks for that.
	 */
	private BluetoothAdapter _adapter;
	private ArrayAdapter<String> _devices;

	// Adds each device a scan finds
	private final BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null)
				addDevice(device);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set first, so Back or any exit without a tap reports cancellation.
		setResult(Activity.RESULT_CANCELED);

		_adapter = BluetoothAdapter.getDefaultAdapter();
		_devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView)findViewById(R.id.lvwDevices);
		list.setAdapter(_devices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = _devices.getItem(position);
				// A running discovery slows new Bluetooth connections, so it is stopped before the
				// caller connects.
				if (_adapter != null)
					_adapter.cancelDiscovery();
				Intent intent = new Intent();
				// Takes the text after the last newline, so a row "Meter\n<address>" yields only
				// the address, even when the name is null.
				intent.putExtra(EXTRA_DEVICE_ADDRESS, item.substring(item.lastIndexOf('\n') + 1));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		Button btnScan = (Button)findViewById(R.id.btnScan);
		btnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_adapter != null)
					_adapter.startDiscovery();
			}
		});

		registerReceiver(_receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		if (_adapter != null) {
			for (BluetoothDevice device : _adapter.getBondedDevices())
				addDevice(device);
		}
	}

	private void addDevice(BluetoothDevice device) {
		String item = device.getName() + "\n" + device.getAddress();
		// Rows are compared as whole strings, so a bonded device that a scan finds again is not
		// listed twice.
		if (_devices.getPosition(item) < 0)
			_devices.add(item);
	}

	@Override
	protected void onDestroy() {
		if (_adapter != null)
			_adapter.cancelDiscovery();
		// Balances registerReceiver in onCreate; skipping it would leak the receiver.
		unregisterReceiver(_receiver);
		super.onDestroy();
	}
}
