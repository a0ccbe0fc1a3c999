/*
 * Manages an RP450c card reader as one shared instance and adds a pairing flow that uses the audio
 * jack to set up a Bluetooth link. requestPairing stores one listener and starts PairTask on a
 * background thread. The task asks the reader over audio for its Bluetooth MAC and name, opens
 * Bluetooth to that MAC and, when a passkey arrives, reads a pair code over audio for the app to
 * compare. The pairing thread then waits on passkeyCondition until confirmPairing opens it, and
 * sends the answer back over audio. Results reach the listener on the main thread, and clearing
 * the listener there lets a new request start.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class RP450cDeviceManager extends BaseEmvDeviceManager {
    private static final String TAG = RP450cDeviceManager.class.getSimpleName();
    private static DeviceManager instance;
    /**
     * Made fresh by startPairing for each attempt and opened by confirmPairing. Null means no
     * attempt is waiting for an answer, so confirmPairing then forces passkeyMatched to false.
     */
    private ConditionVariable passkeyCondition;
    /**
     * The user's answer. confirmPairing writes it on the caller's thread, and the pairing thread
     * reads it after its wait on passkeyCondition ends.
     */
    private boolean passkeyMatched;
    /**
     * Holds either listener type, so it is an Object tested with instanceof. It is non-null while
     * an attempt is in progress, which turns further requestPairing calls into no-ops.
     */
    private Object pairingListener;

    /**
     * Created lazily on the first call. The private constructor leaves this as the only way to get
     * an instance.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP450cDeviceManager();
        }
        return instance;
    }

    private RP450cDeviceManager() {
    }

    public DeviceType getType() {
        return DeviceType.RP450c;
    }

    public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    /**
     * Remote key injection is reported as unsupported only while commChannel, taken from the base
     * manager, is the audio jack.
     */
    protected boolean supportsRKI() {
        return commChannel != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    }

    /**
     * A second request while one is pending is ignored, and its listener is never called. The
     * field is cleared only when the posted success or failure callback runs.
     */
    public void requestPairing(AudioJackPairingListener listener) {
        if (pairingListener == null) {
            pairingListener = listener;
            startPairing();
        }
    }

    public void requestPairing(AudioJackPairingListenerWithDevice listener) {
        if (pairingListener == null) {
            pairingListener = listener;
            startPairing();
        }
    }

    /**
     * Without a context neither AudioChannel nor the Bluetooth manager can be obtained, so failure
     * is reported at once with no audio channel to answer on. The condition is created before the
     * task starts, so confirmPairing can already find it.
     */
    private void startPairing() {
        if (context != null) {
            passkeyCondition = new ConditionVariable();
            new PairTask().executeTask();
            return;
        }
        LogUtils.write(TAG, "notifyPairFailed::request pairing failied");
        notifyPairFailed(null);
    }

    public void confirmPairing(Boolean paired) {
        // Only an attempt that is waiting can take the answer. Otherwise the flag is forced false.
        // A null argument throws NullPointerException on unboxing.
        // Read once: the pairing thread may clear the field at any moment.
        ConditionVariable condition = passkeyCondition;
        if (condition != null) {
            passkeyMatched = paired.booleanValue();
            condition.open();
            return;
        }
        passkeyMatched = false;
    }

    /**
     * Posted to the main looper with a 100 ms delay, so the listener runs on the UI thread. The
     * with-device variant also gets a Device built from the name and MAC that requestBluetoothOn
     * read.
     */
    private void notifyPairSuccess(String deviceName, String macAddress) {
        LogUtils.write(TAG, "notifyPairSuccess");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    ((AudioJackPairingListenerWithDevice) pairingListener).onPairSucceeded(createDevice(deviceName, macAddress));
                } else if (pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairingListener).onPairSucceeded();
                }
                // Cleared after the callback so that the next requestPairing call is accepted.
                pairingListener = null;
            }
        }, 100);
    }

    /**
     * Clearing passkeyCondition first makes any later confirmPairing call a no-op that forces
     * false. With a channel, the pending exchange is cancelled, a reject frame is sent with a 5 s
     * timeout and the channel is closed. All of this happens on the calling thread before the
     * listener callback is posted.
     */
    private void notifyPairFailed(final AudioChannel audioChannel) {
        LogUtils.write(TAG, "notifyPairFailed");
        passkeyCondition = null;
        if (audioChannel != null) {
            // The same answer frame pairFromAudio sends, with the last byte 0, so the reader is
            // told the passkeys did not match.
            byte[] cmdBuf = new byte[]{35, 51, 0};
            int ret = audioChannel.cancelExchange();
            LogUtils.write(TAG, "notifyPairFailed::cancelExchange, ret: " + ret);
            ret = audioChannel.exchangeData(cmdBuf, 5000);
            LogUtils.write(TAG, "notifyPairFailed::exchangeData, ret: " + ret);
            audioChannel.close();
            LogUtils.write(TAG, "notifyPairFailed::close ");
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // The listener is cleared only inside a matching branch. The two branches cover
                // the two types that requestPairing accepts.
                if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    ((AudioJackPairingListenerWithDevice) pairingListener).onPairFailed();
                    pairingListener = null;
                } else if (pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairingListener).onPairFailed();
                    pairingListener = null;
                }
            }
        }, 100);
    }

    /**
     * The listener is not cleared here because the attempt continues while the pairing thread
     * waits for confirmPairing. pairCode is the text the reader sent, and passkey is the
     * zero-padded number from the Bluetooth layer; the user compares the two.
     */
    private void notifyPairConfirmation(final String pairCode, final String passkey, final String name, final String macAddress) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                LogUtils.write(TAG, "notifyPairConfirmation");
                if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    ((AudioJackPairingListenerWithDevice) pairingListener).onPairConfirmation(pairCode, passkey, createDevice(name, macAddress));
                } else if (pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairingListener).onPairConfirmation(pairCode, passkey);
                }
            }
        }, 100);
    }

    /**
     * Always tagged as Bluetooth, because the name and MAC address come from the Bluetooth details
     * the reader reported.
     */
    private Device createDevice(String name, String macAddress) {
        return new Device(DeviceType.RP450c, CommunicationType.Bluetooth, name, macAddress);
    }

    /**
     * Fixed capability answers: audio jack, NFC and USB are each reported as supported.
     */
    protected boolean supportsAudioJackInterface() {
        return true;
    }

    protected boolean supportsNFC() {
        return true;
    }

    protected boolean supportsUSBInterface() {
        return true;
    }

    /**
     * Blocking request-and-reply wrapper over the audio jack manager. The library callback appends
     * bytes to receivedData under lockObject and opens conditionObject, which exchangeData waits
     * on. status records whether the wait ended by an error or a timeout.
     */
    private class AudioChannel {
        private final CommunicationCallBack callback;
        private AudioJackManager communicationManager;
        private ConditionVariable conditionObject;
        private Lock lockObject;
        private final List<Byte> receivedData;
        /**
         * 0 means no failure, 1 is set by onError and 2 by onTimeout. It is reset by open and by
         * each exchangeData.
         */
        private int status;

        public AudioChannel() {
            communicationManager = null;
            conditionObject = null;
            status = 0;
            receivedData = new ArrayList();
            lockObject = null;
            // Built before communicationManager is obtained, because openDevice and exchangeData
            // hand this callback to the library.
            callback = new CommunicationCallBack() {
                private final String tag = "audioCommunicationCallback";

                public void onSendOK() {
                    LogUtils.write(tag, "onSendOK");
                }

                // The first chunk opens the condition. Later chunks keep appending to the same
                // buffer until it is read or cleared.
                public void onReceive(byte[] data) {
                    LogUtils.write(tag, "audioUtil::onReceive--rcv data len=" + data.length);
                    LogUtils.write(tag, "audioUtil::onReceive--rcv data=" + ByteConverter.toHexString(data));
                    lockObject.lock();
                    for (int i = 0; i < data.length; i++) {
                        receivedData.add(Byte.valueOf(data[i]));
                    }
                    lockObject.unlock();
                    conditionObject.open();
                }

                public void onError(int code, String message) {
                    LogUtils.write(tag, "onError--code=" + code + ", description:" + message);
                    // These error codes also close the device
                    if (17 == code ||
                            16 == code ||
                            15 == code ||
                            14 == code) {
                        startCloseDeviceTask(message);
                    }
                    // Set before the condition is opened, so exchangeData sees the error when it
                    // wakes and returns 1 instead of the exchange result.
                    status = 1;
                    conditionObject.open();
                }

                public void onProgress(byte[] progress) {
                    LogUtils.write(tag, "onProgress--data len=" + progress.length);
                    LogUtils.write(tag, "onProgress--data=" + ByteConverter.toHexString(progress));
                }

                public void onTimeout() {
                    LogUtils.write(tag, "onTimeout");
                    status = 2;
                    conditionObject.open();
                }
            };
            // Obtained with the outer manager's context. A null result makes open, exchangeData
            // and cancelExchange return -999 and makes close do nothing.
            communicationManager = (AudioJackManager) CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);
            conditionObject = new ConditionVariable();
            status = 0;
            lockObject = new ReentrantLock();
            receivedData.clear();
        }

        /**
         * Returns -999 when no manager was obtained. The buffer and status are reset even when the
         * device is already connected; in that case 0 is returned without reopening.
         */
        public int open() {
            if (communicationManager == null) {
                return -999;
            }
            status = 0;
            lockObject.lock();
            receivedData.clear();
            lockObject.unlock();
            if (communicationManager.isConnected()) {
                return 0;
            }
            int iRet = communicationManager.openDevice("", callback, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
            if (iRet == 0) {
                LogUtils.write(TAG, "AudioJackManagerUtil::audio open successful!");
            } else {
                LogUtils.write(TAG, "AudioJackManagerUtil::audio open failed,ret=" + iRet);
            }
            return iRet;
        }

        /**
         * Result order: a nonzero status wins (1 for error, 2 for timeout). Otherwise it returns
         * -1 if no callback opened the condition within timeOut ms. Otherwise it returns the value
         * the library's exchangeData gave. For example, silence with no callback gives -1, and an
         * onTimeout callback gives 2.
         */
        public int exchangeData(byte[] data, int timeOut) {
            if (communicationManager == null) {
                return -999;
            }
            int iRet = 0;
            List<Byte> ldata = new ArrayList();
            status = 0;
            int i = 0;
            while (i < data.length) {
                ldata.add(Byte.valueOf(data[i]));
                i++;
            }
            int exchangeResult = communicationManager.exchangeData(ldata, timeOut, callback);
            if (!conditionObject.block(timeOut)) {
                iRet = -1;
            } else {
                iRet = exchangeResult;
            }
            // Closed again so the next exchange blocks until its own callback arrives, instead of
            // passing straight through on an open left over from this one.
            conditionObject.close();
            return status != 0 ? status : iRet;
        }

        public int cancelExchange() {
            if (communicationManager == null) {
                return -999;
            }
            return communicationManager.cancelExchange();
        }

        public void close() {
            if (communicationManager != null) {
                communicationManager.closeResource();
                LogUtils.write(TAG, "AudioJackManagerUtil::audio close successful!");
            }
        }

        public int getReceivedLength() {
            lockObject.lock();
            int length = receivedData.size();
            lockObject.unlock();
            return length;
        }

        /**
         * Takes bytes from the front. If needLen exceeds what is buffered, everything is returned
         * and the buffer is emptied, so the array can be shorter than asked. With 5 bytes
         * buffered, needLen 3 returns the first 3 and leaves 2, and needLen 8 returns all 5.
         */
        public byte[] readReceivedData(int needLen) {
            lockObject.lock();
            byte[] resData = null;
            int i;
            if (needLen > receivedData.size()) {
                resData = new byte[receivedData.size()];
                i = 0;
                while (i < receivedData.size()) {
                    resData[i] = receivedData.get(i).byteValue();
                    i++;
                }
                receivedData.clear();
            } else {
                resData = new byte[needLen];
                i = 0;
                while (i < needLen) {
                    resData[i] = receivedData.remove(0).byteValue();
                    i++;
                }
            }
            lockObject.unlock();
            return resData;
        }

        public void clearReceivedData() {
            lockObject.lock();
            receivedData.clear();
            lockObject.unlock();
        }
    }

    /**
     * Runs the whole pairing off the main thread. It is also the passkey callback, so
     * pairFromAudio runs when the Bluetooth layer reports a passkey.
     */
    private class PairTask extends AsyncTask implements BluetoothManager.PasskeyCallBack {
        /**
         * Shared by pairFromAudio and notifyPairFailed. requestBluetoothOn opens its own separate
         * AudioChannel.
         */
        AudioChannel audioChannel;
        private String deviceName;
        private String macAddress;
        private String pairCode;
        private boolean paired;
        private String passkeyText;
        /**
         * Stays 0 unless onPasskey runs. setupBluetoothConnection reads 0 as a reader that is
         * already paired.
         */
        private int passkeyValue;
        private CommunicationManagerBase rp450Manager;

        private PairTask() {
            rp450Manager = null;
            passkeyValue = 0;
            pairCode = "";
            passkeyText = "";
            audioChannel = new AudioChannel();
        }

        protected Object doInBackground(Object[] params) {
            return runPairing((Void[]) params);
        }

        /**
         * Exceptions, such as the one thrown when there is no Bluetooth adapter, are swallowed so
         * that discovery calls cannot stop pairing.
         */
        private void startDiscovery() {
            try {
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            } catch (Exception e) {
            }
        }

        private void cancelDiscovery() {
            try {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            } catch (Exception e) {
            }
        }

        /**
         * Bluetooth pairing is tried only if the reader answered over audio with its MAC and name;
         * otherwise paired stays false and failure is reported. The outcome comes from
         * setupBluetoothConnection's code, where 0 or 1 means paired. Discovery is cancelled and
         * the Bluetooth link closed whenever pairing was tried.
         */
        protected Void runPairing(Void... params) {
            boolean isBTOn = requestBluetoothOn();
            LogUtils.write(TAG, "isBluetoothOn::" + isBTOn);
            if (isBTOn) {
                startDiscovery();
                int pairingResult = setupBluetoothConnection();
                LogUtils.write(TAG, "setupConnectionViaBluetooth::" + pairingResult);
                if (pairingResult == 0) {
                    LogUtils.write(TAG, "setupConnectionViaBluetooth::Pairing Success");
                    paired = true;
                } else if (1 == pairingResult) {
                    LogUtils.write(TAG, "setupConnectionViaBluetooth::Already Paired");
                    paired = true;
                } else {
                    LogUtils.write(TAG, "setupConnectionViaBluetooth::Pairing Failed");
                    paired = false;
                }
                cancelDiscovery();
                closeBluetoothDevice();
                if (rp450Manager != null) {
                    rp450Manager.closeDevice();
                }
            }

            // Runs before the result is reported, on both the success and failure paths, whenever
            // a headset is plugged in.
            if (RP450cDeviceManager.this.isHeadsetPluggedIn()) {
                RP450cDeviceManager.this.reopenAudioJack();
            }
            if (this.paired) {
                RP450cDeviceManager.this.notifyPairSuccess(deviceName, macAddress);
            } else {
                LogUtils.write(TAG, "notifyPairFailed::PairTask failed");
                RP450cDeviceManager.this.notifyPairFailed(audioChannel);
                // As the log states, with no headset plugged in but the manager ready, a close
                // task is started so the disconnection callback still fires.
                if (!RP450cDeviceManager.this.isHeadsetPluggedIn() && RP450cDeviceManager.this.isReady()) {
                    LogUtils.write(TAG, "call to startCloseDeviceTask to make ensure that onDisconnected is invoked when headset is not plugged in");
                    RP450cDeviceManager.this.startCloseDeviceTask(null);
                }
            }
            return null;
        }

        /**
         * Sends {35, 50} with a 10 s timeout and takes the whole reply as the pair code. It then
         * shows the code with the passkey and waits up to 30 s for confirmPairing. A failed open
         * reports failure. A failed exchange or an empty reply only closes the channel and
         * returns.
         */
        private void pairFromAudio(AudioChannel audioChannel) {
            LogUtils.write(TAG, "pairFromAudio() thread started");
            int ret = audioChannel.open();
            if (ret != 0) {
                LogUtils.write(TAG, "audio open failed,ret=" + ret);
                audioChannel.close();
                LogUtils.write(TAG, "notifyPairFailed::cannot open audio channel");
                RP450cDeviceManager.this.notifyPairFailed(audioChannel);
                return;
            }
            LogUtils.write(TAG, "pairFromAudio::audio open successful!");
            audioChannel.clearReceivedData();
            byte[] sendData = new byte[]{35, 50};
            ret = audioChannel.exchangeData(sendData, 10000);
            if (ret != 0) {
                LogUtils.write(TAG, "audio exchangeData failed,ret=" + ret);
                audioChannel.close();
                return;
            }
            LogUtils.write(TAG, "audio exchangeData successful!");
            int length = audioChannel.getReceivedLength();
            if (length == 0) {
                LogUtils.write(TAG, "no data receive");
                audioChannel.close();
                return;
            }
            byte[] rcvData = audioChannel.readReceivedData(length);
            LogUtils.write(TAG, "rcvData=" + ByteConverter.toHexString(rcvData) + " = " + ByteConverter.toAsciiString(rcvData));
            pairCode = new String(rcvData, 0, rcvData.length);
            // Pads the passkey with zeros to the width of the pair code: a 6-character code and
            // passkey 1234 give "001234". The code is never empty here, because an empty reply
            // returned above.
            passkeyText = String.format("%0" + pairCode.length() + "d", passkeyValue);
            RP450cDeviceManager.this.notifyPairConfirmation(pairCode, passkeyText, deviceName, macAddress);
            // A null condition skips the wait and uses passkeyMatched as it stands. A timeout
            // forces it to false.
            if (passkeyCondition == null || passkeyCondition.block(30000)) {
                if (passkeyMatched) {
                    LogUtils.write(TAG, "you select:passkey match");
                } else {
                    LogUtils.write(TAG, "you select:passkey not match");
                }
            } else {
                passkeyMatched = false;
                LogUtils.write(TAG, "passkeyConfirmCondition.block timeout");
            }
            // Closed so the condition is not left open for a later wait.
            if (passkeyCondition != null) {
                passkeyCondition.close();
            }
            audioChannel.clearReceivedData();
            // Last byte carries the user's answer: 1 = passkeys match
            sendData = new byte[]{35, 51, 0};
            // On a match, paired is set whether or not the reader replies, as long as the exchange
            // itself succeeds. The shared condition and answer are then cleared, so a late
            // confirmPairing call cannot affect the next attempt.
            if (passkeyMatched) {
                sendData[2] = 1;
                ret = audioChannel.exchangeData(sendData, 5000);
                if (ret == 0) {
                    LogUtils.write(TAG, "audio exchangeData successful!");
                    length = audioChannel.getReceivedLength();
                    if (length == 0) {
                        LogUtils.write(TAG, "no data receive");
                        LogUtils.write(TAG, "pairingSuccessful::no data receive");
                        paired = true;
                    } else {
                        rcvData = audioChannel.readReceivedData(length);
                        LogUtils.write(TAG, "rcvData=" + ByteConverter.toHexString(rcvData) + " = " + ByteConverter.toAsciiString(rcvData));
                        LogUtils.write(TAG, "audio help bt pair finish");
                        if (passkeyMatched) {
                            LogUtils.write(TAG, "pairingSuccessful::passkeyMatch");
                            paired = true;
                        }
                    }
                } else {
                    LogUtils.write(TAG, "audio exchangeData failed,ret=" + ret);
                    LogUtils.write(TAG, "notifyPairFailed::cannot exchange data over audio channel");
                    RP450cDeviceManager.this.notifyPairFailed(audioChannel);
                }
                RP450cDeviceManager.this.passkeyCondition = null;
                RP450cDeviceManager.this.passkeyMatched = false;
                LogUtils.write(TAG, "pairFromAudio() thread ended");
                return;
            }
            // notifyPairFailed sends the same frame with a 0 answer itself, so sendData is not
            // sent on this path.
            LogUtils.write(TAG, "notifyPairFailed::passkeys do not match");
            RP450cDeviceManager.this.notifyPairFailed(audioChannel);
        }

        /**
         * Called during openDevice in setupBluetoothConnection. The value is stored before the
         * audio confirmation so pairFromAudio can format it.
         */
        public void onPasskey(int passkey) {
            LogUtils.write(TAG, "passKey::" + passkey);
            passkeyValue = passkey;
            // Waits 3 s, then runs the whole audio confirmation on the thread that delivered the
            // passkey.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pairFromAudio(audioChannel);
        }

        /**
         * Opens its own audio channel, sends {35, 49} with a 10 s timeout and parses the reply
         * into macAddress and deviceName. It returns false when the open or the exchange fails,
         * when the reply is empty, or when a length byte overruns the reply.
         */
        private boolean requestBluetoothOn() {
            AudioChannel audioChannel = new AudioChannel();
            int ret = audioChannel.open();
            if (ret != 0) {
                LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--audio open failed,ret=" + ret);
                return false;
            }
            LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--audio open successful!");
            audioChannel.clearReceivedData();
            byte[] sendData = new byte[]{35, 49};
            ret = audioChannel.exchangeData(sendData, 10000);
            if (ret != 0) {
                LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--audio exchangeData failed,ret=" + ret);
                audioChannel.close();
                return false;
            }
            LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--audio exchangeData successful!");
            int length = audioChannel.getReceivedLength();
            if (length == 0) {
                LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--no data receive");
                audioChannel.close();
                return false;
            }
            byte[] rcvData = audioChannel.readReceivedData(length);
            LogUtils.write(TAG, "rcvData=" + ByteConverter.toHexString(rcvData) + " = " + ByteConverter.toAsciiString(rcvData));
            // Reply layout: macLen, mac bytes, nameLen, name bytes
            int macLen = rcvData[0] & 255;
            LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--macLen=" + macLen);
            if (macLen + 1 > rcvData.length) {
                LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--macLen+1>rcvData.length");
                audioChannel.close();
                return false;
            }
            byte[] macData = new byte[macLen];
            int pos = 1;
            for (int i = 0; i < macLen; i++) {
                macData[i] = rcvData[pos];
                pos++;
            }
            // Example: a reply [3, 'A', 'B', 'C', 2, 'X', 'Y'] of length 7 gives macLen 3 and MAC
            // "ABC". nameLen is read from index 4 as 2, and the check 3 > 7-3-1 fails, so the name
            // starts at index 5 and is "XY".
            int nameLen = rcvData[macLen + 1] & 255;
            LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--macLen=" + macLen);
            if (nameLen + 1 > (rcvData.length - macLen) - 1) {
                LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--nameLen+1>rcvData.length-macLen-1");
                audioChannel.close();
                return false;
            }
            // The name bytes begin just past the MAC and the name length byte, at index macLen +
            // 2.
            int namePos = rcvData[0] + 1 + 1;
            byte[] nameData = new byte[nameLen];
            for (int i = 0; i < nameData.length; i++) {
                nameData[i] = rcvData[namePos];
                namePos++;
            }
            // Both strings are decoded with the platform default charset.
            macAddress = new String(macData, 0, macData.length);
            deviceName = new String(nameData, 0, nameData.length);
            LogUtils.write(TAG, "turnConnectedDeviceBluetoothON ok");
            LogUtils.write(TAG, "btNameStr=" + deviceName + ",btMacStr=" + macAddress);
            audioChannel.close();
            return true;
        }

        /**
         * Registers this task for passkey callbacks, then opens Bluetooth to the MAC from
         * requestBluetoothOn. It returns 0 when the open succeeded and a passkey arrived, 1 when
         * it succeeded without one (already paired), and 2 when no manager was obtained or the
         * open failed.
         */
        private int setupBluetoothConnection() {
            BluetoothManager.setPasskeyCallback(this);
            rp450Manager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, context);
            if (rp450Manager != null) {
                long openTime = System.currentTimeMillis();
                if (rp450Manager.openDevice(macAddress) == 0) {
                    LogUtils.write(TAG, "openTime=" + (System.currentTimeMillis() - openTime));
                    if (passkeyValue == 0) {
                        LogUtils.write(TAG, "setupConnectionViaBluetooth::already paired");
                        paired = true;
                        return 1;
                    }
                    return 0;
                }
            }
            return 2;
        }

        /**
         * runPairing does not use the return value. 1 only means that no manager was obtained.
         */
        private int closeBluetoothDevice() {
            if (rp450Manager != null) {
                rp450Manager.closeResource();
                return 0;
            }
            return 1;
        }

        /**
         * From Honeycomb on, the thread pool executor runs this task alongside other AsyncTasks
         * instead of queuing it behind them on the serial default executor.
         */
        protected void executeTask() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                super.execute(new Void[0]);
            }
        }
    }
}
