/*
 * Contract for one reader: initialize with a status handler, search for and activate a device, use
 * its configuration and transaction managers, then release. It also covers audio-jack pairing,
 * calibration and the active channel.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.List;

public interface DeviceManager {

    boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler);

    /**
     * Also accepts saved calibration parameters, such as those returned through
     * CalibrationListener.onComplete.
     */
    boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler, CalibrationParameters calibrationParameters);

    boolean release();

    /**
     * Reports completion through ReleaseHandler.done instead of returning a boolean.
     */
    void release(ReleaseHandler handler);

    DeviceStatus getStatus();

    DeviceType getType();

    DisplayControl getDisplayControl();

    KeyPadControl getKeypadControl();

    void requestPairing(AudioJackPairingListener listener);

    void requestPairing(AudioJackPairingListenerWithDevice listener);

    void confirmPairing(Boolean paired);

    /**
     * Each shorter overload drops the timeout, then the bonded-devices flag.
     */
    void searchDevices(Context context, Boolean includeBondedDevices, Long timeout, SearchListener searchListener);

    void searchDevices(Context context, Boolean includeBondedDevices, SearchListener searchListener);

    void searchDevices(Context context, SearchListener searchListener);

    void cancelSearch();

    boolean isReady();

    Boolean activateDevice(Device device);

    List<Device> getAvailableDevices();

    void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler);

    ConfigurationManager getConfigurationManager();

    TransactionManager getTransactionManager();

    void startCalibration(Context context, CalibrationListener listener);

    void stopCalibration(Context context);

    CommunicationType getActiveCommunicationType();
}
