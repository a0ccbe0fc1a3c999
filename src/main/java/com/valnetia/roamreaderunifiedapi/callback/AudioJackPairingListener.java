/*
 * Receives pairing results, and both passkeys to confirm.
 */
package com.valnetia.roamreaderunifiedapi.callback;

public interface AudioJackPairingListener {
    void onPairConfirmation(String readerPasskey, String mobilePasskey);

    void onPairSucceeded();

    void onPairNotSupported();

    void onPairFailed();
}
