package com.alnolix.mpos.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.GetBatteryLevelCallback;
import com.alnolix.mpos.sdk.callbacks.GetSerialNumberCallback;
import com.alnolix.mpos.sdk.callbacks.WaitForCardRemovalCallback;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The payment device related features.
 */

public class PaymentDevice {

    /**
     * Sets the payment device types to work with. Must be called before any other device interaction.
     *
     * @param deviceTypes : non-empty list of card readers that communicate via audio jack;
     *                    MOBY3000 is not allowed here.
     */
    public void setDeviceTypes(List<DeviceType> deviceTypes) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(deviceTypes, "deviceTypes cannot be null");
        InputParameterValidation.requiresNonEmpty(deviceTypes);

        // MOBY3000 anywhere in the list rejects the whole call, before any state changes.
        if (deviceTypes.contains(DeviceType.MOBY3000)) {
            throw new IllegalArgumentException("deviceTypes should contain only card readers that can communicate via audio jack");
        }

        // The flag only records that a type was set; the types themselves are held by the native
        // layer, and this flag is never cleared again.
        synchronized (deviceTypeLock) {
            deviceTypeSet = true;
        }
        NativeHelper.setDeviceTypes(deviceTypes);
    }

    /**
     * Sets the payment device type to work with. Must be called before any other device interaction.
     *
     * @param deviceType : the device type to use.
     */
    public void setDeviceType(DeviceType deviceType) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(deviceType, "deviceType cannot be null");

        synchronized (deviceTypeLock) {
            deviceTypeSet = true;
        }
        NativeHelper.setDeviceType(deviceType);
    }

    /**
     * Initializes the device manager. Requires the device type to be set and fails while
     * a release is still in progress.
     *
     * @param context: the context used by the device manager.
     */
    public void initialize(Context context)
            throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(context, "context cannot be null");
        requireDeviceType();

        // Rejects initialize between release(ReleaseHandler) and its done callback; the plain
        // release() never sets releasing.
        if (isReleasing()) {
            throw new IllegalStateException("Device resources are being released. Wait for the ReleaseHandler callback's done method to be invoked before initializing again.");
        }

        // Marked initialized before the native manager starts, so status events coming in during
        // initialization already see true.
        synchronized (initLock) {
            initialized = true;
        }
        NativeHelper.initializeDeviceManager(context, statusRelay);
    }

    /**
     * Search for the device types specified in the setDeviceTypes call, scanning continuously.
     *
     * @param context        : the context used for the search.
     * @param searchListener : This is the object which implements the SearchListener interface to receive
     *                       the search results.
     */
    public void search(Context context, SearchListener searchListener) throws IllegalArgumentException {
        // Defaults to continuous scanning, which runs until stopSearch is called.
        search(context, true, searchListener);
    }

    /**
     * Search for the device types specified in the setDeviceTypes call.
     *
     * @param context        : the context used for the search.
     * @param continuousScan : This indicates whether the scan has to be terminated as soon as a device
     *                       is found or continuously keep scanning for other devices until stopSearch is called.
     * @param searchListener : This is the object which implements the SearchListener interface to receive
     *                       the search results.
     */
    public void search(Context context, boolean continuousScan, SearchListener searchListener)
            throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(context, "context cannot be null");
        InputParameterValidation.requiresNonNull(searchListener, "search listener cannot be null");
        requireDeviceType();
        NativeHelper.searchDevices(context, continuousScan, searchListener);
    }

    /**
     * Search for the device types specified in the setDeviceTypes call.
     *
     * @param context        : the context used for the search.
     * @param continuousScan : This indicates whether the scan has to be terminated as soon as a device
     *                       is found or continuously keep scanning for other devices until stopSearch is called.
     * @param searchTimeout  : This is the timeout value for the scan.
     * @param searchListener : This is the object which implements the SearchListener interface to receive
     *                       the search results.
     */
    public void search(Context context, boolean continuousScan, long searchTimeout,
                       SearchListener searchListener)
            throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(context, "context cannot be null");
        InputParameterValidation.requiresNonNull(searchListener, "search listener cannot be null");
        requireDeviceType();
        NativeHelper.searchDevicesWithDuration(context, continuousScan, searchTimeout, searchListener);
    }

    /**
     * Stops an ongoing search method call.
     */
    public void stopSearch() throws IllegalStateException {
        requireDeviceType();
        NativeHelper.stopSearch();
    }

    /**
     * Connects to a device found by a search.
     *
     * @param device : The device that needs to be connected.
     */
    public void select(Device device) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(device, "device cannot be null");
        requireDeviceType();
        NativeHelper.connectDevice(device);
    }

    /**
     * This method should be called to setup the device in order to get the reader ready for transactions.
     *
     * @param callback : The callback that will be invoked to inform the caller of the result of the setup call.
     */
    public void setup(DeviceSetupCallback callback)
            throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireConnected();

        SetupTask setupTask = new SetupTask(callback);
        // AsyncTask runs tasks on one serial thread from Honeycomb on, so the thread pool is
        // chosen explicitly; otherwise a setup blocked on its latch would hold back every other
        // AsyncTask in the app.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setupTask.execute();
        }
    }

    /**
     * Return the configured device type
     */
    public DeviceType getType() throws IllegalStateException {
        requireDeviceType();
        return NativeHelper.getType();
    }

    /**
     * Request pairing with an audio jack attached payment device.
     *
     * @param pairingListener : the listener notified during pairing.
     */
    public void requestPairing(AudioJackPairingListener pairingListener)
            throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(pairingListener, "pairing listener cannot be null");
        requireConnected();
        NativeHelper.requestPairing(pairingListener);
    }

    public void requestPairing(AudioJackPairingListenerWithDevice pairingListener)
            throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(pairingListener, "pairing listener cannot be null");
        requireConnected();
        NativeHelper.requestPairingWithDevice(pairingListener);
    }

    /**
     * Confirm user choice after pairing when prompted.
     *
     * @param paired true to confirm the pairing, false otherwise
     */
    public void confirmPairing(boolean paired) throws IllegalStateException {
        requireConnected();
        NativeHelper.confirmPairing(paired);
    }

    /**
     * This call is used to get the serial number of the payment device being used.
     *
     * @param getSerialNumberCallback callback receiving the serial number
     */
    public void getDeviceSerialNumber(GetSerialNumberCallback getSerialNumberCallback)
            throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(getSerialNumberCallback, "callback cannot be null");
        requireConnected();
        NativeHelper.getSerialNumber(getSerialNumberCallback);
    }

    /**
     * This call is used to get the battery level of the payment device being used.
     *
     * @param getBatteryLevelCallback callback receiving the battery level
     */
    public void getBatteryLevel(GetBatteryLevelCallback getBatteryLevelCallback)
            throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(getBatteryLevelCallback, "callback cannot be null");
        requireConnected();
        NativeHelper.getBatteryLevel(getBatteryLevelCallback);
    }

    /**
     * This call is used to release the device resources being used.
     * The device must have been initialized.
     */
    public void release() throws IllegalStateException {
        requireInitialized();

        synchronized (initLock) {
            // Cleared before the native release, so initialized() reports false even while release
            // is still running.
            initialized = false;
        }
        NativeHelper.releaseDevice();
    }

    /**
     * This call is used to release the device resources being used.
     * The device must have been initialized.
     * <p>
     * releaseHandler's done method will be invoked when internal resources have finished being released.
     *
     * @param releaseHandler : the handler to be notified of the completion of internal resources being released
     */
    public void release(final ReleaseHandler releaseHandler)
            throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(releaseHandler, "release handler cannot be null");
        requireInitialized();

        // Set before the native release starts so that initialize fails with IllegalStateException
        // until done has run.
        synchronized (releaseLock) {
            releasing = true;
        }
        // The caller's handler is wrapped so initialized and releasing are cleared before done is
        // called; a caller may then call initialize from inside done.
        NativeHelper.releaseDeviceWithHandler(new ReleaseHandler() {
            @Override
            public void done() {
                synchronized (initLock) {
                    initialized = false;
                }
                synchronized (releaseLock) {
                    releasing = false;
                }
                releaseHandler.done();
            }
        });
    }

    /**
     * Waits for the card to be removed from the device, at most for the given timeout.
     *
     * @param cardRemovalTimeout     : Desired timeout.
     * @param waitForCardRemovalCallback: The callback that will be invoked to inform the caller of the result.
     */
    public void waitForCardRemoval(Integer cardRemovalTimeout, WaitForCardRemovalCallback waitForCardRemovalCallback) throws IllegalArgumentException, IllegalStateException {
        // Both arguments are checked before state, so a null argument throws
        // IllegalArgumentException even when not initialized.
        InputParameterValidation.requiresNonNull(waitForCardRemovalCallback, "card removal callback cannot be null");
        InputParameterValidation.requiresNonNull(cardRemovalTimeout, "cardRemovalTimeout cannot be null");
        requireInitialized();

        NativeHelper.waitForCardRemoval(cardRemovalTimeout, waitForCardRemovalCallback);
    }

    /**
     * This call is used to register an object to be notified of changes to the payment device connection status.
     *
     * @param handler object to be notified of connection status updates; must not be null.
     */
    public void registerConnectionStatusUpdates(DeviceStatusHandler handler)
            throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(handler, "status handler cannot be null");

        // Registering the same handler twice is ignored, so each event reaches a handler only
        // once.
        if (statusHandlers.contains(handler)) {
            return;
        }

        // A handler registered after initialize gets the current state at once, so it need not
        // wait for the next change; before initialize it gets nothing until an event arrives.
        if (initialized) {
            // connectedState is read here without connectionLock, unlike connected().
            if (connectedState) {
                handler.onConnected();
            } else {
                handler.onDisconnected();
            }
        }

        statusHandlers.add(handler);
    }

    /**
     * Remove the registration of an object from payment device connection status updates.
     *
     * @param handler non-null registered object to be unregistered
     */
    public void unregisterConnectionStatusUpdates(DeviceStatusHandler handler)
            throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(handler, "status handler cannot be null");

        // Removing a handler that was never registered does nothing.
        if (statusHandlers != null && statusHandlers.contains(handler)) {
            statusHandlers.remove(handler);
        }
    }

    /**
     * Check if setup is still required or has already been completed.
     *
     * @return true if setup required; false otherwise
     */
    public boolean isSetupRequired() throws IllegalStateException {
        requireConnected();
        return NativeHelper.isSetupRequired();
    }

    /**
     * Used to check if the device is initialized.
     *
     * @return true if device initialized; false otherwise
     */
    public boolean initialized() {
        synchronized (initLock) {
            return initialized;
        }
    }

    /**
     * Returns a list containing all the POS entry modes allowed.
     *
     * @return the POS entry modes allowed
     */
    public List<POSEntryMode> allowedPOSEntryModes() throws IllegalStateException {
        requireConnected();
        return NativeHelper.allowedPOSEntryModes();
    }

    /**
     * Check connection status
     *
     * @return true if connected; false otherwise
     */
    public boolean connected() {
        synchronized (connectionLock) {
            return connectedState;
        }
    }

    private boolean isDeviceTypeSet() {
        synchronized (deviceTypeLock) {
            return deviceTypeSet;
        }
    }

    private boolean isReleasing() {
        synchronized (releaseLock) {
            return releasing;
        }
    }

    /**
     * Checks run in order: device type, then initialize, then live connection, so the exception
     * names the first missing step.
     */
    private void requireConnected() throws IllegalStateException {
        requireDeviceType();
        requireInitialized();

        if (!connected()) {
            throw new IllegalStateException("Device is not connected, see setDeviceType/setDeviceTypes and initialize");
        }
    }

    private void requireDeviceType() throws IllegalStateException {
        if (!isDeviceTypeSet()) {
            throw new IllegalStateException("DeviceType not set, see setDeviceType or setDeviceTypes");
        }
    }

    /**
     * Also implies the device type was set, since initialize cannot succeed without it.
     */
    private void requireInitialized() throws IllegalStateException {
        requireDeviceType();

        if (!initialized()) {
            throw new IllegalStateException("Device is not yet initialized, see initialize");
        }
    }

    private boolean connectedState;
    private final List<DeviceStatusHandler> statusHandlers = new CopyOnWriteArrayList<DeviceStatusHandler>();

    private boolean initialized;

    private boolean deviceTypeSet;
    private boolean releasing;

    private final Object connectionLock = new Object();

    private final Object deviceTypeLock = new Object();

    private final Object releaseLock = new Object();
    private Object initLock = new Object();

    private final StatusRelay statusRelay = new StatusRelay();

    /**
     * Single relay handed to the native device manager in initialize; it records the connection
     * state and fans each event out to every registered handler.
     */
    private final class StatusRelay implements DeviceStatusHandlerWithAudioJackDetection {
        @Override
        public void onConnected() {
            // connectedState is written under connectionLock so connected() reads a consistent
            // value.
            synchronized (connectionLock) {
                connectedState = true;
                // Registration methods add or remove entries from other threads without this lock;
                // the copy-on-write list lets each loop go over a snapshot.
                for (final DeviceStatusHandler handler : statusHandlers) {
                    // Each notification is posted to the main looper, so registered handlers are
                    // always called on the main thread, after this method has returned.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onConnected();
                        }
                    });
                }
            }
        }

        @Override
        public void onDisconnected() {
            synchronized (connectionLock) {
                connectedState = false;
                for (final DeviceStatusHandler handler : statusHandlers) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onDisconnected();
                        }
                    });
                }
            }
        }

        @Override
        public void onError(final String errorMessage) {
            synchronized (connectionLock) {
                // An error is treated as a loss of connection, so connected() reports false from
                // here on.
                connectedState = false;
                for (final DeviceStatusHandler handler : statusHandlers) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // a null error message is reported as a plain disconnect
                            if (errorMessage != null) {
                                handler.onError(errorMessage);
                            } else {
                                handler.onDisconnected();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onDetectionStarted() {
            // Only handlers implementing the audio jack detection interface get these events;
            // plain DeviceStatusHandler registrations are skipped.
            for (final DeviceStatusHandler handler : statusHandlers) {
                if (handler instanceof DeviceStatusHandlerWithAudioJackDetection) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            DeviceStatusHandlerWithAudioJackDetection audioHandler = (DeviceStatusHandlerWithAudioJackDetection) handler;
                            audioHandler.onDetectionStarted();
                        }
                    });
                }
            }
        }

        @Override
        public void onDetectionStopped() {
            for (final DeviceStatusHandler handler : statusHandlers) {
                if (handler instanceof DeviceStatusHandlerWithAudioJackDetection) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            DeviceStatusHandlerWithAudioJackDetection audioHandler = (DeviceStatusHandlerWithAudioJackDetection) handler;
                            audioHandler.onDetectionStopped();
                        }
                    });
                }
            }
        }
    }

    /**
     * Bridges the asynchronous native setup into an AsyncTask: the worker thread waits on a
     * one-shot latch so the result is delivered through onPostExecute.
     */
    final class SetupTask extends AsyncTask<Void, Void, Integer> {
        private final DeviceSetupCallback callback;
        /**
         * Counted down once by the native setup callback.
         */
        private final CountDownLatch setupLatch = new CountDownLatch(1);
        // result reported if the wait is interrupted before setup finishes
        private Integer setupResult = 4999;

        SetupTask(DeviceSetupCallback callback) {
            this.callback = callback;
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            return runSetup();
        }

        @Override
        protected final void onPostExecute(Integer result) {
            // onPostExecute runs on the main thread, so the caller's callback always receives the
            // setup result there.
            callback.done(result);
        }

        private Integer runSetup() {
            // Each task owns its own latch and result, so overlapping setup calls do not overwrite
            // each other's outcome.
            NativeHelper.setupDevice(new DeviceSetupCallback() {
                @Override
                public void done(Integer setupResult) {
                    // Runs on whatever thread the native layer calls back on; the latch countDown
                    // after this write makes the value visible to the thread returning from await.
                    SetupTask.this.setupResult = setupResult;
                    setupLatch.countDown();
                }
            });

            try {
                // Blocks this background thread until the native setup callback counts the latch
                // down; it waits without a timeout, so a callback that never fires leaves the task
                // waiting forever.
                setupLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return setupResult;
        }
    }

}
