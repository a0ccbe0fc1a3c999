/*
 * Abstract manager for the Bluetooth channel with a passkey callback shared by the whole process.
 */
package com.landicorp.emv.comm.api;

public abstract class BluetoothManager extends CommunicationManagerBase {

    public interface PasskeyCallBack {
        void onPasskey(int passkey);
    }

    /**
     * Static, so one callback serves every instance; setPasskeyCallback replaces any earlier one,
     * and passing null clears it.
     */
    private static PasskeyCallBack passkeyCallback;

    public static void setPasskeyCallback(PasskeyCallBack callback) {
        passkeyCallback = callback;
    }
}
