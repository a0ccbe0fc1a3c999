/*
 * Singleton that exposes a USB HID reader through the CommunicationManagerBase interface. The
 * openDevice overloads funnel into one that asks UsbManagerAPI to open the device in HID mode,
 * with this object as the UsbCallback. Incoming frames and error codes then arrive at onReceive
 * and onError and are forwarded to the stored CommunicationCallBack. exchangeData copies the
 * caller's bytes into an array and writes them, reporting onSendOK on success. mOpenFlag and
 * mbIsconnected gate sending and are cleared by closeDevice.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.manager.UsbManagerAPI;
import com.landicorp.usb.parser.ParserThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UsbManager_HID extends CommunicationManagerBase implements UsbCallback
{
    private static String libVersion = "1.1.6.1008";
    /**
     * Holds only the HID singleton; UsbManager_TLV keeps its own separate instance field.
     */
    private static UsbManager_HID instance;
    /**
     * Static and written by every constructor, including the TLV subclass, so the last object
     * built sets the Context used to reach UsbManagerAPI.
     */
    protected static Context mContext;
    protected CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;
    protected CommunicationCallBack mCallBack = null;
    protected UsbManagerAPI mUsbManager = null;
    protected boolean mOpenFlag = false;
    protected boolean mbIsconnected = false;
    public static final int FRAME_SUCCESS = 0;
    public static final int FRAME_STX_ERROR = -1;
    public static final int FRAME_VERSION_ERROR = -2;
    public static final int FRAME_LENGTH_ERROR = -3;
    public static final int FRAME_LRC_ERROR = -4;
    public static final int FRAME_ETX_ERROR = -5;
    public static final int FRAME_DATA_LENGTH_ERROR = -6;
    public static final int FRAME_USB_UNPLUG_ERROR = -10;
    public static final int FRAME_LOST_PACKAGE = -11;
    public static final int MAX_SEND_LENGTH = 2048;
    public static final int TIME_OUT = 3000;

    public void setCallBack(CommunicationCallBack callBack) {
        mCallBack = callBack;
    }
    public static String getLibVersion(){
        return libVersion;
    }

    /**
     * Once created, the instance is returned and the new context is ignored; with no instance yet
     * and a null context, this returns null.
     */
    public static synchronized UsbManager_HID getInstance(Context context) {
      Log.d("UsbManager_HID", "UsbManager_HID version=" + libVersion);
      if (instance != null) {
         return instance;
      }else if (context != null) {
          instance = new UsbManager_HID(context);
          return instance;
      }
      return null;
    }

    /**
     * Returns null until the Context overload has created the instance.
     */
    public static synchronized UsbManager_HID getInstance() {
      if (instance != null) {
         return instance;
      }
      return null;
    }

    protected UsbManager_HID(Context context) {
        mContext = context;
    }

    /**
     * Codes without a branch below, such as FRAME_SUCCESS or FRAME_DATA_LENGTH_ERROR, produce no
     * callback.
     */
    public void onError(int code) {
        Log.d("UsbManager_HID", "onError! " + code);
      if (mCallBack == null) {
         Log.e("UsbManager_HID", "onError: fail, CallBack is null");
         return;
      }
      if(FRAME_STX_ERROR == code)
      {
          mCallBack.onError(code, "protocol stx error");
          Log.d("UsbManager_HID", "onError: code["+code+"] protocol stx error");
      }else if(FRAME_VERSION_ERROR == code)
      {
          mCallBack.onError(code, "protocol version error");
          Log.d("UsbManager_HID", "onError: code["+code+"] protocol version error");
      }else if(FRAME_LENGTH_ERROR == code)
      {
          mCallBack.onError(code, "protocol length error");
          Log.d("UsbManager_HID", "onError: code["+code+"] protocol length error");
      }else if(FRAME_LRC_ERROR == code)
      {
          mCallBack.onError(code, "protocol lrc error");
          Log.d("UsbManager_HID", "onError: code["+code+"] protocol lrc error");
      }else if(FRAME_ETX_ERROR == code)
      {
          mCallBack.onError(code, "protocol etx error");
          Log.d("UsbManager_HID", "onError: code["+code+"] protocol etx error");
      }else if(FRAME_USB_UNPLUG_ERROR == code)
      {
          // Closing before notifying clears the flags, so isConnected() returns false if the
          // callback checks it.
          closeDevice();
          mCallBack.onError(code, "usb device unpluged");
          Log.d("UsbManager_HID", "onError: code["+code+"] usb device unpluged");
      }else if(FRAME_LOST_PACKAGE == code)
      {
          mCallBack.onError(code, "package lost");
          Log.d("UsbManager_HID", "onError: code["+code+"] package lost");
      }
    }

    /**
     * The HID variant ignores type and len and forwards the whole data array.
     */
    public void onReceive(byte type, int len, byte[] data) {
        Log.d("UsbManager_HID", "HID onReceive: suceess! type:[" + type + "]len:[" + len + "]data:[" + data + "]");
      if (mCallBack == null) {
          Log.e("UsbManager_HID", "HID onReceive: fail, CallBack is null");
          return;
      }
      mCallBack.onReceive(data);
      Log.d("UsbManager_HID", "HID onReceive recvData=" + data);
    }

    /**
     * The context argument is not used; the stored mContext creates the USB API the first time
     * this is called.
     */
    public synchronized Map<String, String> startDiscovery(Context context) {
        Log.d("UsbManager_HID", "USB startDiscovery...");
        if (mUsbManager == null) {
            mUsbManager = UsbManagerAPI.getInstance(mContext);
        }
        return mUsbManager.StartDiscovery();
    }

    public ArrayList<DeviceInfo> getBondedDevices() {
        return null;
    }

    public int openDevice(String address){
        return openDevice(address, (CommParameter)null);
    }

    public int openDevice(String address, CommParameter commParameter)
    {
        // Overloads without a callback open with a null mCallBack, so a later
        // exchangeData(sendData, delay) passes null and returns -2 until a callback is supplied.
        return openDevice(address, commParameter, null, CommunicationMode.MODE_DUPLEX);
    }

    public synchronized int openDeviceWithSetpin(String address, String setpin, CommunicationCallBack callBack){
        return 0;
    }

    public int openDevice(String address, CommunicationCallBack callBack, CommunicationMode commMode)
    {
        return openDevice(address, null, callBack, commMode);
    }

    public synchronized int openDevice(String address, CommunicationCallBack callBack){
        return openDevice(address, null, callBack, CommunicationMode.MODE_DUPLEX);
    }

    public synchronized int openDeviceWithSetpin(String address, String setpin, CommunicationCallBack callBack, CommunicationMode commMode){
        return 0;
    }

    /**
     * address and commParameter are not used, because the device is chosen by UsbManagerAPI. A
     * second open returns 0 without replacing the callback, and a non-duplex mode returns -5.
     */
    public int openDevice(String address, CommParameter commParameter, CommunicationCallBack callBack, CommunicationMode commMode)
    {
        Log.d("UsbManager_HID", "OpenDevice");
        if (mOpenFlag) {
            Log.e("UsbManager_HID", "OpenDevice: already open");
            return 0;
        }

        if (commMode != CommunicationMode.MODE_DUPLEX) {
            Log.e("UsbManager_HID", "OpenDevice: fail, the communication mode is not duplex");
            return -5;
        }

        mUsbManager = UsbManagerAPI.getInstance(mContext);
        return openDevice(callBack, commMode);
    }

    public synchronized boolean calibrateCommParameter(String address, CalibrateParamCallback callback){
        return true;
    }

    public synchronized void stopCalibrate(){

    }

    /**
     * Overridden by UsbManager_TLV to select the parser mode. The flags and callback are set only
     * after the API reports FRAME_SUCCESS, so a failed open leaves the object closed.
     */
    protected int openDevice(CommunicationCallBack callBack, CommunicationMode commMode)
    {
        int ret = mUsbManager.openDevice(this, ParserThread.UsbMode.MODE_HID);
        if(ret != FRAME_SUCCESS){
            Log.e("UsbManager_HID", "HID OpenDevice: fail, ret=" + ret);
            return ret;
        }

        mOpenFlag = true;
        mCallBack = callBack;
        mCommMode = commMode;
        Log.d("UsbManager_HID", "HID OpenDevice: success");
        mbIsconnected = true;
        return 0;
    }

    /**
     * mCommMode starts as duplex and open accepts only duplex, so this returns 1 unless a subclass
     * changes the mode.
     */
    public int getCommunicationMode() {
      if (mCommMode == CommunicationMode.MODE_DUPLEX) {
         return 1;
      }
      Log.e("UsbManager_HID", "getCommunicationMode: the communication mode is not duplex");
      return 0;
    }

    public CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return CommunicationManagerBase.DeviceCommunicationChannel.USB_HID;
    }

    public void newDownload(String filename, DownloadCallback callback) {

    }

    public void downLoad(String filename, DownloadCallback callback){

    }

    public void breakOpenProcess(){

    }

    public void cancelDownload(){

    }

    /**
     * Negative results from the API are returned unchanged; any other result becomes 0 after
     * onSendOK.
     */
    protected int WriteDevice(byte[] data){
        int ret = mUsbManager.writeDevice_hid(data, TIME_OUT);
        if(ret < 0){
            Log.e("UsbManager_HID", "HID exchangeData: fail, ret=" + ret);
            return ret;
        }

        Log.d("UsbManager_HID", "HID exchangeData: success");
        mCallBack.onSendOK();
        return 0;
    }

    /**
     * The checks run in order: connected (-1), open (-1), then duplex mode with a non-null
     * callback (-2). delay is only logged.
     */
    public synchronized int exchangeData(List<Byte> sendData, long delay, CommunicationCallBack callBack) {
        Log.d("UsbManager_HID", "exchangeData data:" + sendData + ", timeout:" + delay);
        if(!mbIsconnected)
        {
            Log.e("UsbManager_HID", "usb device is not connected!");
            return -1;
        }
        if(!mOpenFlag) {
            Log.e("UsbManager_HID", "exchangeData: fail, is not open");
            return -1;
        }

        if (CommunicationMode.MODE_DUPLEX != mCommMode || callBack == null) {
            Log.e("UsbManager_HID", "exchangeData: fail, the communication mode is not duplex, or the CallBack parameter is null");
            return -2;
        }

        // The latest callback replaces the stored one, so later onReceive and onError calls go to
        // it; because it is non-null here, WriteDevice can call onSendOK.
        mCallBack = callBack;

        int len = sendData.size();
        byte[] buf = new byte[len];
        for(int i = 0; i < len; i++){
            // Each Byte is unboxed, so a null element throws NullPointerException.
            buf[i] = sendData.get(i);
        }

        return WriteDevice(buf);
    }

    public synchronized int exchangeData(List<Byte> sendData, long delay){
        return exchangeData(sendData, delay, mCallBack);
    }

    public synchronized int cancelExchange(){
        return 0;
    }

    /**
     * Does nothing unless open; it is also called from onError when the device is unplugged.
     */
    public synchronized void closeDevice()
    {
        if(mOpenFlag)
        {
            mUsbManager.closeDevice();
            mOpenFlag = false;
            Log.d("UsbManager_HID", "closeDevice: success");
            mbIsconnected = false;
        }

    }

    public synchronized  void closeResource(){

    }

    public synchronized boolean isConnected() {
        return mbIsconnected;
    }
}
