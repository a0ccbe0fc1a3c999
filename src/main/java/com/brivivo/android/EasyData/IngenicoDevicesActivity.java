/*
 * Lets the user pick a card reader: on creation the reader SDK is set to the RP450c type and a
 * search fills the list, and a headset-plug receiver, registered only between onStart and onStop,
 * restarts the search with audio-jack types on plug-in and with RP450c on unplug. Tapping an entry
 * enables either Pair or Select. Pairing runs through the AudioJackPairingListener callbacks and a
 * confirmation dialog. Select stores the device in FEDController and returns RESULT_OK, and the
 * Back key and the Close button leave through close, which stops the search before finishing.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.alnolix.mpos.sdk.Ingenico;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class IngenicoDevicesActivity extends Activity implements SearchListener, AudioJackPairingListener, AdapterView.OnItemClickListener {
    /**
     * Created with the activity but receives broadcasts only while registered; onStart and onStop
     * must stay paired, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private HeadsetPlugStateReceiver headsetPlugStateReceiver= new HeadsetPlugStateReceiver();

    private Button btnSelect;
    private Button btnPair;
    private static final String TAG = "IngenicoDevicesActivity";
    private ListView lvAvailableDevices;
    /**
     * Backing list of the adapter below; both are replaced together on each new search, so devices
     * found by an earlier search drop out of the list.
     */
    private List<Device> availableDevices;
    private ArrayAdapter<Device> availableDeviceAdapter;
    /**
     * Set only by onItemClick, which is also what first enables Select or Pair.
     */
    private Device selectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ingenico_devices);

        initLayout();
        // The first search looks for RP450c readers; a later headset-plug broadcast can switch it
        // to audio-jack readers.
        switchDeviceTypeToBluetooth();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only plug and unplug events are listened for; the receiver picks the device type from
        // their state extra.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetPlugStateReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterReceiver(headsetPlugStateReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home cancel the same way as the Close button, going through close so the
        // running search is stopped; other keys keep their default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            setResult(RESULT_CANCELED);
            close();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void initLayout(){
        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        lvAvailableDevices = (ListView) findViewById(R.id.lvwDevices);
        btnSelect = (Button) findViewById(R.id.btnSelect);
        btnPair = (Button) findViewById(R.id.btnPair);
        btnPair.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This activity is passed as the AudioJackPairingListener, so the outcome comes
                // back through onPairConfirmation and the onPair callbacks below.
                Ingenico.getInstance().device().requestPairing(IngenicoDevicesActivity.this);
            }
        });
        btnSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A Bluetooth reader is accepted only if the phone's bonded devices include its
                // identifier; other connection types skip that check. On success the choice goes
                // to FEDController with its connected flag set to false.
                if ((selectedDevice.getConnectionType() == CommunicationType.Bluetooth) && (isPaired() == false)) {
                    Toast.makeText(IngenicoDevicesActivity.this, "Reader not paired", Toast.LENGTH_SHORT).show();
                } else {
                    FEDController.getInstance().IngenicoSelectedDevice = selectedDevice;
                    FEDController.getInstance().IngenicoDeviceConnected = false;
                    setResult(RESULT_OK);
                    close();
                }
            }
        });

        // Replaces the listener set at the top of this method, so Close cancels through close and
        // stops the search instead of only finishing.
        btnClose = (Button)findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                close();
            }
        });

        // Both actions wait for a list selection; onItemClick decides which one becomes available.
        btnSelect.setEnabled(false);
        btnPair.setEnabled(false);
    }

    /**
     * The search is stopped before finishing so none is left running for a closed screen.
     */
    private void close(){
        Ingenico.getInstance().device().stopSearch();
        finish();
    }

    private void setupDevicesListView() {
        // A fresh list and adapter are built on every call, and search then reports readers to
        // this activity through onDeviceDiscovered and onDiscoveryComplete.
        availableDevices = new ArrayList<Device>();
        availableDeviceAdapter = new ArrayAdapter<Device>(this, android.R.layout.simple_list_item_1, android.R.id.text1, availableDevices);
        lvAvailableDevices.setAdapter(availableDeviceAdapter);
        lvAvailableDevices.setOnItemClickListener(this);
        Ingenico.getInstance().device().search(this, this);
    }

    @Override
    public void onDeviceDiscovered(final Device device) {
        Log.v(TAG, "onDeviceDiscovered::" + device);
        // Each reported device is appended in arrival order and the list redrawn at once, so
        // entries appear before discovery completes.
        availableDevices.add(device);
        availableDeviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDiscoveryComplete() {
        Log.v(TAG, "onDiscoveryComplete");
        availableDeviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
        Log.v(TAG, "selectedDevice::" + selectedDevice);
        view.setSelected(true);
        // Only an RP450c on the audio jack goes through Pair; every other reader, including an
        // RP450c over Bluetooth, is chosen with Select.
        selectedDevice = availableDevices.get(position);
        if ((selectedDevice.getConnectionType() == CommunicationType.AudioJack) && (selectedDevice.getDeviceType() == DeviceType.RP450c))
        {
            btnPair.setEnabled(true);
            btnSelect.setEnabled(false);
        }
        else
        {
            btnPair.setEnabled(false);
            btnSelect.setEnabled(true);
        }
    }

    private boolean isPaired() {
        // Compares each bonded device's Bluetooth address with the selected reader's identifier;
        // with nothing selected or no match the result is false.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> deviceSet = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : deviceSet) {
            if ((selectedDevice != null) && (device.getAddress().equals(selectedDevice.getIdentifier())))
                return true;
        }
        return false;
    }

    @Override
    public void onPairConfirmation(String rp450Passkey, String mobilePasskey){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pairing Confirmation");
        // The positional format puts the phone's passkey first and the reader's second, the
        // reverse of the order the callback receives them in.
        builder.setMessage(String.format("Mobile device's passkey: %1$s\nRP450's passkey: %2$s", mobilePasskey, rp450Passkey));
        builder.setPositiveButton(getString(android.R.string.yes),
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes confirms and No rejects the pending pairing in the SDK; either way
                        // the dialog is dismissed.
                        Ingenico.getInstance().device().confirmPairing(true);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Ingenico.getInstance().device().confirmPairing(false);
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onPairSucceeded() {
        // After a successful pairing the SDK is initialized again with the application context
        // before the toast is shown.
        Ingenico.getInstance().device().initialize(getApplicationContext());
        Toast.makeText(IngenicoDevicesActivity.this, "Pairing Successful", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPairNotSupported() {
        Toast.makeText(IngenicoDevicesActivity.this, "Pairing not supported by this device manager.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPairFailed() {
        Toast.makeText(IngenicoDevicesActivity.this, "Pairing failed.", Toast.LENGTH_SHORT).show();
    }

    private void switchDeviceTypeToAudioJack() {
        // Audio-jack readers get the new types and an SDK initialize before the search restarts;
        // the Bluetooth switch below only sets the type.
        Ingenico.getInstance().device().setDeviceTypes(SettingsMisc.AUDIO_JACK_DEVICE_TYPES);
        Ingenico.getInstance().device().initialize(getApplicationContext());
        setupDevicesListView();
    }

    private void switchDeviceTypeToBluetooth() {
        Ingenico.getInstance().device().setDeviceType(DeviceType.RP450c);
        setupDevicesListView();
    }

    private class HeadsetPlugStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // The state extra defaults to -1 when missing, which falls to the default branch
                // and leaves the current search untouched.
                int deviceState = intent.getIntExtra("state", -1);
                switch (deviceState) {
                    case 0:
                        // Audio Jack disconnected
                        switchDeviceTypeToBluetooth();
                        break;
                    case 1:
                        // Audio Jack connected
                        switchDeviceTypeToAudioJack();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
