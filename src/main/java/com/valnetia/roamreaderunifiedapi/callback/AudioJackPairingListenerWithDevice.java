package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Like AudioJackPairingListener, but confirmation and success also carry the Device.
 */
public interface AudioJackPairingListenerWithDevice {
    void onPairConfirmation(String readerPasskey, String mobilePasskey, Device device);

    void onPairSucceeded(Device device);

    void onPairNotSupported();

    void onPairFailed();
}
