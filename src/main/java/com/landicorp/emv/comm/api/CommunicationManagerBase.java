/*
 * Base type for the channel managers. It names the channel, mode and search enums, and gives a
 * static factory and a static device search. Callers get a manager from getInstance, open a device
 * by address, exchange byte lists, then close the device and free its resources.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;

import java.util.List;

public abstract class CommunicationManagerBase {

    public enum DeviceCommunicationChannel {
        AUDIOJACK,
        BLUETOOTH,
        USB_HID,
        USB_TLV
    }

    public enum CommunicationMode {
        MODE_DUPLEX
    }

    public enum SearchMode {
        AUDIOJACK_BLUETOOTH_USB
    }

    public interface DeviceSearchListener {
        void discoverComplete();

        void discoverOneDevice(DeviceInfo deviceInfo);
    }

    /**
     * Only the two USB channels give a manager; AUDIOJACK and BLUETOOTH return null, so callers
     * must check. A null channel throws NullPointerException when the switch reads it.
     */
    public static CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
        switch (channel) {
            case USB_HID:
                return UsbManager_HID.getInstance(context);
            case USB_TLV:
                return UsbManager_TLV.getInstance(context);
            default:
                return null;
        }
    }

    public static String getLibVersion() {
        return "";
    }

    /**
     * Ignores the search mode, context and timeout. It calls discoverComplete at once on the
     * caller's thread and never calls discoverOneDevice, so listeners see an empty result.
     */
    public static void searchDevices(DeviceSearchListener listener, SearchMode searchMode, Context context, long timeout) {
        if (listener != null) {
            listener.discoverComplete();
        }
    }

    public static void stopSearchDevices() {
    }

    public abstract int openDevice(String address);

    public abstract int openDevice(String address, CommunicationCallBack callBack, CommunicationMode commMode);

    public abstract int openDevice(String address, CommParameter commParameter, CommunicationCallBack callBack, CommunicationMode commMode);

    public abstract int exchangeData(List<Byte> sendData, long timeout, CommunicationCallBack callBack);

    public abstract int exchangeData(List<Byte> sendData, long timeout);

    public abstract int cancelExchange();

    public abstract void closeDevice();

    public abstract void closeResource();

    public abstract boolean isConnected();

    public abstract void downLoad(String filename, DownloadCallback callback);

    public abstract boolean calibrateCommParameter(String address, CalibrateParamCallback callback);

    public abstract void stopCalibrate();
}
