/*
 * Variant of the HID manager that opens the same USB API in TLV mode and tags every outgoing frame
 * with type 0x11. Incoming frames are split by type: 0x11 goes to onReceive and 0x12 to
 * onProgress. All open, exchange and close state handling comes from UsbManager_HID, with only the
 * mode choice, the write, the receive handling and the channel overridden. It keeps its own
 * singleton, apart from the HID one.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.parser.ParserThread;

public class UsbManager_TLV extends UsbManager_HID implements UsbCallback
{
    private static String libVersion = "1.1.6.1008";
    private static UsbManager_TLV instance;

    /**
     * Static methods are hidden rather than overridden: UsbManager_TLV.getInstance() returns the
     * TLV singleton, while UsbManager_HID.getInstance() still returns the HID one.
     */
    public static UsbManager_HID getInstance() {
        return getTlvInstance();
    }

    public static UsbManager_HID getInstance(Context context) {
      return getTlvInstance(context);
    }

    public static String getLibVersion(){
        return libVersion;
    }

    /**
     * The parent constructor also overwrites the shared static mContext.
     */
    protected UsbManager_TLV(Context context) {
        super(context);
    }

    public static synchronized UsbManager_TLV getTlvInstance(Context context) {
      Log.d("UsbManager_TLV", "UsbManager_TLV version=" + libVersion);
      if (instance != null) {
         return instance;
      }else if (context != null) {
          instance = new UsbManager_TLV(context);
          return instance;
      }
      return null;
    }

    public static synchronized UsbManager_TLV getTlvInstance() {
      if (instance != null) {
         return instance;
      }
      return null;
    }

    public void onReceive(byte type, int len, byte[] data) {
        Log.d("UsbManager_TLV", "TLV onReceive: suceess! type:[" + type + "]len:[" + len + "]data:[" + data + "]");
      if (mCallBack == null) {
          Log.e("UsbManager_TLV", "TLV onReceive: fail, CallBack is null");
          return;
      }
      // Only the first len bytes are copied, so len larger than data.length throws
      // ArrayIndexOutOfBoundsException; frame types other than 0x11 and 0x12 are dropped.
      if(0x11 == type){
          byte[] recvData = new byte[len];
          for (int i = 0; i < len; ++i) {
             recvData[i] = data[i];
          }
          mCallBack.onReceive(recvData);
          Log.d("UsbManager_TLV", "TLV onReceive recvData=" + recvData);
      }else if(0x12 == type){
          byte[] recvData = new byte[len];
          for (int i = 0; i < len; ++i) {
             recvData[i] = data[i];
          }
          mCallBack.onProgress(recvData);
          Log.d("UsbManager_TLV", "TLV onProgress recvData=" + recvData);
      }
    }

    protected int openDevice(CommunicationCallBack callBack, CommunicationMode commMode)
    {
        // Passing this as the callback sends frames to this class's onReceive, while onError is
        // inherited.
        int ret = mUsbManager.openDevice(this, ParserThread.UsbMode.MODE_TLV);
        if(ret != FRAME_SUCCESS){
            Log.e("UsbManager_TLV", "TLV OpenDevice: fail, ret=" + ret);
            return ret;
        }

        mOpenFlag = true;
        mCallBack = callBack;
        mCommMode = commMode;
        Log.d("UsbManager_TLV", "TLV OpenDevice: success");
        mbIsconnected = true;
        return 0;
    }

    protected int WriteDevice(byte[] data){
        // Each write is one frame: type 0x11, then the full array length, then the data.
        int ret = mUsbManager.writeDevice((byte)0x11, data.length, data, TIME_OUT);
        if(ret < 0){
            Log.e("UsbManager_TLV", "TLV exchangeData: fail, ret=" + ret);
            return ret;
        }

        Log.d("UsbManager_TLV", "TLV exchangeData: success");
        mCallBack.onSendOK();
        return 0;
    }

    public CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV;
    }
}
