/*
 * Process-wide USB access point created once through getInstance. In the code shown, discovery
 * returns an empty map, open and write return -1, and close does nothing.
 */
package com.landicorp.usb.manager;

import android.content.Context;

import com.landicorp.usb.parser.ParserThread;

import java.util.HashMap;
import java.util.Map;

public class UsbManagerAPI {

    private static UsbManagerAPI instance;

    private final Context context;

    private UsbManagerAPI(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads can't create two instances. Only the first context is kept;
     * contexts passed on later calls are ignored.
     */
    public static synchronized UsbManagerAPI getInstance(Context context) {
        if (instance == null) {
            instance = new UsbManagerAPI(context);
        }
        return instance;
    }

    /**
     * Builds a new empty map on each call, so callers may change it freely.
     */
    public Map<String, String> StartDiscovery() {
        return new HashMap<String, String>();
    }

    public int openDevice(UsbCallback callback, ParserThread.UsbMode mode) {
        return -1;
    }

    public int writeDevice(byte type, int len, byte[] data, int timeout) {
        return -1;
    }

    public int writeDevice_hid(byte[] data, int timeout) {
        return -1;
    }

    public void closeDevice() {
    }
}
