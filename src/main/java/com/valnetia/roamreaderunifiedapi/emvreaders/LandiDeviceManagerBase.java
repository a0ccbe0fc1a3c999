/*
 * Shared base for card readers driven through the Landi communication library, covering setup,
 * teardown, device discovery and firmware download. initialize stores the application context,
 * gets the library's manager for the configured channel, then opens the device at once for
 * Bluetooth and USB channels or waits for audio-jack plug events. Discovery fills availableDevices
 * from two sources that run together: a background scan of bonded Bluetooth and attached USB
 * devices, and the library's own search callbacks. Both sources pass through postAvailableDevice,
 * which drops repeats and forwards each new device to the current searchListener. searchDevices
 * must run before any discovery callback, because it creates that list.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also acts as the library's search listener, so discoverOneDevice and discoverComplete are called
 * by the library while a search runs.
 */
abstract class LandiDeviceManagerBase extends LandiReader implements CommunicationManagerBase.DeviceSearchListener
{
    private static final String TAG = LandiDeviceManagerBase.class.getSimpleName();

    protected DisplayControl mDisplayControl;
    protected KeyPadControl mKeyPadControl;
    private SearchListener searchListener;
    /**
     * Reset by each searchDevices call and used only to drop repeats within one search;
     * getAvailableDevices builds its own list instead.
     */
    protected List<Device> availableDevices;

    protected LandiDeviceManagerBase() {
        LogUtils.write(TAG,"Landi API version::" + CommunicationManagerBase.getLibVersion());
    }

    /**
     * {@inheritDoc}
     * @param deviceStatusHandler A callback for getting notified of changes to a device's status 
     */
    @Override
    public boolean initialize (Context context, DeviceStatusHandler deviceStatusHandler) {

        // unregister old audio jack listener
        if (supportsAudioJackInterface() && this.context != null && isRegisteredForHeadsetPlugStateUpdates)
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);

