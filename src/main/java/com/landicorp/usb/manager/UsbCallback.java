/*
 * Receives USB errors and received frames, each with its type, length and data.
 */
package com.landicorp.usb.manager;

public interface UsbCallback {
    void onError(int code);

    void onReceive(byte type, int len, byte[] data);
}