        // The application context is kept rather than the caller's, so a stored Activity is not
        // held past its lifetime.
        this.context = context.getApplicationContext();
        this.currentDeviceStatusHandler = deviceStatusHandler;
        LogUtils.write(TAG,"initialize::communicationChannel::" + commChannel.toString());
        // The manager must exist before the open-device task below, and commChannel must already
        // be set by the time initialize runs.
        mCommManager = CommunicationManagerBase.getInstance(commChannel, this.context);
        mDisplayControl = getDisplayControl();
        mKeyPadControl = getKeypadControl();
        // Bluetooth and USB readers can be opened right away; an audio-jack reader is only
        // reachable once plugged in, so that path waits for headset-plug broadcasts instead.
        if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH ||
                commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID ||
                commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {

            startOpenDeviceTask(null);

        } else if (supportsAudioJackInterface()) {

            registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);
            isRegisteredForHeadsetPlugStateUpdates = true;
        }

        // The base class initialization runs last, after the channel manager and controls are in
        // place.
        return super.initialize(context, deviceStatusHandler);
    }

    @Override
    public boolean release () {
        LogUtils.write(TAG,"release::" + commChannel.toString());
        // The device is closed before the audio-jack listener is removed and before the search
        // listener is cleared.
        startCloseDeviceTask(null);
        // The receiver is unregistered only for the audio-jack channel, but the flag is cleared on
        // every path so the next initialize starts fresh.
        if (supportsAudioJackInterface() && commChannel == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK && isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
        }
        isRegisteredForHeadsetPlugStateUpdates = false;

        // Clearing the listener stops any late discovery callbacks from reaching the caller after
        // release.
        searchListener = null;
        return super.release();
    }

    /**
     * Attempt to discover nearby card readers of this type, including bonded devices.
     * @param includeBondedDevices Includes paired Bluetooth devices in the discover results.
     * @param searchListener A callback for receiving notification on found/lost devices.
     */
    @Override
    public void searchDevices (Context context, Boolean includeBondedDevices, Long timeout, SearchListener searchListener) {

        if (this.context == null)
            this.context = context.getApplicationContext();
        // Emptying the list lets devices seen in an earlier search be reported again in this one.
        if (availableDevices != null)
            availableDevices.clear();
        else
            availableDevices = new ArrayList<Device>();

        this.searchListener = searchListener;
        // The bonded scan posts its results on the UI thread when it finishes, while the library
        // search below runs at the same time; both feed postAvailableDevice.
        if (includeBondedDevices) {
            DeviceSearchTask searchTask = new DeviceSearchTask();
            searchTask.startScan();
        }
        // Searches audio-jack, Bluetooth and USB together, reporting through discoverOneDevice and
        // ending with discoverComplete.
        CommunicationManagerBase.searchDevices(this, CommunicationManagerBase.SearchMode.AUDIOJACK_BLUETOOTH_USB, context, timeout);
    }

    /**
     * {@inheritDoc}
     * @param includeBondedDevices Includes paired Bluetooth devices in the discover results.
     * @param searchListener A callback for receiving notification on found/lost devices.
     */
    @Override
    public void searchDevices (Context context, Boolean includeBondedDevices, SearchListener searchListener) {
        // Uses the default discovery duration as the timeout.
        searchDevices(context, includeBondedDevices, DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS, searchListener);
    }

    /**
     * {@inheritDoc}
     * @param searchListener A callback for receiving notification on found/lost devices.
     */
    @Override
    public void searchDevices (Context context, SearchListener searchListener) {
        // Includes bonded devices by default.
        searchDevices(context, true, searchListener);
    }

    @Override
    public void cancelSearch () {
        // The listener is dropped before stopping the library search, so a completion callback
        // fired by the stop is not forwarded.
        searchListener = null;
        CommunicationManagerBase.stopSearchDevices();
    }

    @Override
    public List<Device> getAvailableDevices () {
        // A new local list, separate from the availableDevices field, so this call neither reads
        // nor changes search results.
        List<Device> availableDevices = new ArrayList<Device>();

        // bonded bluetooth devices
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returns only paired Bluetooth devices, read synchronously; no USB or audio-jack entries
        // are added here.
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            availableDevices.add(new Device(getType(), CommunicationType.Bluetooth, device.getName(), device.getAddress()));
        }

        return availableDevices;
    }

    @Override
    public void discoverComplete() {
        if (searchListener != null)
            searchListener.onDiscoveryComplete();
    }

    @Override
    public void discoverOneDevice(DeviceInfo deviceInfo) {
        Device nextReader = null;
        // Audio-jack hits are kept only when the reader supports that interface, Bluetooth hits
        // only when they carry an identifier, and any other channel is treated as USB. A null
        // result is ignored by postAvailableDevice.
        if (deviceInfo.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
            if (supportsAudioJackInterface())
                nextReader = new Device(getType(), CommunicationType.AudioJack, "AUDIOJACK", "AUDIOJACK");
        } else if (deviceInfo.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
            if (deviceInfo.getIdentifier() != null) {
                 nextReader = new Device(getType(), CommunicationType.Bluetooth, deviceInfo.getName(), deviceInfo.getIdentifier());
            }
        } else {
            nextReader = new Device(getType(), CommunicationType.Usb, deviceInfo.getName(), deviceInfo.getIdentifier());
        }
        postAvailableDevice(nextReader);
    }

    @Override
    public void updateFirmware (final String firmwareFilePath, final DeviceResponseHandler responseHandler) {

        // The download runs on a new thread rather than the caller's; progress, errors and
        // completion come back through FirmwareDownloadCallback.
        new Thread() {
            @Override
            public void run() {
                // With no manager, meaning initialize has not set one, an error response with
                // ReaderNotInitialized is posted.
                if (mCommManager != null)
                    mCommManager.downLoad(firmwareFilePath, new FirmwareDownloadCallback(responseHandler));
                else
                    postResponseOnUiThread(responseHandler, createErrorResponseMap(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized));
            }
        }.start();
    }

    @Override
    public void getDeviceStatistics (DeviceResponseHandler responseHandler) {
        CommandResponseAdapter commandCompletionAdapter = new CommandResponseAdapter(responseHandler);
        // shouldSetupConnection decides whether the sender opens the device before writing the
        // command.
        new EmvCommandSender(Command.DeviceStatistics, getDeviceStatisticsCommand(), mTimeout).openAndSend(shouldSetupConnection(), this, commandCompletionAdapter);
    }

    @Override
    public void enableFirmwareUpdateMode (DeviceResponseHandler responseHandler) {
        CommandResponseAdapter commandCompletionAdapter = new CommandResponseAdapter(responseHandler);
        new EmvCommandSender(Command.EnableFirmwareUpdateMode, getEnableFirmwareUpdateCommand(), mTimeout).openAndSend(shouldSetupConnection(), this, commandCompletionAdapter);
    }

    /**
     * Repeats are judged by Device equality, so a reader found by both the bonded scan and the
     * library search is reported only once per search. Needs availableDevices to have been created
     * by searchDevices.
     */
    protected void postAvailableDevice (Device device) {
        if (device != null && !availableDevices.contains(device)) {
            LogUtils.write(TAG,"postAvailableDevice::" + device.toString());
            availableDevices.add(device);
            if (searchListener != null)
                searchListener.onDeviceDiscovered(device);
        }
    }

    /**
     * Runs the bonded and USB scan off the main thread; doInBackground builds the list and
     * onPostExecute hands it to postAvailableDevice on the UI thread.
     */
    private class DeviceSearchTask extends AsyncTask<Void, Void, List<Device>> {
        @Override
        protected List<Device> doInBackground (Void... params) {
            return scanDevices(params);
        }

        @Override
        protected void onPostExecute (List<Device> availableDevices) {
            postScannedDevices(availableDevices);
        }

        protected List<Device> scanDevices (Void... params) {
            List<Device> availableDevices = new ArrayList<Device>();

            // prepare a Looper on this thread for pre-Honeycomb platforms if none exists
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Looper.myLooper() == null)
                Looper.prepare();

            // add bonded bluetooth devices
            BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                // Bonded devices without an address are skipped.
                if (device.getAddress() != null)
                    availableDevices.add(new Device(getType(), CommunicationType.Bluetooth, device.getName(), device.getAddress()));
            }

            // add usb devices
            if (supportsUSBInterface()) {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                List<UsbDevice> usbDevices = new ArrayList<UsbDevice>(usbManager.getDeviceList().values());
                for (UsbDevice usbDevice : usbDevices) {
                    // USB devices use the numeric device id, as a string, as their identifier.
                    availableDevices.add(new Device(getType(), CommunicationType.Usb, usbDevice.getDeviceName(), String.valueOf(usbDevice.getDeviceId())));
                }
            }
            return availableDevices;
        }

        protected void postScannedDevices (List<Device> availableDevices) {
            for (Device nextDevice : availableDevices) {
                postAvailableDevice(nextDevice);
            }
        }

        protected void startScan () {
            // On Honeycomb and later the thread pool is used, so this scan does not wait behind
            // other tasks on the default serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                execute();
        }
    }

    private class FirmwareDownloadCallback implements DownloadCallback {

        /**
         * Cleared after the final error or completion response, so later callbacks carry no
         * handler.
         */
        private DeviceResponseHandler responseHandler;

        private FirmwareDownloadCallback(DeviceResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
        }

        @Override
        public void onDownloadProgress(int current, int total) {
            LogUtils.write(TAG, "onDownloadProgress::"+current+"/"+total);
            // Progress is reported as "current/total", for example 30 of 120 gives "30/120".
            notifyProgress(responseHandler, ProgressMessage.UpdatingFirmware, current+"/"+total);
        }

        @Override
        public void onDownloadError(int error) {
            LogUtils.write(TAG, "onDownloadError::"+error);
            ErrorCode errorCode;
            // Maps the library's negative error numbers -1 to -15 to matching ErrorCode values;
            // any other number, including positive ones, becomes DOWNLOAD_ERROR_UNKNOWN_ERROR.
            switch (error) {
                case -1:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
                    break;
                case -2:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
                    break;
                case -3:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED;
                    break;
                case -4:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG;
                    break;
                case -5:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
                    break;
                case -6:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
                    break;
                case -7:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
                    break;
                case -8:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK;
                    break;
                case -9:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM;
                    break;
                case -10:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
                    break;
                case -11:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED;
                    break;
                case -12:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT;
                    break;
                case -13:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;
                    break;
                case -14:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK;
                    break;
                case -15:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED;
                    break;
                default:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR;
                    break;
            }

            Map<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
            result.put(Parameter.Command, Command.UpdateFirmware);
            result.put(Parameter.ResponseCode, ResponseCode.Error);
            result.put(Parameter.ErrorCode, errorCode);

            postResponseOnUiThread(responseHandler, result);
            responseHandler = null;
        }

        @Override
        public void onDownloadComplete() {
            LogUtils.write(TAG, "onDownloadComplete");
            Map<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
            result.put(Parameter.Command, Command.UpdateFirmware);
            result.put(Parameter.ResponseCode, ResponseCode.Success);

            postResponseOnUiThread(responseHandler, result);
            responseHandler = null;
        }
    }
}
