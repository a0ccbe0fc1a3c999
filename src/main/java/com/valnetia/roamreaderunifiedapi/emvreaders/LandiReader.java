package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.UsbManager_TLV;
import com.valnetia.roamreaderunifiedapi.BaseDeviceManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.CertificateFilesVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common base class for Landi devices.
 */
public abstract class LandiReader extends BaseDeviceManager implements ConfigurationManager, TransactionManager {

    private static final String TAG = LandiReader.class.getSimpleName();
    /**
     * AIDs that the RP350x flow treats as known: a known AID in a card's list is selected
     * automatically, and a known AID is never turned into a one-item list. findKnownAid compares
     * only the AID strings, so the null priority and label given here play no part.
     */
    private static final Set<ApplicationIdentifier> KNOWN_AIDS = new HashSet<ApplicationIdentifier>();

    static {
        KNOWN_AIDS.add(new ApplicationIdentifier("A0000001524010", null, null));
        KNOWN_AIDS.add(new ApplicationIdentifier("A0000000042203", null, null));
        KNOWN_AIDS.add(new ApplicationIdentifier("A0000000980840", null, null));
    }

    /**
     * Set by the three-argument initialize and cleared by release; while it is set, openCommDevice
     * passes its params to openDevice, otherwise it uses the overload without calibration.
     */
    protected CalibrationParameters calibrationParams;

    /**
     * Receives connect, disconnect and error events from OpenDeviceTask and CloseDeviceTask; when
     * it is null, postDeviceStatusOnUiThread does nothing.
     */
    protected DeviceStatusHandler currentDeviceStatusHandler;
    /**
     * Gate for every response and progress callback: postResponseOnUiThread and
     * postProgressOnUiThread return early while it is false, and the headset receiver opens the
     * device on plug-in only when it is true.
     */
    private boolean initialized;
    /**
     * KSN and encrypted track from the most recent card read. handleCardData copies it into later
     * replies that lack a KSN, sendCommand clears it when a transaction starts, and release drops
     * it.
     */
    private EncryptedTrackInfo lastCardData;

    // Cached ReadVersion and ReadCapabilities responses.
    private EnumMap<Parameter, Object> readVersionCache;
    /**
     * Both caches are filled by successful ReadVersion and ReadCapabilities replies and are then
     * served by readVersion and getDeviceCapabilities without talking to the reader. clearCaches
     * empties them on release and on every connect or disconnect event.
     */
    private EnumMap<Parameter, Object> capabilitiesCache;
    /**
     * Follows the last headset plug broadcast. CloseDeviceTask passes its error message to the
     * status handler only while it is true, and activating a Bluetooth device resets it.
     */
    private boolean headsetPlugged;
    /**
     * Used by raiseVolume, switchToTlvMode and the audio-jack re-initialize in CloseDeviceTask, so
     * it must be set before any of those run.
     */
    protected Context context;
    /**
     * The transport in use. openCommDevice and cancelWait do nothing while it is null, and
     * closeCommDevice and closeAudioJackResources set it back to null after closing.
     */
    protected CommunicationManagerBase mCommManager;
    /**
     * True only from the start of a transaction or swipe wait until the next success, error or
     * timeout callback; cancelWait calls cancelExchange only while it is set.
     */
    protected boolean canCallCancelWait;
    protected CommunicationManagerBase.DeviceCommunicationChannel commChannel = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    protected final LandiReader.ConnectionCallback connectionHandler = new LandiReader.ConnectionCallback();
    protected final LandiReader.HeadsetPlugReceiver mHeadsetPlugStateReceiver = new LandiReader.HeadsetPlugReceiver();
    /**
     * Timeout handed to every EmvCommandSender; setCommandTimeout documents it in seconds, and
     * waitForCardRemoval uses its own timeout instead of this one.
     */
    protected int mTimeout = 10;
    protected boolean isRegisteredForHeadsetPlugStateUpdates;
    /**
     * Starts as a failure so isReady is false until OpenDeviceTask records OPEN_DEVICE_SUCCESS;
     * CloseDeviceTask sets it back to OPEN_DEVICE_FAILED.
     */
    protected DeviceOpenStatus deviceStatus = DeviceOpenStatus.OPEN_DEVICE_FAILED;
    /**
     * Ordered parameter lists that parseDolFields walks byte by byte. The reply carries values in
     * this order with no tags, so each list must match what was configured on the reader for that
     * reply type.
     */
    protected List<Parameter> amountDOL;
    protected List<Parameter> responseDOL;
    protected List<Parameter> onlineDOL;
    protected List<Parameter> contactlessOnlineDOL;
    protected List<Parameter> contactlessResponseDOL;
    /**
     * Set when EnableRkiMode succeeds, cleared when it fails or times out, and handed to
     * TriggerRkiCommand by triggerRki.
     */
    protected boolean isRkiModeEnabled;
    /**
     * Chosen by activateDevice; its identifier is what openCommDevice opens.
     */
    private Device activeDevice;
    /**
     * At most one open task and one close task run at a time; startOpenDeviceTask and
     * startCloseDeviceTask replace a task only after it has finished.
     */
    private LandiReader.OpenDeviceTask openDeviceTask;
    private LandiReader.CloseDeviceTask closeDeviceTask;
    /**
     * Queues of AIDs still waiting to be sent. takeAidBatch removes each batch from the front, and
     * the success callback keeps sending until the queue is empty.
     */
    private List<ApplicationIdentifier> contactAids;
    private List<ApplicationIdentifier> contactlessAids;
    /**
     * Notified once by CloseDeviceTask when a close finishes, then forgotten.
     */
    private ReleaseHandler releaseHandler;
    /**
     * Set when the adapter issues an automatic EMVFinalApplicationSelection on RP350x. It hides
     * the CommandSent progress for that command and makes its result be reported as
     * EMVStartTransaction.
     */
    private boolean awaitingAidSelection;
    /**
     * Raw start-transaction reply kept on RP350x when a card's single AID is reported as a
     * one-item list. sendCommand replays it if the caller then selects selectedAid, and a
     * transaction stop clears it.
     */
    private byte[] pendingResponse = null;
    private String selectedAid;
    /**
     * System.nanoTime of the last reply, error or successful open; shouldSetupConnection measures
     * the idle time from it.
     */
    private long lastInteractionNanos = -1L;

    /**
     * Sends the Application Identifiers associated with chip capable cards to the device.
     *
     * @param aids            {@link java.util.Set} of {@link ApplicationIdentifier} representing the list of known Application
     *                        identifies.
     * @param responseHandler {@link DeviceResponseHandler} representing the callback which will be invoked upon the response
     *                        of the manual command with detailed info.
     */
    @Override
    public void submitAIDList(final Set<ApplicationIdentifier> aids, final DeviceResponseHandler responseHandler) {
        // The set is copied into a list so batches can be removed from it. A second call before
        // the earlier batches finish replaces whatever is still queued.
        contactAids = new ArrayList<ApplicationIdentifier>(aids);
        // Only the first batch is sent here. CommandResponseAdapter.onSuccess sends the rest one
        // by one, and the handler receives a single response after the last batch.
        sendAidBatch(Command.SubmitAIDsList, responseHandler);
    }

    /**
     * Sends the contactless Application Identifiers to the device.
     *
     * @param aids            {@link java.util.Set} of {@link ApplicationIdentifier} representing the list of known Application
     *                        identifies.
     * @param responseHandler {@link DeviceResponseHandler} representing the callback which will be invoked upon the response
     *                        of the manual command with detailed info.
     */
    @Override
    public void submitContactlessAIDList(final Set<ApplicationIdentifier> aids, final DeviceResponseHandler responseHandler) {
        // Contactless AIDs go out at most five per command, against twenty-five per command for
        // contact AIDs.
        contactlessAids = new ArrayList<ApplicationIdentifier>(aids);
        sendAidBatch(Command.SubmitContactlessAIDsList, responseHandler);
    }

    /**
     * Tells onSuccess whether another batch must follow. Commands other than the two AID
     * submissions have no queue and give false.
     */
    private boolean hasPendingAids(final Command command) {
        switch (command) {
            case SubmitContactlessAIDsList:
                return contactlessAids != null && contactlessAids.size() > 0;
            case SubmitAIDsList:
                return contactAids != null && contactAids.size() > 0;
            default:
                return false;
        }
    }

    /**
     * Removes up to 5 contactless or 25 contact AIDs from the front of the queue and returns them
     * in their original order. Example: 30 contact AIDs give a batch of 25 now and, after the
     * reader answers, a batch of the remaining 5. Any other command returns null.
     */
    private List<ApplicationIdentifier> takeAidBatch(final Command command) {
        List<ApplicationIdentifier> toSend = null;
        switch (command) {
            case SubmitContactlessAIDsList:
                if (contactlessAids.size() <= 5) {
                    toSend = new ArrayList<ApplicationIdentifier>(contactlessAids);
                    contactlessAids.clear();
                } else {
                    toSend = new ArrayList<ApplicationIdentifier>(5);
                    for (int i = 0; i < 5; i++) {
                        toSend.add(contactlessAids.remove(0));
                    }
                }
                break;
            case SubmitAIDsList:
                if (contactAids.size() <= 25) {
                    toSend = new ArrayList<ApplicationIdentifier>(contactAids);
                    contactAids.clear();
                } else {
                    toSend = new ArrayList<ApplicationIdentifier>(25);
                    for (int i = 0; i < 25; i++) {
                        toSend.add(contactAids.remove(0));
                    }
                }
                break;
            default:
                break;
        }
        return toSend;
    }

    /**
     * Builds the submit command for the next batch and sends it; the same handler is carried from
     * batch to batch. For any other command the command string stays null.
     */
    private void sendAidBatch(final Command command, final DeviceResponseHandler responseHandler) {
        String commandToSend = null;
        switch (command) {
            case SubmitContactlessAIDsList:
                commandToSend = getSubmitAidsCommand(CardType.ContactlessEMV, takeAidBatch(command));
                break;
            case SubmitAIDsList:
                commandToSend = getContactAidsCommand(takeAidBatch(command));
                break;
            default:
                break;
        }

        // The first argument is re-evaluated on every send and tells the sender whether more than
        // 170 seconds have passed since the last interaction with the reader.
        new EmvCommandSender(command, commandToSend, mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Submits public key on the device.
     *
     * @param publicKey       {@link PublicKey} representing a public key which needs to be submitted on the device.
     * @param responseHandler {@link DeviceResponseHandler} representing the callback which will be invoked upon the response
     *                        of the manual command with detailed info.
     */
    @Override
    public void submitPublicKey(final PublicKey publicKey, final DeviceResponseHandler responseHandler) {
        new EmvCommandSender(Command.SubmitPublicKey, getSubmitPublicKeyCommand(publicKey), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Stores the calibration parameters and initializes the reader interface.
     *
     * @param context               {@link android.content.Context} representing the android application context.
     * @param deviceStatushandler   {@link DeviceStatusHandler} representing the callback implementation which will get the
     *                              interface status events.
     * @param calibrationParameters {@link CalibrationParameters} representing the pre-calculated parameters for audio
     *                              communication interface.
     * @return the result of {@link #initialize(Context, DeviceStatusHandler)}.
     */
    @Override
    public boolean initialize(final Context context, final DeviceStatusHandler deviceStatushandler, final CalibrationParameters calibrationParameters) {
        // Stored before delegating so openCommDevice can pass the calibrated parameters; a null
        // value selects the open overload without them.
        this.calibrationParams = calibrationParameters;
        return initialize(context, deviceStatushandler);
    }

    /**
     * Marks the Landi device interface as initialized.
     *
     * @param context             {@link android.content.Context} representing the android application context.
     * @param deviceStatusHandler {@link DeviceStatusHandler} representing the callback implementation which will get the
     *                            interface status events.
     * @return always true.
     */
    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
        // Neither the context nor the handler is kept here; the only effect is to let responses
        // and progress reach handlers.
        initialized = true;
        return true;
    }

    /**
     * Resets the reader state and clears cached responses.
     *
     * @return always true.
     */
    @Override
    public boolean release() {
        // The channel goes back to the audio-jack default so the next activation starts from a
        // known state. The device itself is not closed by this method.
        commChannel = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
        calibrationParams = null;
        lastCardData = null;
        initialized = false;
        clearCaches();
        return true;
    }

    /**
     * Releases the reader and remembers the handler to notify when the device is closed.
     *
     * @param handler to notify when release is finished.
     */
    @Override
    public void release(ReleaseHandler handler) {
        // Kept until a CloseDeviceTask finishes. release does not start one itself, so the handler
        // is notified by a close started elsewhere, such as a connection error or a
        // CardReaderNotConnected reply.
        releaseHandler = handler;
        release();
    }

    /**
     * Forces the next readVersion and getDeviceCapabilities to query the reader again.
     */
    private void clearCaches() {
        capabilitiesCache = null;
        readVersionCache = null;
    }

    /**
     * Returns {@link com.landicorp.emv.comm.api.CommunicationManagerBase} object using which communications with a card reader can be carried out.
     *
     * @return {@link com.landicorp.emv.comm.api.CommunicationManagerBase}.
     */
    CommunicationManagerBase getCommManager() {
        return mCommManager;
    }

    private CommunicationManagerBase.DeviceCommunicationChannel getCommChannel() {
        return commChannel;
    }

    /**
     * Gets the reader current status.
     *
     * @return the reader current status.
     */
    @Override
    public DeviceStatus getStatus() {
        // Always STATE_IDLE, whatever the connection or transaction state.
        return DeviceStatus.STATE_IDLE;
    }

    /**
     * Pairing is not supported; the listener is notified accordingly.
     *
     * @param listener the listener.
     */
    @Override
    public void requestPairing(AudioJackPairingListener listener) {
        listener.onPairNotSupported();
    }

    /**
     * Pairing is not supported; the listener is notified accordingly.
     *
     * @param listener the listener with the list of pre-scanned devices.
     */
    @Override
    public void requestPairing(AudioJackPairingListenerWithDevice listener) {
        listener.onPairNotSupported();
    }

    /**
     * Does nothing for Landi readers.
     */
    @Override
    public void cancelSearch() {
    }

    /**
     * Does nothing for Landi readers.
     *
     * @param paired the pair.
     */
    @Override
    public void confirmPairing(Boolean paired) {
    }

    /**
     * Opens the device through the current communication manager.
     *
     * @return the open device result code, or -1 if there is no communication manager.
     */
    int openCommDevice() {
        if (mCommManager != null) {
            if (calibrationParams != null) {
                // Always duplex mode. connectionHandler receives transport errors and incoming
                // data for the whole session opened here.
                return mCommManager.openDevice(getActivatedDeviceIdentifier(), calibrationParams.getParams(), connectionHandler, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
            } else {
                return mCommManager.openDevice(getActivatedDeviceIdentifier(), connectionHandler, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
            }
        }
        return -1;
    }

    /**
     * Casts to AudioJackManager, so it is meant only for the audio-jack channel. Any failure,
     * including a failed cast, is logged, and the manager reference is cleared either way.
     */
    private void closeAudioJackResources() {
        if (mCommManager != null) {
            try {
                ((AudioJackManager) mCommManager).closeAudioResource();
            } catch (Exception e) {
                LogUtils.write(TAG, e);
            }
            mCommManager = null;
        }
    }

    /**
     * The manager is cleared after closing, so later sends and cancels see no device. On the audio
     * jack it is kept for closeAudioJackResources, which closes the audio resources and then clears it.
     */
    private void closeCommDevice() {
        LogUtils.write(TAG, "closeDevice");
        if (mCommManager != null) {
            mCommManager.closeDevice();
            if (getCommChannel() != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
                mCommManager = null;
        }
    }

    /**
     * Creates a task only when none exists or the last one finished, and executes it only while it
     * is still PENDING. If a task is already running, the callback passed now is dropped and the
     * running task reports to its own callback.
     */
    protected void startOpenDeviceTask(final LandiReader.OpenDeviceCallback callback) {
        if (openDeviceTask == null || openDeviceTask.getStatus() == AsyncTask.Status.FINISHED) {
            openDeviceTask = new LandiReader.OpenDeviceTask(callback);
        }

        if (openDeviceTask.getStatus() == AsyncTask.Status.PENDING) {
            LogUtils.write(TAG, "OpenDeviceTask started");
            openDeviceTask.executeOnThreadPool();
        } else {
            LogUtils.write(TAG, "OpenDeviceTask is already running");
        }
    }

    /**
     * While one close runs, a second request is ignored along with its error message.
     */
    protected void startCloseDeviceTask(final String errorMessage) {
        if (closeDeviceTask == null || closeDeviceTask.getStatus() == AsyncTask.Status.FINISHED) {
            closeDeviceTask = new LandiReader.CloseDeviceTask(errorMessage);
        }

        if (closeDeviceTask.getStatus() == AsyncTask.Status.PENDING) {
            LogUtils.write(TAG, "CloseDeviceTask started");
            closeDeviceTask.executeOnThreadPool();
        } else {
            LogUtils.write(TAG, "CloseDeviceTask is already running");
        }
    }

    /**
     * Returns a flag showing if reader has reached ready state.
     *
     * @return a flag true if reader has reached ready state and ready to communicate further with the reader.
     */
    @Override
    public boolean isReady() {
        return deviceStatus == DeviceOpenStatus.OPEN_DEVICE_SUCCESS;
    }

    /**
     * Activates the selected device for further communication.
     *
     * @param device myDevice Device from DeviceManager.
     */
    @Override
    public Boolean activateDevice(final Device device) {

        LogUtils.write(TAG, "activateReader::" + device);

        // Only the connection type matters here; the device's identifier is read later by
        // getActivatedDeviceIdentifier when the device is opened.
        activeDevice = device;

        switch (activeDevice.getConnectionType()) {
            case AudioJack:
                commChannel = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
                break;

            case Bluetooth:
                // Switching to Bluetooth forgets an earlier headset plug, so a later close does
                // not pass on an error message that CloseDeviceTask reserves for a plugged
                // headset.
                if (headsetPlugged) {
                    headsetPlugged = false;
                }
                commChannel = CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH;
                break;

            case Usb:
                // USB maps to HID for RP450c and TLV for RP750x; any other type keeps the previous
                // channel. An RP450c opened over HID is later reopened over TLV by OpenDeviceTask.
                if (this.getType() == DeviceType.RP450c) {
                    commChannel = CommunicationManagerBase.DeviceCommunicationChannel.USB_HID;
                } else if (this.getType() == DeviceType.RP750x) {
                    commChannel = CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV;
                }
                break;

            default:
                break;
        }

        // Always true, even for connection types the switch does not handle.
        return true;
    }

    /**
     * Returns an empty device list.
     *
     * @return an empty {@link List} of {@link Device}.
     */
    @Override
    public List<Device> getAvailableDevices() {
        return new ArrayList<Device>();
    }

    /**
     * Sends the read command to the device to generate beep.
     *
     * @param responseHandler Device response handler with all the data found in the response.
     */
    @Override
    public void generateBeep(final DeviceResponseHandler responseHandler) {
        new EmvCommandSender(Command.GenerateBeep, getGenerateBeepCommand(), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Sends the manual command for clear AIDs list which erases current AIDs from device mCommManager.
     *
     * @param responseHandler Device response handler with all the data found in the response.
     */
    @Override
    public void clearAIDSList(final DeviceResponseHandler responseHandler) {
        new EmvCommandSender(Command.ClearAIDsList, getClearAidsCommand(), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Sends the manual command for clear Public Keys list which erases current Public Keys from device's mCommManager.
     *
     * @param responseHandler Device response handler with all the data found in the response.
     */
    @Override
    public void clearPublicKeys(final DeviceResponseHandler responseHandler) {
        new EmvCommandSender(Command.ClearPublicKeys, getClearPublicKeysCommand(), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Sends a command to reset the device.
     *
     * @param responseHandler Device response handler with all the data found in the response.
     */
    @Override
    public void resetDevice(final DeviceResponseHandler responseHandler) {
        new EmvCommandSender(Command.ResetDevice, getResetDeviceCommand(), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Sends a command to retrieve the Key Serial Number(KSN).
     *
     * @param responseHandler Device response handler with all the data found in the response.
     */
    @Override
    public void retrieveKSN(final DeviceResponseHandler responseHandler) {
        new EmvCommandSender(Command.RetrieveKSN, getRetrieveKsnCommand(), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Revokes manually public key from device.
     *
     * @param publicKey       Public Key to be revoked.
     * @param responseHandler Device response handler with all the data found in the response.
     */
    @Override
    public void revokePublicKey(final PublicKey publicKey, final DeviceResponseHandler responseHandler) {
        new EmvCommandSender(Command.RevokePublicKey, getRevokePublicKeyCommand(publicKey), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Configures the list of parameters returned in the contact card Amount DOL data.
     *
     * @param amountDOLList   {@link List} of {@link Parameter} representing the list of parameter to include for contact card Amount DOL data.
     * @param responseHandler {@link DeviceResponseHandler} representing the callback invoked with the response.
     */
    @Override
    public void setAmountDOL(final List<Parameter> amountDOLList, final DeviceResponseHandler responseHandler) {
        // setExpectedAmountDOL removes KSN and EncryptedTrack from the caller's list in place
        // before the command is built from that same list, so neither is ever configured in the
        // amount DOL.
        setExpectedAmountDOL(amountDOLList);
        String commandData = getConfigureDOLListCommand(Command.ConfigureAmountDOLData, amountDOLList);
        new EmvCommandSender(Command.ConfigureAmountDOLData, commandData, mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Sets the timeout value for commands sent to the reader.
     *
     * @param timeoutSeconds int timeout value in seconds.
     */
    @Override
    public void setCommandTimeout(final Integer timeoutSeconds) {
        // No range check; the value goes unchanged to every later EmvCommandSender.
        mTimeout = timeoutSeconds;
    }

    /**
     * Configures the list of parameters returned in the contact card Online DOL data.
     *
     * @param onlineDOLList   {@link List} of {@link Parameter} representing the list of parameter to include for contact card Online DOL data.
     * @param responseHandler {@link DeviceResponseHandler} representing the callback invoked with the response.
     */
    @Override
    public void setOnlineDOL(final List<Parameter> onlineDOLList, final DeviceResponseHandler responseHandler) {
        // The setter edits the caller's list in place, so on RP350x the KSN and EncryptedTrack it
        // appends are also part of the command built next from the same list.
        setExpectedOnlineDOL(onlineDOLList);
        new EmvCommandSender(Command.ConfigureOnlineDOLData, getConfigureDOLListCommand(Command.ConfigureOnlineDOLData, onlineDOLList), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Configures the list of parameters returned in the contact card Response DOL data.
     *
     * @param responseDOLList {@link List} of {@link Parameter} representing the list of parameter to include for contact card Response DOL data.
     * @param responseHandler {@link DeviceResponseHandler} representing the callback invoked with the response.
     */
    @Override
    public void setResponseDOL(final List<Parameter> responseDOLList, final DeviceResponseHandler responseHandler) {
        // As with the online DOL, the list edited by the setter is the one encoded into the
        // command, including the two parameters appended on RP350x.
        setExpectedResponseDOL(responseDOLList);
        new EmvCommandSender(Command.ConfigureResponseDOLData, getConfigureDOLListCommand(Command.ConfigureResponseDOLData, responseDOLList), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Sends the default user interface options to the device.
     *
     * @param responseHandler {@link DeviceResponseHandler} representing the callback invoked with the response.
     */
    @Override
    public void setUserInterfaceOptions(final DeviceResponseHandler responseHandler) {
        // Sends a fixed, prebuilt option block; the other setUserInterfaceOptions overload builds
        // the same FF810600 header with values supplied by the caller.
        new EmvCommandSender(Command.ConfigureUserInterfaceOptions, "FF81060000063A980000000100", mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Sets the device idle timeout in seconds.
     *
     * @param idleTime        the idle time.
     * @param responseHandler the response handler.
     */
    @Override
    public void setEnergySaverModeTime(Integer idleTime, final DeviceResponseHandler responseHandler) {
        // The value must fit in one byte because getEnergySaverModeCommand formats it with %02X.
        // Out-of-range input is answered locally with InvalidParameters and nothing is sent.
        // Example: 30 seconds is written as 1E.
        if (idleTime < 0 || idleTime > 255) {
            EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);
            outcome.put(Parameter.Command, Command.EnergySaverModeTime);
            outcome.put(Parameter.ResponseCode, ResponseCode.Error);
            outcome.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, outcome);
        } else {
            new EmvCommandSender(Command.EnergySaverModeTime, getEnergySaverModeCommand(idleTime), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
        }
    }

    /**
     * Sets the device shutdown timeout in seconds.
     *
     * @param shutDownTime    the shutdown time.
     * @param responseHandler the response handler.
     */
    @Override
    public void setShutDownModeTime(Integer shutDownTime, final DeviceResponseHandler responseHandler) {
        // Same one-byte limit as the energy saver time, since getShutDownModeCommand also formats
        // the value with %02X.
        if (shutDownTime < 0 || shutDownTime > 255) {
            EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);
            outcome.put(Parameter.Command, Command.ShutDownModeTime);
            outcome.put(Parameter.ResponseCode, ResponseCode.Error);
            outcome.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, outcome);
        } else {
            new EmvCommandSender(Command.ShutDownModeTime, getShutDownModeCommand(shutDownTime), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
        }
    }

    /**
     * Layout: header, a selector byte of 02 for contactless or 00 otherwise, the body length in
     * bytes as two bytes, the body, then a trailing 00. The body starts with the AID count.
     * Example: one AID whose formatted string is 20 hex characters gives a 22-character body, so
     * the length field is 000B.
     */
    private String getSubmitAidsCommand(final CardType cardType, final List<ApplicationIdentifier> aids) {
        StringBuilder builder = new StringBuilder();
        StringBuilder body = new StringBuilder();
        builder.append("FF8100");

        if (cardType == CardType.ContactlessEMV) {
            builder.append("02");
        } else {
            builder.append("00");
        }

        body.append(String.format("%02X", aids.size()));

        for (ApplicationIdentifier aid : aids) {
            body.append(aid.getFormattedString());
        }
        // body.length() counts hex characters, so halving it gives bytes; %04X allows a body of up
        // to 65535 bytes.
        builder.append(String.format("%04X", body.length() / 2));
        builder.append(body);
        builder.append("00");
        return builder.toString();
    }

    private String getContactAidsCommand(final List<ApplicationIdentifier> aids) {
        return getSubmitAidsCommand(CardType.ContactEMV, aids);
    }

    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler) {
        this.currentDeviceStatusHandler = deviceStatusHandler;
    }

    @Override
    public void setExpectedAmountDOL(List<Parameter> amountDOL) {
        // The list is kept by reference and edited in place, so the caller's list also loses KSN
        // and EncryptedTrack, and parseDolFields never expects them in an amount DOL reply.
        this.amountDOL = amountDOL;

        this.amountDOL.remove(Parameter.KSN);
        this.amountDOL.remove(Parameter.EncryptedTrack);
    }

    @Override
    public void setExpectedOnlineDOL(List<Parameter> onlineDOL) {
        // Edits the caller's list in place, the same as the amount DOL setter.
        this.onlineDOL = onlineDOL;

        this.onlineDOL.remove(Parameter.KSN);
        this.onlineDOL.remove(Parameter.EncryptedTrack);

        // Removing first and appending at the end keeps the two parameters last and avoids
        // duplicates when the same list is set twice. On RP350x they are parsed after every other
        // value, and parseDolFields tolerates a failure on them through hasRequiredDolParams.
        if (DeviceType.RP350x == this.getType()) {
            this.onlineDOL.add(Parameter.KSN);
            this.onlineDOL.add(Parameter.EncryptedTrack);
        }
    }

    @Override
    public void setExpectedResponseDOL(List<Parameter> responseDOL) {
        // Same in-place rule as the online DOL: removed from the caller's list, then appended last
        // on RP350x only.
        this.responseDOL = responseDOL;

        this.responseDOL.remove(Parameter.KSN);
        this.responseDOL.remove(Parameter.EncryptedTrack);

        if (DeviceType.RP350x == this.getType()) {
            this.responseDOL.add(Parameter.KSN);
            this.responseDOL.add(Parameter.EncryptedTrack);
        }
    }

    /**
     * Assigns the list of parameters expected in the Contactless Online DOL data.
     *
     * @param contactlessOnlineDOL {@link List} of {@link Parameter} representing
     *                             the list of parameter to include for contactless card Online DOL data.
     */
    @Override
    public void setExpectedContactlessOnlineDOL(List<Parameter> contactlessOnlineDOL) {
        // Contactless DOLs never include KSN or EncryptedTrack in the expected list, for any
        // device type.
        this.contactlessOnlineDOL = contactlessOnlineDOL;

        this.contactlessOnlineDOL.remove(Parameter.KSN);
        this.contactlessOnlineDOL.remove(Parameter.EncryptedTrack);
    }

    /**
     * Assigns the list of parameters expected in the Contactless Response DOL data.
     *
     * @param contactlessResponseDOL {@link List} of {@link Parameter} representing
     *                               the list of parameter to include for contactless card Response DOL data.
     */
    @Override
    public void setExpectedContactlessResponseDOL(List<Parameter> contactlessResponseDOL) {
        this.contactlessResponseDOL = contactlessResponseDOL;

        this.contactlessResponseDOL.remove(Parameter.KSN);
        this.contactlessResponseDOL.remove(Parameter.EncryptedTrack);
    }

    /**
     * Allows to send raw command to the card reader.
     *
     * @param command         {@link String} representing the RAW command in HEX chars that you want to send to reader.
     * @param responseHandler {@link DeviceResponseHandler} representing the callback which will be invoked upon the response
     *                        of the manual command with detailed info or having proper error.
     */
    @Override
    public void sendRawcommand(final String command, final DeviceResponseHandler responseHandler) {
        // The string is sent as given, with no validation; the reply comes back as hex under
        // RawResponse.
        new EmvCommandSender(Command.RawCommand, command, mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Reads the device capabilities, answering from the cache when available.
     *
     * @param responseHandler Device response handler with all the data found in the response.
     */
    @Override
    public void getDeviceCapabilities(final DeviceResponseHandler responseHandler) {
        // A cached answer is built without contacting the reader, and its ResponseCode is always
        // Success.
        if (capabilitiesCache != null) {
            EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);
            outcome.put(Parameter.Command, Command.ReadCapabilities);
            outcome.put(Parameter.ResponseCode, ResponseCode.Success);
            outcome.putAll(capabilitiesCache);
            postResponseOnUiThread(responseHandler, outcome);
        } else {
            new EmvCommandSender(Command.ReadCapabilities, getReadCapabilitiesCommand(), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
        }
    }

    /**
     * Reads the firmware version from reader, answering from the cache when available.
     *
     * @param responseHandler Device response handler with all the data found in the response.
     */
    @Override
    public void readVersion(final DeviceResponseHandler responseHandler) {
        if (readVersionCache != null) {
            EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);
            outcome.put(Parameter.Command, Command.ReadVersion);
            outcome.put(Parameter.ResponseCode, ResponseCode.Success);
            outcome.putAll(readVersionCache);
            postResponseOnUiThread(responseHandler, outcome);
        } else {
            new EmvCommandSender(Command.ReadVersion, getReadVersionCommand(), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
        }
    }

    /**
     * Reads the key mapping information from device.
     *
     * @param responseHandler Device response handler with all the data found in the response.
     */
    @Override
    public void readKeyMappingInfo(final DeviceResponseHandler responseHandler) {
        // Checked before any I/O: a subclass without remote key injection gets a not-supported
        // response and nothing is sent.
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.ReadKeyMappingInfo, responseHandler);
            return;
        }

        new EmvCommandSender(Command.ReadKeyMappingInfo, getReadKeyMappingInfoCommand(), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Reads certificate files version from device.
     *
     * @param responseHandler Device response handler with all the data found in the response.
     */
    @Override
    public void readCertificateFilesVersion(final DeviceResponseHandler responseHandler) {
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.ReadCertificateFilesVersion, responseHandler);
            return;
        }

        new EmvCommandSender(Command.ReadCertificateFilesVersion, getReadCertificateFilesVersionCommand(), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Loads session key to device.
     *
     * @param sessionKeyType  {@link Integer} representing the session key type, 0 or 1.
     * @param sessionKeyIndex {@link String} representing the session key index
     * @param encryptedKey    {@link String} representing the session key.
     * @param pin             {@link String} representing the pin key.
     * @param mac             {@link String} representing the mac key, required for type 1.
     * @param ipek            {@link String} representing the initial pin key encrypted
     * @param responseHandler {@link DeviceResponseHandler} representing the callback which will be invoked upon the response
     *                        of the manual command with detailed info or having proper error.
     */
    @Override
    public void loadSessionKey(final Integer sessionKeyType, final String sessionKeyIndex, final String encryptedKey, final String pin, final String mac, final String ipek, final DeviceResponseHandler responseHandler) {

        // Rejected locally unless the index, key and pin are non-empty, the type is 0 or 1, and
        // type 1 also has a MAC. ipek may be empty because getLoadSessionKeyCommand fills it with
        // zeros.
        if (TextUtils.isEmpty(sessionKeyIndex)
                || !((1 >= sessionKeyType) && (sessionKeyType >= 0))
                || TextUtils.isEmpty(encryptedKey)
                || TextUtils.isEmpty(pin)
                || ((1 == sessionKeyType) && TextUtils.isEmpty(mac))
                ) {
            EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);
            outcome.put(Parameter.Command, Command.LoadSessionKey);
            outcome.put(Parameter.ResponseCode, ResponseCode.Error);
            outcome.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, outcome);
            return;
        }

        new EmvCommandSender(Command.LoadSessionKey, getLoadSessionKeyCommand(sessionKeyType, sessionKeyIndex, encryptedKey, pin, mac, ipek), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    @Override
    public void sendCommand(final Map<Parameter, Object> params, final DeviceResponseHandler handler) {
        LogUtils.write(TAG, "sendCommand");

        // Mandatory parameters are checked against CommandParameterTable before anything is sent;
        // the error names the missing Parameter in ErrorDetails.
        Parameter missing = CommandParameterTable.findMissingParameter(params);
        Command command = (Command) params.get(Parameter.Command);
        EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);

        if (missing != null) {
            outcome.put(Parameter.Command, command);
            outcome.put(Parameter.ResponseCode, ResponseCode.Error);
            outcome.put(Parameter.ErrorCode, ErrorCode.MISSING_MANDATORY_PARAMETERS);
            outcome.put(Parameter.ErrorDetails, "Missing mandatory paramerter " + missing.toString());
            postResponseOnUiThread(handler, outcome);
            return;
        }

        switch (command) {
            case EMVStartTransaction:
                // A new transaction forgets the previous card's KSN and track, so handleCardData
                // cannot attach them to this card, and cancelWait is enabled until the reply
                // arrives.
                canCallCancelWait = true;
                lastCardData = null;
                new EmvCommandSender(command, getTransactionCommand(params), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(handler));
                break;
            case EMVTransactionData:
                new EmvCommandSender(command, getTransactionCommand(params), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(handler));
                break;
            case EMVCompleteTransaction:
                new EmvCommandSender(command, getTransactionCommand(params), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(handler));
                break;
            case EMVTransactionStop:
                // Dropping the kept RP350x reply ends any pending replay, so a later selection is
                // sent to the reader instead.
                if (this.getType() == DeviceType.RP350x && pendingResponse != null) {
                    pendingResponse = null;
                    selectedAid = null;
                }

                new EmvCommandSender(command, getTransactionStopCommand(params), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(handler));
                break;
            case EMVFinalApplicationSelection:
                // Replay happens only on RP350x, with a kept reply and the same AID that was
                // reported in the one-item list. The caller then gets the kept data as if the
                // reader had answered, through the usual sent, progress and success callbacks in
                // that order.
                if (this.getType() == DeviceType.RP350x && pendingResponse != null && params.containsKey(Parameter.ApplicationIdentifier) && params.get(Parameter.ApplicationIdentifier).toString().equals(selectedAid)) {
                    // Replay the response kept from the start transaction for the selected AID.
                    CommandResponseAdapter adapter = new CommandResponseAdapter(handler);
                    adapter.onCommandSent(command, null);
                    adapter.onProgress(Command.EMVFinalApplicationSelection, ProgressMessage.ApplicationSelectionCompleted, "C002");
                    adapter.onSuccess(Command.EMVFinalApplicationSelection, pendingResponse);
                    // Cleared after one use, so a second selection goes to the reader.
                    pendingResponse = null;
                    selectedAid = null;
                } else {
                    new EmvCommandSender(command, getSelectApplicationCommand(params), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(handler));
                }

                break;
            // Other commands are ignored and the handler gets no response.
            default:
                break;
        }
    }

    /**
     * Cancels waiting for card swipe.
     */
    @Override
    public void stopWaitingForMagneticCardSwipe() {
        cancelWait();
    }

    /**
     * Cancels the last command sent to reader.
     */
    @Override
    public void cancelLastCommand() {
        cancelWait();
    }

    /**
     * Does nothing unless a transaction or swipe wait is in progress and a communication manager
     * exists.
     */
    private void cancelWait() {
        LogUtils.write(TAG, "cancelWait");
        if (canCallCancelWait && mCommManager != null) {
            mCommManager.cancelExchange();
        }
    }

    /**
     * Sends manual command to start magnetic stripe transaction.
     *
     * @param responseHandler Device response handler with all the data found in the response.
     */
    @Override
    public void waitForMagneticCardSwipe(final DeviceResponseHandler responseHandler) {
        LogUtils.write(TAG, "startMagStripeTransaction");
        // Enables cancelWait for the swipe, which stopWaitingForMagneticCardSwipe relies on.
        canCallCancelWait = true;
        new EmvCommandSender(Command.WaitForMagneticCardSwipe, getReadMagStripeCommand(), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Waits for card removal from reader.
     *
     * @param timeout         to wait before throwing error.
     * @param responseHandler a response handler.
     */
    @Override
    public void waitForCardRemoval(final Integer timeout, final DeviceResponseHandler responseHandler) {
        // The reader takes milliseconds in two bytes, so the timeout may be at most 65 seconds: 65
        // gives 65000, while 66 gives 66000, which exceeds 65535 and is rejected. A null timeout
        // is rejected too.
        if (timeout == null || timeout.intValue() * 1000 > 65535) {
            EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);
            outcome.put(Parameter.Command, Command.WaitForCardRemoval);
            outcome.put(Parameter.ResponseCode, ResponseCode.Error);
            outcome.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, outcome);
        } else {
            // The sender uses the requested timeout rather than mTimeout. A timeout of 0 becomes
            // 65535 ms in getWaitForCardRemovalCommand.
            new EmvCommandSender(Command.WaitForCardRemoval, getWaitForCardRemovalCommand(timeout.intValue() * 1000), timeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
        }
    }

    /**
     * Enables remote key injection mode
     *
     * @param responseHandler a response handler.
     */
    @Override
    public void enableRkiMode(final DeviceResponseHandler responseHandler) {
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.EnableRkiMode, responseHandler);
            return;
        }

        new EmvCommandSender(Command.EnableRkiMode, getEnableRkiModeCommand(), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Triggers key injection procedure.
     *
     * @param hostUri         uri to where reader can send requests for key loading.
     * @param responseHandler a response handler.
     */
    @Override
    public void triggerRki(final String hostUri, final DeviceResponseHandler responseHandler) {
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.TriggerRki, responseHandler);
            return;
        }

        // Runs the key injection exchange through TriggerRkiCommand, which receives the current
        // RKI mode flag and the host URI.
        new TriggerRkiCommand()
                .execute(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler), isRkiModeEnabled, hostUri);
    }

    /**
     * Follow-up read that supplies KSN and encrypted track. The new adapter carries the original
     * command and the card data parsed so far, and merges them with the status reply before
     * answering the handler.
     */
    private void sendEncryptedDataStatus(final Command command, final EnumMap<Parameter, Object> cardData, final DeviceResponseHandler responseHandler) {
        new EmvCommandSender(Command.EncryptedDataStatus, getEncryptedDataStatusCommand(), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(command, cardData, responseHandler));
    }

    private boolean hasKsn(final EnumMap<Parameter, Object> data) {
        return data.containsKey(Parameter.KSN);
    }

    /**
     * Keeps only KSN and EncryptedTrack, both as strings; either may be null.
     */
    private EncryptedTrackInfo buildCardData(final EnumMap<Parameter, Object> fromMap) {
        return new EncryptedTrackInfo((String) fromMap.get(Parameter.KSN), (String) fromMap.get(Parameter.EncryptedTrack));
    }

    /**
     * Every connect or disconnect clears the version and capabilities caches, so the next reads
     * ask the reader again. onError follows the connection event, and only when a message is
     * present.
     */
    protected void postDeviceStatusOnStatusHandler(final DeviceStatusHandler deviceStatusHandler, final boolean connected, final String message) {
        clearCaches();

        if (connected) {
            deviceStatusHandler.onConnected();
        } else {
            deviceStatusHandler.onDisconnected();
        }

        if (message != null) {
            deviceStatusHandler.onError(message);
        }
    }

    /**
     * Invokes callback for device status.
     */
    protected void postDeviceStatusOnUiThread(final DeviceStatusHandler deviceStatusHandler, final boolean connected, final String message) {
        if (deviceStatusHandler == null) {
            return;
        }

        // Moves to the UI thread only when the API is configured to post there and the caller is
        // on another thread; otherwise the handler runs synchronously on the current thread.
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    postDeviceStatusOnStatusHandler(deviceStatusHandler, connected, message);
                }
            });
        } else {
            postDeviceStatusOnStatusHandler(deviceStatusHandler, connected, message);
        }
    }

    /**
     * Invokes callback for device response.
     *
     * @param builtOutcome a map representing the outcome to be posted.
     */
    protected void postResponseOnUiThread(final DeviceResponseHandler deviceResponseHandler, final EnumMap<Parameter, Object> builtOutcome) {
        // Responses are dropped silently when there is no handler or the reader is not
        // initialized; adapters rely on this after they set their handler to null.
        if (deviceResponseHandler == null || !initialized) {
            return;
        }

        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceResponseHandler.onResponse(builtOutcome);
                }
            });
        } else {
            deviceResponseHandler.onResponse(builtOutcome);
        }
    }

    /**
     * Invokes callback for progress
     *
     * @param message {@link com.valnetia.roamreaderunifiedapi.constants.ProgressMessage}.
     */
    void postProgressOnUiThread(final DeviceResponseHandler deviceResponseHandler, final ProgressMessage message, final String command) {
        if (deviceResponseHandler == null || !initialized) {
            return;
        }

        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (deviceResponseHandler != null) {
                        deviceResponseHandler.onProgress(message, command);
                    }
                }
            });
        } else {
            deviceResponseHandler.onProgress(message, command);
        }
    }

    protected void raiseVolume() {
        // Raises the music stream one step per missing level until it reaches the maximum.
        // Example: a maximum of 15 and a current level of 11 give 4 ADJUST_RAISE calls; at the
        // maximum the loop does not run.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        for (int i = 0; i < volume; i++) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
        }
    }

    protected String getActivatedDeviceIdentifier() {
        if (activeDevice != null) {
            return activeDevice.getIdentifier();
        }
        return null;
    }

    protected String getBatteryStatusCommand() {
        return "FF88000000";
    }

    /**
     * The body is each parameter's tag followed by one byte with its maximum length, capped at FF
     * when the maximum exceeds 255. The selector after the header is 00 for amount, 01 online, 02
     * response, 03 contactless response and 04 contactless online; other commands return null.
     * Example: two parameters with 2-byte tags give a 6-byte body, so the length field is 0006.
     */
    protected String getConfigureDOLListCommand(final Command cmd, final List<Parameter> dolList) {
        StringBuilder builder = new StringBuilder();
        StringBuilder dolData = new StringBuilder();
        builder.append("FF8107");
        for (Parameter parameter : dolList) {
            dolData.append(parameter.getTagString());
            if (parameter.getMaxLength() > 255) {
                dolData.append("FF");
            } else {
                dolData.append(String.format("%02X", parameter.getMaxLength()));
            }
        }
        switch (cmd) {
            case ConfigureAmountDOLData:
                builder.append("00");
                break;
            case ConfigureOnlineDOLData:
                builder.append("01");
                break;
            case ConfigureResponseDOLData:
                builder.append("02");
                break;
            case ConfigureContactlessResponseDOLData:
                builder.append("03");
                break;
            case ConfigureContactlessOnlineDOLData:
                builder.append("04");
                break;
            default:
                return null;
        }
        builder.append(String.format("%04X", dolData.length() / 2));
        builder.append(dolData);
        builder.append("00");
        LogUtils.write(TAG, "getConfigureDOLListCommand::" + builder.toString());
        return builder.toString();
    }

    protected String getDeviceStatisticsCommand() {
        return "FF88010000";
    }

    protected String getEnableContactlessCommand(boolean enable) {
        StringBuilder command = new StringBuilder();
        command.append("FF8802");
        if (enable) {
            command.append("01"); // Value 01, Enable NFC
        } else {
            command.append("00"); // Value 00, Disable NFC
        }
        command.append("00");
        return command.toString();
    }

    /**
     * The AID must be a hex String in params, and its length in bytes fills the two-byte length
     * field. Example: a 14-character AID gives 0007.
     */
    private String getSelectApplicationCommand(final Map<Parameter, Object> params) {
        String applicationIdentifier = (String) params.get(Parameter.ApplicationIdentifier);
        StringBuilder cmd = new StringBuilder();
        cmd.append("FF8112");
        cmd.append("00");
        cmd.append(String.format("%04X", applicationIdentifier.length() / 2));
        cmd.append(applicationIdentifier);
        cmd.append("00");
        return cmd.toString();
    }

    protected String getEnableFirmwareUpdateCommand() {
        return "FF89020000";
    }

    protected String getGenerateBeepCommand() {
        return "FF0A000000";
    }

    /**
     * The formatted key is wrapped in a header, a two-byte length and a trailing 00; revoke uses
     * the same layout but sends only the RID plus the key index.
     */
    private String getSubmitPublicKeyCommand(final PublicKey publicKey) {
        String publicKeyStr = publicKey.getFormattedString();
        return "FF810200" + String.format("%04X", publicKeyStr.length() / 2) + publicKeyStr + "00";
    }

    private String getRevokePublicKeyCommand(final PublicKey publicKey) {
        String publicKeyStr = publicKey.getRID() + publicKey.getCAPublicKeyIndex();
        return "FF810300" + String.format("%04X", publicKeyStr.length() / 2) + publicKeyStr + "00";
    }

    /**
     * The header is fixed per command, and P2Field (default 00) is used only for start
     * transaction. Every parameter in the command's rules that has a value is then written as tag,
     * length and value, skipping Command and P2Field. Values up to 255 bytes get a one-byte
     * length, longer ones two bytes. Example: a 6-character value is 3 bytes, so tag + 03 + value.
     */
    private String getTransactionCommand(final Map<Parameter, Object> params) {
        StringBuilder cmd = new StringBuilder();
        StringBuilder cmdData = new StringBuilder();
        Command command = (Command) params.get(Parameter.Command);
        Set<ParameterRule> commandRules = CommandParameterTable.getRules(command);
        String field = "00";

        // P2Field is taken as text through toString, so it must already be two hex characters.
        if (params.containsKey(Parameter.P2Field) && params.get(Parameter.P2Field) != null) {
            field = params.get(Parameter.P2Field).toString();
        }

        switch (command) {
            case EMVStartTransaction:
                cmd.append("FF8110");
                cmd.append(field);
                break;
            case EMVTransactionData:
                cmd.append("FF811300");
                break;
            case EMVCompleteTransaction:
                cmd.append("FF811500");

                if (this.getType() == DeviceType.RP350x) {
                    // On RP350x the caller's params map is edited before encoding: a
                    // ResultofOnlineProcess of 01 without an AuthorizationCode gets a fixed code,
                    // and an AuthorizationResponseCode of 3130 is rewritten to 3030. These edits
                    // stay in the caller's map.
                    if (params.containsKey(Parameter.ResultofOnlineProcess) && params.get(Parameter.ResultofOnlineProcess).equals("01") && !params.containsKey(Parameter.AuthorizationCode)) {
                        params.put(Parameter.AuthorizationCode, "123456");
                    }

                    if (params.containsKey(Parameter.AuthorizationResponseCode) && params.get(Parameter.AuthorizationResponseCode).equals("3130")) {
                        params.put(Parameter.AuthorizationResponseCode, "3030");
                    }
                }

                break;
            default:
                // sendCommand calls this only for the three commands above, so the null return
                // does not reach it from there.
                return null;
        }
        // The TLV order follows the iteration order of the rule set returned by
        // CommandParameterTable.
        for (ParameterRule rule : commandRules) {
            Parameter p = rule.getParameter();
            Object value = params.get(p);
            if (p != null && p != Parameter.Command && p != Parameter.P2Field && value != null) {
                cmdData.append(p.getTagString());
                // get hex string length
                int valueLength = value.toString().length() / 2;
                if (valueLength > 255) {
                    cmdData.append(String.format("%04X", valueLength));
                } else {
                    cmdData.append(String.format("%02X", valueLength));
                }
                cmdData.append(value);
            }
        }
        cmd.append(String.format("%04X", cmdData.length() / 2));
        cmd.append(cmdData);
        cmd.append("00");
        LogUtils.write(TAG, "getTransactionCommand::" + command.toString() + "::" + cmd.toString());
        return cmd.toString();
    }

    /**
     * Uses the same tag, length and value body as getTransactionCommand, but with a fixed header
     * and without skipping P2Field. A value above 127 bytes already gets a two-byte length. With
     * no values the body is empty and the length field is 0000.
     */
    private String getTransactionStopCommand(final Map<Parameter, Object> params) {
        StringBuilder cmd = new StringBuilder();
        StringBuilder cmdData = new StringBuilder();
        Command command = (Command) params.get(Parameter.Command);
        cmd.append("FF811600");
        Set<ParameterRule> commandRules = CommandParameterTable.getRules(command);

        for (ParameterRule rule : commandRules) {
            Parameter p = rule.getParameter();
            Object value = params.get(p);
            if (p != null && p != Parameter.Command && value != null) {
                cmdData.append(p.getTagString());
                // get hex string length
                int valueLength = value.toString().length() / 2;
                if (valueLength > 127) {
                    cmdData.append(String.format("%04X", valueLength));
                } else {
                    cmdData.append(String.format("%02X", valueLength));
                }
                cmdData.append(value);
            }
        }
        cmd.append(String.format("%04X", cmdData.length() / 2));
        if (cmdData.length() > 0) {
            cmd.append(cmdData);
        }
        cmd.append("00");
        LogUtils.write(TAG, "getTransactionStopCommand::" + cmd.toString());
        return cmd.toString();
    }

    private String getClearAidsCommand() {
        return "FF810100000000";
    }

    private String getClearPublicKeysCommand() {
        return "FF810400000000";
    }

    private String getEncryptedDataStatusCommand() {
        return "FF84000000";
    }

    /**
     * The energy saver and shutdown commands differ only in the byte before their one-byte length;
     * the caller has already limited the value to 0-255.
     */
    private String getEnergySaverModeCommand(final int idleTimeout) {
        return String.format("FF88040001%02X00", idleTimeout);

    }

    private String getShutDownModeCommand(int timeout) {
        return String.format("FF88040101%02X00", timeout);
    }

    /**
     * Builds the data as index, eight zero hex digits, encrypted key, eight zeros, pin, the MAC
     * for type 1, then ipek (eight zeros when empty), and prefixes the type byte and the data
     * length in bytes. Example: type 0 with index 01, a 32-character key and pin, and no ipek
     * gives 2+8+32+8+32+8 = 90 characters, so the length field is 002D.
     */
    private String getLoadSessionKeyCommand(final int sessionKeyType, final String sessionKeyIndex, final String encryptedKey, final String pin, final String mac, String ipek) {
        StringBuilder cmd = new StringBuilder();
        String rawCmdData = null;
        cmd.append("FF8701");

        if (TextUtils.isEmpty(ipek)) {
            ipek = "00000000";
        }

        if (sessionKeyType == 0) {
            rawCmdData = String.format("%s00000000%s00000000%s%s", sessionKeyIndex, encryptedKey, pin, ipek);
        } else if (sessionKeyType == 1) {
            rawCmdData = String.format("%s00000000%s00000000%s%s%s", sessionKeyIndex, encryptedKey, pin, mac, ipek);
        } else {
            rawCmdData = null;
        }
        cmd.append((String.format("%02X%04X%s00", sessionKeyType, (rawCmdData.length() / 2), rawCmdData)));
        return cmd.toString();
    }

    /**
     * Reads one track field starting at index and returns the position where the next field
     * starts. Layout: a type byte, two bytes that must be zero, a two-byte big-endian length, then
     * the data. Example: 02 00 00 00 25 stores the next 37 bytes as Track2Data and returns index +
     * 5 + 37.
     */
    private int parseTlvField(final byte[] responseData, int index, final EnumMap<Parameter, Object> parsedData) {
        // Field types: 1-3 track 1-3 data, 4 virtual track, 5 virtual track 5.
        try {
            byte type = responseData[index++];
            byte b0 = responseData[index++];
            byte b1 = responseData[index++];
            boolean validType = (b0 == 0) && (b1 == 0);

            int len1 = responseData[index++] & 0xFF;
            int len2 = responseData[index++] & 0xFF;
            int length = len1 * 256 + len2;

            // Find the start of the track data
            int startOfTrack = index;
            // A field is accepted only with the zero bytes, a positive length and enough data
            // left. Otherwise types 1-4 just move past the five header bytes, and any other type
            // ends the loop.
            if (validType && ((length > 0) && (startOfTrack + length) <= responseData.length)) {
                byte[] track = new byte[length];
                for (int j = 0; j < length; ++j) {
                    track[j] = responseData[startOfTrack + j];
                }

                switch (type) {
                    case 1:
                        parsedData.put(Parameter.Track1Data, ByteUtil.bytesToHex(track));
                        break;
                    case 2:
                        parsedData.put(Parameter.Track2Data, ByteUtil.bytesToHex(track));
                        break;
                    case 3:
                        parsedData.put(Parameter.Track3Data, ByteUtil.bytesToHex(track));
                        break;
                    case 4:
                        parsedData.put(Parameter.VirtualTrackData, ByteUtil.bytesToHex(track));
                        break;
                    case 5:
                        parsedData.put(Parameter.VirtualTrack5Data, ByteUtil.bytesToHex(track));
                        // Track 5 is the last field read; bytes after it are left to the marker
                        // search in parseMagneticCardData.
                        index = responseData.length; // force end of loop
                        break;
                    default:
                        index = responseData.length; // force end of loop
                        break;
                }
                // Also added after a forced end, which only pushes the index further past the
                // array and still stops the caller's loop.
                index += length;
            } else {
                if (type <= 0 || type > 4) {
                    index = responseData.length; // force end of loop
                }
            }
        } catch (Exception e) {
            LogUtils.write("Exception", e.getMessage());
            // A read past the array ends parsing instead of throwing; fields stored so far stay in
            // parsedData.
            index = responseData.length; // force end of loop
        }
        return index;
    }

    /**
     * Walks the track fields after the leading type byte, then searches the whole reply for a
     * three-byte marker that precedes the KSN and the encrypted track. A failure marks the map
     * with an Error response code but keeps whatever was parsed before it.
     */
    private EnumMap<Parameter, Object> parseMagneticCardData(final byte[] data) {
        EnumMap<Parameter, Object> cardData = new EnumMap<Parameter, Object>(Parameter.class);
        try {
            int len = data.length;

            int tlvIndex = 1; // skip over card type
            while (tlvIndex < len) {
                tlvIndex = parseTlvField(data, tlvIndex, cardData);
            }
            byte[] pattern = new byte[]{(byte) 0xDF, (byte) 0x82, (byte) 0x25};
            int index = indexOfBytes(data, pattern);
            if (-1 != index) {
                // We've got the encrypted track data - let's isolate it.
                index += 3; // skip over the tag
                // After the marker come a KSN length byte, the KSN bytes, another three-byte tag,
                // and then the encrypted track length.
                int KsnLength = data[index];

                byte[] ksn = new byte[KsnLength];
                System.arraycopy(data, index + 1, ksn, 0, KsnLength);
                // Only the first 20 characters of the KSN are kept; a shorter KSN makes substring
                // throw, and the map is marked Error.
                cardData.put(Parameter.KSN, new String(ksn, "UTF-8").substring(0, 20));

                int tagLen = 3;
                // Moves from the KSN length byte past the KSN and the next three-byte tag to the
                // track length byte. Example: with the length byte at 10 and a 20-byte KSN, the
                // KSN occupies 11-30, the tag 31-33, and the track length is read at 34.
                index = index + KsnLength + tagLen + 1; // skip over tag and
                // length
                int trackLen = data[index];

                // A length byte with its high bit set gives the number of length bytes that
                // follow. Example: 81 A0 means one extra byte, so the length is 0xA0 = 160 and the
                // index moves one further.
                if ((trackLen & 0x80) > 0) // Is it large?
                {
                    int nBytesLen = trackLen & 0x7F;

                    byte[] bytes = new byte[nBytesLen];
                    System.arraycopy(data, index + 1, bytes, 0, nBytesLen);
                    trackLen = HexUtils.byteArrayToInt(bytes);

                    index += nBytesLen;   // Increment the
                    // index for the "extra"
                    // bytes.
                }

                byte[] encryptedData = new byte[trackLen];
                // index + 1 skips the last length byte; the encrypted data starts right after it.
                System.arraycopy(data, index + 1, encryptedData, 0, trackLen);
                cardData.put(Parameter.EncryptedTrack, ByteUtil.bytesToHex(encryptedData));
            }
            cardData.put(Parameter.CardType, CardType.MagneticStripe);
            // Derives PAN, last four digits, name and expiry from the plain tracks; see
            // fillTrackFields.
            fillTrackFields(cardData);
        } catch (Exception ex) {
            LogUtils.write(TAG, ex);
            cardData.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return cardData;
    }

    /**
     * Reads a series of entries made of a three-byte tag, a one-byte length and the value, and
     * keeps only four tags. FormatID is set first, so a null or too-short reply still returns a
     * map that holds it.
     */
    private EnumMap<Parameter, Object> parseKeyedCardData(final byte[] data) {
        EnumMap<Parameter, Object> cardData = new EnumMap<Parameter, Object>(Parameter.class);
        cardData.put(Parameter.FormatID, "77");

        if (data == null) {
            return cardData;
        }

        int lenData = data.length;
        int offset = 0;

        int tagLength = 3;      // Length of the tag...
        // lenData becomes the last offset at which a full tag and length header can start.
        // Example: 10 bytes gives 6, so headers are read at offsets up to 6.
        lenData -= tagLength + 1;
        if (lenData < 0) {
            return cardData;
        }

        // Both buffers have extra leading zero bytes so BigInteger reads tag and length as
        // positive numbers: the tag bytes go to positions 1-3 and the length byte to the last
        // position, giving 0 to 255.
        byte[] tagBytes = new byte[tagLength + 1];
        byte[] lenBytes = new byte[tagLength + 1];
        while (offset <= lenData) {
            System.arraycopy(data, offset, tagBytes, 1, tagLength);
            offset += tagLength;
            int t = new BigInteger(tagBytes).intValue();
            System.arraycopy(data, offset, lenBytes, tagLength, 1);
            offset++;
            int l = new BigInteger(lenBytes).intValue();
            byte[] f = new byte[l];

            System.arraycopy(data, offset, f, 0, l);
            offset += l;

            try {
                if (Parameter.RoamEncryptedEMVdata.getTag() == t) {
                    cardData.put(Parameter.RoamEncryptedEMVdata, ByteUtil.bytesToHex(f));
                } else if (Parameter.KSN.getTag() == t) {
                    cardData.put(Parameter.KSN, new String(f, "UTF-8"));
                } else if (Parameter.ManuallyEnteredPAN.getTag() == t) {
                    cardData.put(Parameter.ManuallyEnteredPAN, new String(f, "UTF-8"));
                } else if (Parameter.ManuallyEnteredExpiryDate.getTag() == t) {
                    cardData.put(Parameter.ManuallyEnteredExpiryDate, new String(f, "UTF-8"));
                }
            } catch (UnsupportedEncodingException ex) {
                LogUtils.write(TAG, ex);
            }
        }

        // Only the encrypted EMV data can be packed here, because this parser never sets
        // EncryptedTrack.
        if (cardData.containsKey(Parameter.RoamEncryptedEMVdata)) {
            packEncryptedTrack(cardData);
        }

        return cardData;
    }

    /**
     * Returns the first offset where pattern occurs in outer, or -1. The limit keeps the
     * comparison inside outer, and when pattern is longer than outer the loop does not run.
     */
    private int indexOfBytes(final byte[] outer, final byte[] pattern) {
        int limit = outer.length - pattern.length + 1;

        for (int loop = 0; loop < limit; loop++) {
            boolean match = true;
            for (int loop2 = 0; loop2 < pattern.length; loop2++) {
                if (outer[loop + loop2] != pattern[loop2]) {
                    match = false;
                    break;
                }
            }

            if (match) {
                return loop;
            }
        }
        return -1;
    }

    /**
     * A leading 0 status byte means tracks follow. Each track is a two-byte big-endian length plus
     * data, and each further track is introduced by another 0 byte. Tracks 1 to 3 are rebuilt by
     * adding a fixed offset to every byte; the fourth field is stored unchanged.
     */
    protected EnumMap<Parameter, Object> parseReadMagneticCardDataCommandResponse(final byte[] data) {
        EnumMap<Parameter, Object> cardData = new EnumMap<Parameter, Object>(Parameter.class);
        try {
            int len = data.length;

            if (data[0] == 0) {
                // At the beginning of the response data passes a status byte, to indicate error etc.
                int offset = 1;

                int trackLen = data[offset++] * 256;
                trackLen += data[offset++];

                byte[] trackData = new byte[trackLen];
                for (int i = 0; i < trackLen; ++i) {
                    // Example: a byte of 0x21 becomes 0x41.
                    trackData[i] = (byte) (data[offset + i] + 32);   // 32 is "space" which is the lowest printable ASCII value.
                }
                cardData.put(Parameter.Track1Data, ByteUtil.bytesToHex(trackData));

                offset += trackLen;
                //Is there more?
                if (offset < len && data[offset] == 0) {
                    offset++;
                    trackLen = data[offset++] * 256;
                    trackLen += data[offset++];

                    trackData = new byte[trackLen];
                    for (int i = 0; i < trackLen; ++i) {
                        // Tracks 2 and 3 use an offset of 48 instead of 32. Example: a byte of
                        // 0x05 becomes 0x35.
                        trackData[i] = (byte) (data[offset + i] + 48);   // 48 is "0" which is the lowest printable ASCII value.
                    }
                    cardData.put(Parameter.Track2Data, ByteUtil.bytesToHex(trackData));
                    offset += trackLen;

                    if (offset < len && data[offset] == 0) {
                        offset++;
                        trackLen = data[offset++] * 256;
                        trackLen += data[offset++];

                        trackData = new byte[trackLen];
                        for (int i = 0; i < trackLen; ++i) {
                            trackData[i] = (byte) (data[offset + i] + 48);   // 48 is "0" which is the lowest printable ASCII value.
                        }
                        cardData.put(Parameter.Track3Data, ByteUtil.bytesToHex(trackData));
                        offset += trackLen;

                        if (offset < len && data[offset] == 0) {
                            offset++;
                            trackLen = data[offset++] * 256;
                            trackLen += data[offset++];

                            trackData = new byte[trackLen];
                            for (int i = 0; i < trackLen; ++i) {
                                trackData[i] = data[offset + i];
                            }
                            cardData.put(Parameter.VirtualTrackData, ByteUtil.bytesToHex(trackData));
                        }
                    }
                }
            } else // A non-zero status byte means the tracks could not be read
            {
                cardData.put(Parameter.ResponseCode, ResponseCode.Error);
                cardData.put(Parameter.ErrorCode, ErrorCode.TRACK_READ_ERROR);
            }

            // FormatID and CardType are set whether or not the status byte reported an error.
            cardData.put(Parameter.FormatID, "97");
            cardData.put(Parameter.CardType, CardType.MagneticStripe);
            fillTrackFields(cardData);

        } catch (Exception ex) {
            LogUtils.write(TAG, ex);
            cardData.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return cardData;
    }

    private boolean hasRequiredDolParams(List<Parameter> dol, EnumMap<Parameter, Object> cardData) {
        // True when the DOL asks for KSN and EncryptedTrack and every other DOL parameter was parsed.
        if (!dol.contains(Parameter.KSN) || !dol.contains(Parameter.EncryptedTrack)) {
            return false;
        } else {
            // Each DOL parameter other than the two must be in the map, even with an empty value.
            for (Parameter p : dol) {
                if (Parameter.KSN != p && Parameter.EncryptedTrack != p && !cardData.containsKey(p)) {
                    return false;
                }
            }
        }

        return true;

    }

    /**
     * Used for contactless replies: every value carries a two-byte length prefix.
     */
    private EnumMap<Parameter, Object> parseDolResponse(final List<Parameter> dol, final byte[] data) {
        return parseDolFields(dol, data, true);
    }

    /**
     * Used for contact replies: lengths come from each parameter's definition, except for the
     * parameter kinds that parseDolFields always reads with a prefix.
     */
    private EnumMap<Parameter, Object> parseDolResponseFixed(final List<Parameter> dol, final byte[] data) {
        return parseDolFields(dol, data, false);
    }

    /**
     * Walks the DOL in order, reading each value after the response-type byte and storing it under
     * its Parameter. Alongside, it builds EMVTLVData, a tag-length-value string of every
     * non-proprietary value, so callers get both the parsed fields and a raw TLV copy.
     */
    private EnumMap<Parameter, Object> parseDolFields(final List<Parameter> dol, final byte[] data, boolean parseAsVariable) {
        EnumMap<Parameter, Object> cardData = new EnumMap<Parameter, Object>(Parameter.class);
        StringBuilder rawTags = new StringBuilder();

        int index = 1; // the first byte is the response type, skip it
        try {
            for (Parameter param : dol) {
                LogUtils.write("LandiReader", "parsing param " + param.toString());
                int valueLength;

                // A two-byte big-endian length precedes the value in variable mode, for
                // proprietary parameters, and for variable binary ones; otherwise the parameter's
                // maximum length is used with no prefix. A length outside the parameter's range is
                // only logged and still used.
                if (parseAsVariable || param.isProprietary() || (param.isVariableLength() && param.getTagValueFormat() == ValueFormat.BINARY)) {
                    valueLength = data[index] << 8 | data[index + 1] & 0xff;
                    index += 2;

                    if (valueLength != 0 && (valueLength < param.getMinLength() || valueLength > param.getMaxLength())) {
                        LogUtils.write("LandiReader", "param length is inconsistent");
                    } else {
                        LogUtils.write("LandiReader", "param variableLength:: " + valueLength);
                    }
                } else {
                    valueLength = param.getMaxLength();
                    LogUtils.write("LandiReader", "param isFixedLength:: " + valueLength);
                }

                String value = "";
                // A zero length stores an empty string and advances nothing.
                if (valueLength > 0) {
                    byte[] temp = new byte[valueLength];
                    System.arraycopy(data, index, temp, 0, valueLength);
                    String hex = "";

                    // Text formats drop zero bytes through trimZeroBytes and remove non-ASCII
                    // characters before storing. The TLV copy keeps the trimmed bytes, or all
                    // bytes when trimZeroBytes returns null.
                    if (param.getTagValueFormat() == ValueFormat.ALPHABETIC || param.getTagValueFormat() == ValueFormat.ALPHANUMERIC || param.getTagValueFormat() == ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS) {
                        byte[] vByte = ByteUtil.trimZeroBytes(temp);
                        if (vByte != null) {
                            value = stripNonAscii(new String(vByte, "UTF-8"));
                            hex = ByteUtil.bytesToHex(vByte);
                        } else {
                            hex = ByteUtil.bytesToHex(temp);
                        }
                    } else {
                        value = ByteUtil.bytesToHex(temp);
                        hex = value;
                    }

                    LogUtils.write("LandiReader", "tag-" + param.toString() + "::value-" + value);

                    cardData.put(param, value);
                    index += valueLength;

                    // Proprietary parameters appear only in the map. Example: tag T with a 3-byte
                    // value V is written as T + 03 + V.
                    if (!param.isProprietary() && shouldIncludeInTlv(param, hex)) {
                        if (valueLength > 255) {
                            rawTags.append(String.format("%s%04X%s", param.getTagString(), (hex.length() / 2), hex));
                        } else {
                            rawTags.append(String.format("%s%02X%s", param.getTagString(), (hex.length() / 2), hex));
                        }
                    }
                } else {
                    cardData.put(param, "");
                }
            }

            // Written only when the walk completes; after an exception EMVTLVData is absent.
            cardData.put(Parameter.EMVTLVData, rawTags.toString());
            LogUtils.write("LandiReader", "input length" + data.length + " currIndex " + index);
        } catch (Exception ex) {
            // The failure is reported unless everything but KSN and EncryptedTrack was parsed.
            if (!hasRequiredDolParams(dol, cardData)) {
                LogUtils.write(TAG, ex);
                cardData.put(Parameter.ResponseCode, ResponseCode.Error);
                cardData.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
            }
        }
        return cardData;
    }

    private boolean shouldIncludeInTlv(Parameter param, String value) {
        switch (param) {
            case PANSequenceNumber:
                // The pattern also matches an empty string, so an empty value is left out too.
                return !value.matches("^[F]*$");
            default:
                return true;
        }
    }

    /**
     * Removes every character above 0x7F; trim then removes spaces and control characters at both
     * ends.
     */
    private String stripNonAscii(String dirty) {
        if (dirty == null) return null;
        return dirty.replaceAll("[^\\x00-\\x7F]", "").trim();
    }

    /**
     * The outer loop follows the input order, so the first input AID that is known wins, and the
     * known entry's AID string is returned.
     */
    private String findKnownAid(List<ApplicationIdentifier> input) {
        for (ApplicationIdentifier aid : input) {
            for (ApplicationIdentifier known : KNOWN_AIDS) {
                if (known.getAID().equals(aid.getAID())) {
                    return known.getAID();
                }
            }
        }

        return null;
    }

    /**
     * Parses the aid response data into a list of application identifiers.
     *
     * @param responseData card application identifier list
     * @return list of {@link ApplicationIdentifier}
     */
    private List<ApplicationIdentifier> parseAidList(byte[] responseData) {
        // Layout after the card-type byte: an AID count, then for each AID a length byte, the AID
        // bytes, a label length byte, the label text and one priority byte. A reply cut short ends
        // the loop, and the AIDs parsed before that are still returned. Example: a priority byte
        // of 0x81 becomes "81".
        List<ApplicationIdentifier> aids = new ArrayList<ApplicationIdentifier>();

        try {
            String aid = null;
            byte aidCount;
            byte aidLength;
            byte applicationLabelLength;
            byte applicationPriorityIndicator;

            int index = 1; // skip the card type
            aidCount = responseData[index++];

            for (int i = 0; i < aidCount; ++i) {
                aidLength = responseData[index++];
                byte[] rawAidBytes = new byte[aidLength];
                System.arraycopy(responseData, index, rawAidBytes, 0, aidLength);
                aid = ByteUtil.bytesToHex(rawAidBytes);
                index += aidLength;

                applicationLabelLength = responseData[index++];

                byte[] labelBytes = new byte[applicationLabelLength];
                System.arraycopy(responseData, index, labelBytes, 0, applicationLabelLength);

                String applicationLabel = new String(labelBytes, "UTF-8");
                index += applicationLabelLength;

                applicationPriorityIndicator = responseData[index++];
                String priorityIndicator = String.format("%02X", applicationPriorityIndicator & 0xFF);

                aids.add(new ApplicationIdentifier(aid, priorityIndicator, applicationLabel));
            }
        } catch (Exception ex) {
            LogUtils.write(TAG, ex);
        }

        return aids;
    }

    /**
     * The first byte selects the content: 2 means KSN plus encrypted track, 1 means KSN only, and
     * any other value returns an empty map. The KSN area is 41 bytes starting at offset 2.
     */
    protected EnumMap<Parameter, Object> parseEncryptedDataStatusCommandResponse(final byte[] data) {
        EnumMap<Parameter, Object> cardData = new EnumMap<Parameter, Object>(Parameter.class);
        try {
            byte[] ksn = new byte[41];
            System.arraycopy(data, 2, ksn, 0, 41);

            if (data[0] == 2) {
                // Only the first 20 characters of the KSN area are kept here, while status 1 keeps
                // the whole area with non-ASCII characters removed.
                cardData.put(Parameter.KSN, new String(ksn, "UTF-8").substring(0, 20));

                // The KSN area ends at offset 43; the next three bytes are skipped as a tag, so
                // the track length byte is read at offset 46.
                int index = 43 + 3;
                int trackLen = data[index];

                // Long-form length, as in parseMagneticCardData. Example: 82 01 00 means two extra
                // bytes and a length of 256.
                if ((trackLen & 0x80) > 0) {
                    int nBytesLen = trackLen & 0x7F;

                    byte[] bytes = new byte[nBytesLen];
                    System.arraycopy(data, index + 1, bytes, 0, nBytesLen);
                    trackLen = HexUtils.byteArrayToInt(bytes);

                    index += nBytesLen;
                }

                byte[] encryptedData = new byte[trackLen];
                System.arraycopy(data, index + 1, encryptedData, 0, trackLen);

                cardData.put(Parameter.EncryptedTrack, ByteUtil.bytesToHex(encryptedData));
            } else if (data[0] == 1) {
                cardData.put(Parameter.KSN, stripNonAscii(new String(ksn, "UTF-8")));
            }
        } catch (Exception ex) {
            // The exception is logged and the map is returned with whatever was stored; no error
            // code is added.
            LogUtils.write(TAG, ex);
        }

        return cardData;
    }

    /**
     * Splits a hex reply into 16 characters of PIN block and the next 20 of KSN; anything beyond
     * 36 characters goes to MACData, taken from index 36 on. A reply shorter than 36 characters
     * gives InvalidCommandResponse.
     */
    private EnumMap<Parameter, Object> parseEncryptedPinBlock(String encryptedPinResponse) {
        EnumMap<Parameter, Object> cardData = new EnumMap<Parameter, Object>(Parameter.class);

        int len = encryptedPinResponse.length();
        if (len < 36) {
            cardData.put(Parameter.ResponseCode, ResponseCode.Error);
            cardData.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);

        } else {
            cardData.put(Parameter.EncryptedIsoPinBlock, encryptedPinResponse.substring(0, 16));
            cardData.put(Parameter.KSN, encryptedPinResponse.substring(16, 36));
            if (len > 36) {
                cardData.put(Parameter.MACData, encryptedPinResponse.substring(36));
            }
        }

        return cardData;
    }

    /**
     * Accepts any reply of at least 16 hex characters and stores it whole as the PIN block.
     */
    private EnumMap<Parameter, Object> parsePinBlock(String pinResponse) {
        EnumMap<Parameter, Object> cardData = new EnumMap<Parameter, Object>(Parameter.class);

        int len = pinResponse.length();
        if (len < 16) {
            cardData.put(Parameter.ResponseCode, ResponseCode.Error);
            cardData.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            cardData.put(Parameter.EncryptedIsoPinBlock, pinResponse);
        }

        return cardData;
    }

    /**
     * For each transaction command, the first byte of the reply selects how the rest is parsed,
     * and ResponseType and CardType are added for the four commands handled. CardType defaults to
     * ContactEMV, and an unrecognized first byte leaves ResponseType UNKNOWN. A null or empty
     * reply gives only an Error response code.
     */
    private EnumMap<Parameter, Object> parseCommandResponse(final Command command, final List<Parameter> amountDOL, final List<Parameter> responseDOL,
                                                            final List<Parameter> onlineDOL, final List<Parameter> contactlessResponseDOL,
                                                            final List<Parameter> contactlessOnlineDOL, final byte[] responseData) {
        EnumMap<Parameter, Object> cardData = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            ResponseType responseType = ResponseType.UNKNOWN;
            CardType cardType = CardType.ContactEMV;

            if (responseData == null || responseData.length <= 0) {
                LogUtils.write(TAG, "empty repsonse");
                cardData.put(Parameter.ResponseCode, ResponseCode.Error);
                return cardData;
            }

            switch (command) {
                case EMVStartTransaction:
                    // Start transaction: 0 amount DOL, 1 AID list, 2 magnetic card, 3 contactless
                    // response DOL, 4 contactless online DOL. Contact DOLs use fixed lengths and
                    // contactless ones use length prefixes.
                    if (responseData[0] == 0) {
                        responseType = ResponseType.CONTACT_AMOUNT_DOL;
                        cardData.put(Parameter.FormatID, "77");
                        cardData.putAll(parseDolResponseFixed(amountDOL, responseData));
                    } else if (responseData[0] == 1) {
                        responseType = ResponseType.LIST_OF_AIDS;
                        List<ApplicationIdentifier> aids = parseAidList(responseData);
                        cardData.put(Parameter.ListOfApplicationIdentifiers, aids);
                    } else if (responseData[0] == 2) {
                        responseType = ResponseType.MAGNETIC_CARD_DATA;
                        cardType = CardType.MagneticStripe;
                        cardData.put(Parameter.FormatID, "77");
                        cardData.putAll(parseMagneticCardData(responseData));
                    } else if (responseData[0] == 3) {
                        responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                        cardType = CardType.ContactlessEMV;
                        cardData.put(Parameter.FormatID, "77");
                        cardData.putAll(parseDolResponse(contactlessResponseDOL, responseData));
                    } else if (responseData[0] == 4) {
                        responseType = ResponseType.CONTACTLESS_ONLINE_DOL;
                        cardType = CardType.ContactlessEMV;
                        cardData.put(Parameter.FormatID, "77");
                        cardData.putAll(parseDolResponse(contactlessOnlineDOL, responseData));
                    }

                    cardData.put(Parameter.ResponseType, responseType);
                    cardData.put(Parameter.CardType, cardType);
                    break;
                case EMVTransactionData:
                    // Transaction data: 0 and 2 are both parsed with the response DOL, and 1 with
                    // the online DOL.
                    if (responseData[0] == 0) {
                        responseType = ResponseType.CONTACT_RESPONSE_DOL;
                        cardData.put(Parameter.FormatID, "77");
                        cardData.putAll(parseDolResponseFixed(responseDOL, responseData));
                    } else if (responseData[0] == 1) {
                        responseType = ResponseType.CONTACT_ONLINE_DOL;
                        cardData.put(Parameter.FormatID, "77");
                        cardData.putAll(parseDolResponseFixed(onlineDOL, responseData));
                    } else if (responseData[0] == 2) {
                        responseType = ResponseType.CONTACT_RESPONSE_DOL;
                        cardData.put(Parameter.FormatID, "77");
                        cardData.putAll(parseDolResponseFixed(responseDOL, responseData));
                    }

                    cardData.put(Parameter.ResponseType, responseType);
                    cardData.put(Parameter.CardType, cardType);
                    break;
                case EMVCompleteTransaction:
                    // Complete transaction: 0 is the contact response DOL, 1 the contactless
                    // response DOL.
                    if (responseData[0] == 0) {
                        responseType = ResponseType.CONTACT_RESPONSE_DOL;
                        cardData.put(Parameter.FormatID, "77");
                        cardData.putAll(parseDolResponseFixed(responseDOL, responseData));
                    } else if (responseData[0] == 1) {
                        cardType = CardType.ContactlessEMV;
                        responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                        cardData.put(Parameter.FormatID, "77");
                        cardData.putAll(parseDolResponse(contactlessResponseDOL, responseData));
                    }

                    cardData.put(Parameter.ResponseType, responseType);
                    cardData.put(Parameter.CardType, cardType);
                    break;
                case EMVFinalApplicationSelection:
                    // Final application selection accepts the first three reply types of start
                    // transaction.
                    if (responseData[0] == 0) {
                        responseType = ResponseType.CONTACT_AMOUNT_DOL;
                        cardData.put(Parameter.FormatID, "77");
                        cardData.putAll(parseDolResponseFixed(amountDOL, responseData));
                    } else if (responseData[0] == 1) {
                        responseType = ResponseType.LIST_OF_AIDS;
                        List<ApplicationIdentifier> aids = parseAidList(responseData);
                        cardData.put(Parameter.ListOfApplicationIdentifiers, aids);
                    } else if (responseData[0] == 2) {
                        responseType = ResponseType.MAGNETIC_CARD_DATA;
                        cardType = CardType.MagneticStripe;
                        cardData.put(Parameter.FormatID, "77");
                        cardData.putAll(parseMagneticCardData(responseData));
                    }

                    cardData.put(Parameter.ResponseType, responseType);
                    cardData.put(Parameter.CardType, cardType);
                    break;
                default:
                    break;
            }

        } catch (Exception ex) {
            LogUtils.write(TAG, ex);
            cardData.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return cardData;
    }

    /**
     * Keeps the whole reply as hex under TerminalCapabilities and reads the serial number from the
     * tail, starting at offset 13, or 15 on RP750x, with zero bytes and non-ASCII characters
     * removed. A reply no longer than the offset keeps only the hex.
     */
    private EnumMap<Parameter, Object> parseReaderCapabilities(final byte[] data) {
        EnumMap<Parameter, Object> readerCapabilities = new EnumMap<Parameter, Object>(Parameter.class);
        int offset = 13;
        try {
            if (this.getType() == DeviceType.RP750x) {
                offset = 15;
            }

            int size = data.length - offset;

            readerCapabilities.put(Parameter.TerminalCapabilities, ByteUtil.bytesToHex(data));
            if (size > 0) {
                byte[] temp = new byte[size];
                System.arraycopy(data, offset, temp, 0, size);

                byte[] vByte = ByteUtil.trimZeroBytes(temp);
                readerCapabilities.put(Parameter.Command, Command.ReadCapabilities);
                readerCapabilities.put(Parameter.InterfaceDeviceSerialNumber, stripNonAscii(new String(vByte, "UTF-8")));

            } else {
                LogUtils.write("parseReaderCapabilities", "corrupt data");
            }
        } catch (Exception ex) {
            LogUtils.write(TAG, ex);
        }
        return readerCapabilities;
    }

    /**
     * The reply length tells the two layouts apart: above 190 bytes, file versions are 64 bytes
     * long, otherwise 48. Layout: a 16-byte header, then the boot, control and first user file
     * versions, then three 10-byte fields for kernel, key and PED. Example: 16 + 3×48 + 30 = 190,
     * the whole short layout; with 64-byte versions the same sum is 238, where the font file
     * starts.
     */
    private EnumMap<Parameter, Object> parseReaderVersion(byte[] data) {
        EnumMap<Parameter, Object> readerVersion = new EnumMap<Parameter, Object>(Parameter.class);
        List<String> userFiles = new ArrayList<String>();
        List<String> parameterFiles = new ArrayList<String>();

        try {
            boolean isRp750x = data.length > 190;
            // The whole reply is also kept as one UTF-8 string under ReaderVersion.
            readerVersion.put(Parameter.ReaderVersion, new String(data, "UTF-8"));

            // Boot, control and first user file versions are 64 bytes long on larger responses, else 48.
            int fileVersionLength = isRp750x ? 64 : 48;
            int offset = 16;

            ReaderVersionInfo.Builder builder = new ReaderVersionInfo.Builder(getStringFromByteArrayFromIndexWithLength(data, 0, 16))
                    .bootFileVersion(getStringFromByteArrayFromIndexWithLength(data, offset, fileVersionLength));
            offset += fileVersionLength;

            builder = builder.controlFileVersion(getStringFromByteArrayFromIndexWithLength(data, offset, fileVersionLength));
            offset += fileVersionLength;

            userFiles.add(getStringFromByteArrayFromIndexWithLength(data, offset, fileVersionLength));
            offset += fileVersionLength;

            builder = builder.emvKernelVersion(getStringFromByteArrayFromIndexWithLength(data, offset, 10))
                    .keyVersion(getStringFromByteArrayFromIndexWithLength(data, offset + 10, 10))
                    .pedVersion(getStringFromByteArrayFromIndexWithLength(data, offset + 20, 10));

            if (isRp750x) {
                // Four 64-byte files follow the font file at 302, 366, 430 and 494, each sorted by
                // isParameterFileVersion. The serial number (32 bytes at 558) and the Bluetooth
                // MAC address (19 bytes at 590) end the layout at 609 bytes.
                builder = builder.fontFileVersion(getStringFromByteArrayFromIndexWithLength(data, 238, 64));

                String unknownFile = getStringFromByteArrayFromIndexWithLength(data, 302, 64);

                if (isParameterFileVersion(unknownFile)) {
                    parameterFiles.add(unknownFile);
                } else {
                    userFiles.add(unknownFile);
                }

                unknownFile = getStringFromByteArrayFromIndexWithLength(data, 366, 64);

                if (isParameterFileVersion(unknownFile)) {
                    parameterFiles.add(unknownFile);
                } else {
                    userFiles.add(unknownFile);
                }

                unknownFile = getStringFromByteArrayFromIndexWithLength(data, 430, 64);

                if (isParameterFileVersion(unknownFile)) {
                    parameterFiles.add(unknownFile);
                } else {
                    userFiles.add(unknownFile);
                }

                unknownFile = getStringFromByteArrayFromIndexWithLength(data, 494, 64);

                if (isParameterFileVersion(unknownFile)) {
                    parameterFiles.add(unknownFile);
                } else {
                    userFiles.add(unknownFile);
                }

                builder = builder.productSerialNumber(getStringFromByteArrayFromIndexWithLength(data, 558, 32))
                        .bluetoothMacAddress(getStringFromByteArrayFromIndexWithLength(data, 590, 19));
            }

            builder = builder.userFileVersions(userFiles).parameterFileVersions(parameterFiles);

            readerVersion.put(Parameter.ReaderVersionInfo, builder.build());
        } catch (Exception ex) {
            // A reply too short for the layout throws during a copy, and the map is returned
            // without ReaderVersionInfo, though ReaderVersion is already set.
            LogUtils.write(TAG, ex);
        }

        return readerVersion;
    }

    /**
     * Only replies longer than 448 bytes are parsed; shorter ones get
     * CertificateFilesVersionInfoNotAvailable. Eleven 64-byte fields follow each other from offset
     * 0 to 640, so a full reply is 704 bytes, and the last four are cleaned with stripNonAscii. A
     * reply of 449 to 703 bytes throws, and the map is returned empty.
     */
    private EnumMap<Parameter, Object> parseCertificateFilesVersion(byte[] data) {
        EnumMap<Parameter, Object> certificateFilesVersion = new EnumMap<Parameter, Object>(Parameter.class);
        CertificateFilesVersionInfo.Builder builder = new CertificateFilesVersionInfo.Builder();
        try {
            boolean isRp750x = data.length > 448;

            if (!isRp750x) {
                certificateFilesVersion.put(Parameter.ResponseCode, ResponseCode.Error);
                certificateFilesVersion.put(Parameter.ErrorCode, ErrorCode.CertificateFilesVersionInfoNotAvailable);
                return certificateFilesVersion;
            }

            CertificateFilesVersionInfo certificateFilesVersionInfo = builder
                    .flrcVersion(getStringFromByteArrayFromIndexWithLength(data, 0, 64))
                    .fsrcVersion(getStringFromByteArrayFromIndexWithLength(data, 64, 64))
                    .alrcVersion(getStringFromByteArrayFromIndexWithLength(data, 128, 64))
                    .asrcVersion(getStringFromByteArrayFromIndexWithLength(data, 192, 64))
                    .brcVersion(getStringFromByteArrayFromIndexWithLength(data, 256, 64))
                    .ercVersion(getStringFromByteArrayFromIndexWithLength(data, 320, 64))
                    .tarcVersion(getStringFromByteArrayFromIndexWithLength(data, 384, 64))
                    .imsRootCa(stripNonAscii(getStringFromByteArrayFromIndexWithLength(data, 448, 64)))
                    .rkmsSigningCertificate(stripNonAscii(getStringFromByteArrayFromIndexWithLength(data, 512, 64)))
                    .rkmsEncryptionCertificate(stripNonAscii(getStringFromByteArrayFromIndexWithLength(data, 576, 64)))
                    .customerCertificate(stripNonAscii(getStringFromByteArrayFromIndexWithLength(data, 640, 64)))
                    .build();

            certificateFilesVersion.put(Parameter.CertificateFilesVersionInfo, certificateFilesVersionInfo);
        } catch (Exception ex) {
            LogUtils.write(TAG, ex);
        }

        return certificateFilesVersion;
    }

    /**
     * All decoding is left to the KeyMappingInfo constructor.
     */
    private EnumMap<Parameter, Object> parseKeyMappingInfo(byte[] data) {
        EnumMap<Parameter, Object> keyMappingInfo = new EnumMap<Parameter, Object>(Parameter.class);

        keyMappingInfo.put(Parameter.KeyMappingInfo, new KeyMappingInfo(data));

        return keyMappingInfo;
    }

    /**
     * Character 21 being P or p marks a parameter file; anything else counts as a user file.
     */
    private boolean isParameterFileVersion(String fileVersion) {
        char indicator = fileVersion.charAt(21);
        return indicator == 'P' || indicator == 'p';
    }

    /**
     * Copies length bytes from index and decodes them as UTF-8, including any zero padding; the
     * range must lie inside the array or arraycopy throws.
     */
    protected String getStringFromByteArrayFromIndexWithLength(byte[] array, int index, int length) {
        byte[] result = new byte[length];
        System.arraycopy(array, index, result, 0, length);
        try {
            return new String(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private String getReadVersionCommand() {
        return "FF00010000";
    }

    private String getReadKeyMappingInfoCommand() {
        return "FF870000000330303000";
    }

    private String getReadCertificateFilesVersionCommand() {
        return "FF88050000";
    }

    private String getResetDeviceCommand() {
        return "FF00000000";
    }

    private String getRetrieveKsnCommand() {
        return "FF8500050008000000010000000000";
    }

    protected String getReadCapabilitiesCommand() {
        return "FF00020000";
    }

    private String getEnableRkiModeCommand() {
        return "FF89000000";
    }

    protected String getReadMagStripeCommand() {
        return "FF03020003FFFF0000";
    }

    /**
     * The two-byte milliseconds field cannot exceed 65535, and 0 is sent as that maximum.
     */
    private String getWaitForCardRemovalCommand(final int miliSecond) {
        if (miliSecond != 0) {
            return String.format("FF01020002%04X00", miliSecond);
        } else {
            return String.format("FF01020002%04X00", 65535);
        }
    }

    /**
     * Track 1 takes priority: its PAN, last four digits, name and expiry overwrite existing
     * values. Track 2 only fills keys not yet present. Track 5 is used last, and only while PAN is
     * absent or empty: its first 12 hex characters become PAN, the next 6 ServiceCode and the rest
     * CardHolderName, each converted from hex to ASCII.
     */
    private void fillTrackFields(EnumMap<Parameter, Object> cardData) {
        Track1Parser track1 = Track1Parser.parse(cardData.get(Parameter.Track1Data) != null ? cardData.get(Parameter.Track1Data).toString() : null);
        Track2Parser track2 = Track2Parser.parse(cardData.get(Parameter.Track2Data) != null ? cardData.get(Parameter.Track2Data).toString() : null);
        String track5 = cardData.containsKey(Parameter.VirtualTrack5Data) ? cardData.get(Parameter.VirtualTrack5Data).toString() : null;

        if (track1 != null) {
            cardData.put(Parameter.Last4PANDigits, track1.getLastFourDigits());
            cardData.put(Parameter.PAN, track1.getAccountNumber());
            cardData.put(Parameter.CardHolderName, track1.getFirstName());
            cardData.put(Parameter.CardExpDate, track1.getExpiryDate());
        } else if (track2 != null) {
            if (!cardData.containsKey(Parameter.Last4PANDigits)) {
                cardData.put(Parameter.Last4PANDigits, track2.getLastFourDigits());
            }

            if (!cardData.containsKey(Parameter.PAN)) {
                cardData.put(Parameter.PAN, track2.getAccountNumber());
            }

            if (!cardData.containsKey(Parameter.CardHolderName)) {
                cardData.put(Parameter.CardHolderName, track2.getFirstName());
            }

            if (!cardData.containsKey(Parameter.CardExpDate)) {
                cardData.put(Parameter.CardExpDate, track2.getExpiryDate());
            }
        }

        if (track5 != null && (cardData.get(Parameter.PAN) == null || cardData.get(Parameter.PAN).toString().isEmpty())) {
            if (track5.length() >= 12) {
                cardData.put(Parameter.PAN, TrackData.hexToAscii(track5.substring(0, 12)));
            }

            if (track5.length() >= 18) {
                cardData.put(Parameter.ServiceCode, TrackData.hexToAscii(track5.substring(12, 18)));
            }

            if (track5.length() > 18) {
                cardData.put(Parameter.CardHolderName, TrackData.hexToAscii(track5.substring(18)));
            }
        }
    }

    /**
     * Produces "$" + FormatID + "$" + Base64 of the raw bytes; for FormatID 77 the value starts
     * with $77$. EncryptedTrack is preferred over RoamEncryptedEMVdata, and when neither is
     * present nothing is added.
     */
    private void packEncryptedTrack(final EnumMap<Parameter, Object> cardData) {
        byte[] data = null;

        if (cardData.containsKey(Parameter.EncryptedTrack)) {
            data = HexUtils.convertHexToByteArray(cardData.get(Parameter.EncryptedTrack).toString());
        } else if (cardData.containsKey(Parameter.RoamEncryptedEMVdata)) {
            data = HexUtils.convertHexToByteArray(cardData.get(Parameter.RoamEncryptedEMVdata).toString());
        }

        if (data != null) {
            String encodedData = Base64.encodeToString(data, Base64.NO_WRAP);
            String packed = String.format("$%s$%s", cardData.get(Parameter.FormatID), encodedData);
            cardData.put(Parameter.PackedEncryptedTrack, packed);
        }
    }

    /**
     * Closes the HID connection, swaps in a TLV manager for the same context, and opens it with no
     * callback. The result therefore passes through handleOpenResult again and, now on the TLV
     * channel, is posted to the status handler. It runs on the UI thread, from onPostExecute.
     */
    private void switchToTlvMode() {
        mCommManager.closeDevice();
        LogUtils.write(TAG, "Close device in HID mode");
        commChannel = CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV;
        mCommManager = CommunicationManagerBase.getInstance(commChannel, context);
        new OpenDeviceTask(null).executeOnThreadPool();
    }

    /**
     * Reads eighteen consecutive 4-byte counters, so a full reply is 72 bytes, and reuses one word
     * buffer for all of them. A shorter reply stops at the first counter that does not fit and
     * adds InvalidCommandResponse, keeping the counters already read.
     */
    private EnumMap<Parameter, Object> parseDeviceStatistics(final byte[] data) {
        EnumMap<Parameter, Object> statistics = new EnumMap<Parameter, Object>(Parameter.class);

        byte[] word = new byte[4];

        int offset = 0;
        try {
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountPowerON, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountKeyHit, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountTotalSwipes, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountAudioJackInsertions, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountUSBEvent, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountBadSwipes, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountFallbackSwipes, HexUtils.byteArrayToInt(word));
            offset += 4;

            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountChipInsertions, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountPowerOnFailForChipCards, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountAPDUFailForChipCards, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountRFWupa, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountClessActivateFail, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountClessAPDUFail, HexUtils.byteArrayToInt(word));
            offset += 4;

            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountCharges, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountBluetoothConnectionsLost, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountOutOfBattery, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountCompleteCharge, HexUtils.byteArrayToInt(word));
            offset += 4;
            System.arraycopy(data, offset, word, 0, 4);
            statistics.put(Parameter.SystemCountCommands, HexUtils.byteArrayToInt(word));
        } catch (Exception ex) {
            LogUtils.write("parseDeviceStatistics", ex);
            statistics.put(Parameter.ResponseCode, ResponseCode.Error);
            statistics.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        }

        return statistics;
    }

    @Override
    public void updateFirmware(String firmwareFileName, DeviceResponseHandler responseHandler) {
        // Answered at once on the calling thread with NOT_SUPPORTED_BY_READER. The handler is
        // called directly rather than through postResponseOnUiThread, so the initialized flag is
        // not checked and a null handler throws.
        EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);
        outcome.put(Parameter.Command, Command.UpdateFirmware);
        outcome.put(Parameter.ResponseCode, ResponseCode.Error);
        outcome.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(outcome);
    }

    @Override
    public void getBatteryStatus(final DeviceResponseHandler responseHandler) {
        new EmvCommandSender(Command.BatteryInfo, getBatteryStatusCommand(), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler responseHandler) {
        // Same local not-supported answer as updateFirmware; no command is sent.
        EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);
        outcome.put(Parameter.Command, Command.DeviceStatistics);
        outcome.put(Parameter.ResponseCode, ResponseCode.Error);
        outcome.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(outcome);
    }

    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler) {
        // Same local not-supported answer as updateFirmware; no command is sent.
        EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);
        outcome.put(Parameter.Command, Command.EnableFirmwareUpdateMode);
        outcome.put(Parameter.ResponseCode, ResponseCode.Error);
        outcome.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(outcome);
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    /**
     * The NFC and RKI flags gate the contactless and key-injection methods, which answer through
     * sendCommandNotSupportedError instead of sending anything.
     */
    protected abstract boolean supportsNFC();

    protected abstract boolean supportsRKI();

    protected abstract boolean supportsAudioJackInterface();

    protected abstract boolean supportsUSBInterface();

    /**
     * Sets the last timestamp of successful interaction which
     * is used to check if the connection should be set up again.
     */
    protected void setLastSuccessfulInteractionTimestamp() {
        lastInteractionNanos = System.nanoTime();
    }

    /**
     * Checks if connection setup is required, that is if more than 170 seconds
     * have passed since the last successful interaction with device.
     *
     * @return <b>true</b> if connection setup is required, <b>false</b> otherwise.
     */
    protected boolean shouldSetupConnection() {
        // Example: after a reply at time T, a send at T + 171 s gives a difference above
        // 170000000000 ns, so the connection is set up again; at T + 100 s it is not.
        return (System.nanoTime() - lastInteractionNanos) > 170000000000L;
    }

    boolean isHeadsetPlugged() {
        return headsetPlugged;
    }

    //*********************************CALIBRATION SPECIFIC**********************************

    /**
     * Starts calibrating communications parameters procedure.
     *
     * @param context  the context.
     * @param listener the listener.
     */
    @Override
    public void startCalibration(Context context, final CalibrationListener listener) {
        // Calibration always uses the audio-jack manager obtained with the application context,
        // independent of mCommManager; results reach the listener through
        // CalibrationCallbackAdapter.
        CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK,
                context.getApplicationContext()).
                calibrateCommParameter("", new CalibrationCallbackAdapter(listener));
    }

    /**
     * Stops calibrating the device communication parameters.
     */
    @Override
    public void stopCalibration(Context context) {
        CommunicationManagerBase manager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK,
                context.getApplicationContext());
        manager.stopCalibrate();
    }
    //*********************************************************************************

    @Override
    public void configureContactlessTransactionOptions(Boolean enableCompleteCardRemovalWarningMessage, Boolean enableDiscoveryErrorTapCard, Boolean enableLedAnimation, Boolean enableMobileContactlessPayments, Boolean enableSmallInterfaceWarningMessage, Boolean enableSpeedFlag, Boolean enableSplitAmountTransactionsWarningMessage, Boolean enableSplitAmountVisionWarning, Boolean enableVisualTargetComplete, DeviceResponseHandler responseHandler) {

        // Delegates with -1 as the card removal timeout, which leaves the timeout out of the
        // command.
        this.configureContactlessTransactionOptions(enableCompleteCardRemovalWarningMessage, enableDiscoveryErrorTapCard, enableLedAnimation, enableMobileContactlessPayments, enableSmallInterfaceWarningMessage, enableSpeedFlag, enableSplitAmountTransactionsWarningMessage, enableSplitAmountVisionWarning, enableVisualTargetComplete, -1, responseHandler);
    }

    /**
     * Configures contactless transaction options on Landi readers.
     *
     * @param cardRemovalTimeout card removal timeout, a negative value leaves it out of the command.
     * @param responseHandler    the response handler.
     */
    @Override
    public void configureContactlessTransactionOptions(Boolean enableCompleteCardRemovalWarningMessage, Boolean enableDiscoveryErrorTapCard, Boolean enableLedAnimation, Boolean enableMobileContactlessPayments, Boolean enableSmallInterfaceWarningMessage, Boolean enableSpeedFlag, Boolean enableSplitAmountTransactionsWarningMessage, Boolean enableSplitAmountVisionWarning, Boolean enableVisualTargetComplete, Integer cardRemovalTimeout, DeviceResponseHandler responseHandler) {
        // This overload sends double positive acknowledge and continuous mode both disabled.
        this.configureContactlessTransactionOptions(enableCompleteCardRemovalWarningMessage, enableDiscoveryErrorTapCard, enableLedAnimation, enableMobileContactlessPayments, enableSmallInterfaceWarningMessage, enableSpeedFlag, enableSplitAmountTransactionsWarningMessage, enableSplitAmountVisionWarning, enableVisualTargetComplete, false, false, cardRemovalTimeout, responseHandler);
    }

    /**
     * Configures contactless transaction options on Landi readers.
     *
     * @param cardRemovalTimeout card removal timeout, a negative value leaves it out of the command.
     * @param responseHandler    the response handler.
     */
    @Override
    public void configureContactlessTransactionOptions(Boolean enableCompleteCardRemovalWarningMessage, Boolean enableDiscoveryErrorTapCard, Boolean enableLedAnimation, Boolean enableMobileContactlessPayments, Boolean enableSmallInterfaceWarningMessage, Boolean enableSpeedFlag, Boolean enableSplitAmountTransactionsWarningMessage, Boolean enableSplitAmountVisionWarning, Boolean enableVisualTargetComplete, Boolean enableDoublePositiveAcknowledge, Boolean enableContinuousModeOperation, Integer cardRemovalTimeout, DeviceResponseHandler responseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.ConfigureContactlessTransaction, responseHandler);
            return;
        }

        // Only the upper limit is checked here; any negative value means no timeout field, as the
        // format step below shows.
        if (cardRemovalTimeout > 65535) {
            EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);
            outcome.put(Parameter.Command, Command.ConfigureContactlessTransaction);
            outcome.put(Parameter.ResponseCode, ResponseCode.Error);
            outcome.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, outcome);
            return;
        }

        // First option byte: each enabled flag sets one bit. Example: LED animation and mobile
        // payments only give 0x02 | 0x01 = 03.
        byte cmdParam11 = 0;

        if (enableDoublePositiveAcknowledge) {
            cmdParam11 |= 0x10;
        }

        if (enableContinuousModeOperation) {
            cmdParam11 |= 0x08;
        }

        if (enableCompleteCardRemovalWarningMessage) {
            cmdParam11 |= 0x40;
        }

        if (enableDiscoveryErrorTapCard) {
            cmdParam11 |= 0x04;
        }

        if (enableLedAnimation) {
            cmdParam11 |= 0x02;
        }

        if (enableMobileContactlessPayments) {
            cmdParam11 |= 0x01;
        }

        // Second option byte, built the same way. Example: speed flag and visual target complete
        // give 0x10 | 0x01 = 11.
        byte cmdParam12 = 0;

        if (enableSmallInterfaceWarningMessage) {
            cmdParam12 |= 0x80;
        }

        if (enableSpeedFlag) {
            cmdParam12 |= 0x10;
        }

        if (enableSplitAmountTransactionsWarningMessage) {
            cmdParam12 |= 0x08;
        }

        if (enableSplitAmountVisionWarning) {
            cmdParam12 |= 0x04;
        }

        if (enableVisualTargetComplete) {
            cmdParam12 |= 0x01;
        }

        String commandData;

        // With a timeout, the length field is 0004 and two timeout bytes follow the option bytes;
        // without it the length is 0002. Example: options 03 and 11 with a timeout of 5000 give
        // FF812400000403111388 followed by 00.
        if (-1 < cardRemovalTimeout) {
            commandData = String.format("FF8124000004%02X%02X%04X00", cmdParam11 & 0xFF, cmdParam12 & 0xFF, cardRemovalTimeout);
        } else {
            commandData = String.format("FF8124000002%02X%02X00", cmdParam11 & 0xFF, cmdParam12 & 0xFF);
        }

        new EmvCommandSender(Command.ConfigureContactlessTransaction, commandData, mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Configures the list of parameters returned in the Contactless Online DOL data.
     *
     * @param contactlessOnlineDOLList {@link List} of {@link Parameter} representing
     *                                 the list of parameter to include for contactless card Online DOL data.
     * @param responseHandler          {@link DeviceResponseHandler} representing the callback invoked with the response.
     */
    @Override
    public void setContactlessOnlineDOL(List<Parameter> contactlessOnlineDOLList, DeviceResponseHandler responseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.ConfigureContactlessOnlineDOLData, responseHandler);
            return;
        }

        // As with the contact DOLs, the caller's list loses KSN and EncryptedTrack before the
        // command is built from it.
        setExpectedContactlessOnlineDOL(contactlessOnlineDOLList);
        String dolData = getConfigureDOLListCommand(Command.ConfigureContactlessOnlineDOLData, contactlessOnlineDOLList);
        new EmvCommandSender(Command.ConfigureContactlessOnlineDOLData, dolData, mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Configures the list of parameters returned in the Contactless Response DOL data.
     *
     * @param contactlessResponseDOLList {@link List} of {@link Parameter} representing
     *                                   the list of parameter to include for contactless card Response DOL data.
     * @param responseHandler            {@link DeviceResponseHandler} representing the callback invoked with the response.
     */
    @Override
    public void setContactlessResponseDOL(List<Parameter> contactlessResponseDOLList, DeviceResponseHandler responseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.ConfigureContactlessResponseDOLData, responseHandler);
            return;
        }

        setExpectedContactlessResponseDOL(contactlessResponseDOLList);
        String dolData = getConfigureDOLListCommand(Command.ConfigureContactlessResponseDOLData, contactlessResponseDOLList);
        new EmvCommandSender(Command.ConfigureContactlessResponseDOLData, dolData, mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Enables contactless payments on the reader.
     *
     * @param responseHandler Device response handler with all the data found in the response.
     */
    @Override
    public void enableContactless(DeviceResponseHandler responseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.EnableContactless, responseHandler);
            return;
        }

        new EmvCommandSender(Command.EnableContactless, getEnableContactlessCommand(true), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Disables contactless payments on the reader.
     *
     * @param responseHandler Device response handler with all the data found in the response.
     */
    @Override
    public void disableContactless(DeviceResponseHandler responseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.DisableContactless, responseHandler);
            return;
        }

        new EmvCommandSender(Command.DisableContactless, getEnableContactlessCommand(false), mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
    }

    /**
     * Configures User Interface Option.
     *
     * @param customDisplayBackLightDuration  duration in seconds; sent to the reader in milliseconds.
     * @param userInterfaceLanguage           the user interface language.
     * @param customDisplayStatus             {@link java.lang.Byte} representing Display Status.
     * @param defaultTransactionChoiceCommand {@link java.lang.Byte} representing Default transaction choice command, 0 or 1.
     * @param responseHandler                 Device response handler with all the data found in the response.
     */
    @Override
    public void setUserInterfaceOptions(Integer customDisplayBackLightDuration, LanguageCode userInterfaceLanguage, Byte customDisplayStatus, Byte defaultTransactionChoiceCommand, DeviceResponseHandler responseHandler) {

        // The duration is given in seconds and sent in milliseconds in two bytes, so it may be at
        // most 65 s. A language is required, and the default choice must be 0 or 1. Example: 10 s
        // becomes 10000, written as 2710.
        if (customDisplayBackLightDuration * 1000 <= 65535 && userInterfaceLanguage != null && (defaultTransactionChoiceCommand == 0 || defaultTransactionChoiceCommand == 1)) {
            customDisplayBackLightDuration = customDisplayBackLightDuration * 1000;

            // Display status and choice are one byte each, and the option block is wrapped in a
            // two-byte length and a trailing 00.
            String options = String.format("%04X%s%02X%02X", customDisplayBackLightDuration, userInterfaceLanguage.getISO689CodeInHex(), customDisplayStatus, defaultTransactionChoiceCommand);
            String command = String.format("%04X%s00", options.length() / 2, options);

            new EmvCommandSender(Command.ConfigureUserInterfaceOptions, "FF810600" + command, mTimeout).openAndSend(shouldSetupConnection(), LandiReader.this, new CommandResponseAdapter(responseHandler));
        } else {
            EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);
            outcome.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            outcome.put(Parameter.ResponseCode, ResponseCode.Error);
            outcome.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, outcome);
        }
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        // A type is reported only while the device is open; the transport is identified by the
        // manager's class, and any other class gives UNKNOWN.
        if (getCommManager() != null && isReady()) {
            if (getCommManager() instanceof BluetoothManager) {
                return CommunicationType.Bluetooth;
            } else if (getCommManager() instanceof AudioJackManager) {
                return CommunicationType.AudioJack;
            } else if (getCommManager() instanceof UsbManager_TLV) {
                return CommunicationType.Usb;
            } else {
                return CommunicationType.UNKNOWN;
            }
        } else {
            return CommunicationType.UNKNOWN;
        }
    }

    /**
     * Receives the open result in place of the status handler. When a callback is supplied,
     * handleOpenResult skips status posting and the RP450c HID handling.
     */
    interface OpenDeviceCallback {
        void onResult(final DeviceOpenStatus status);
    }

    /**
     * Bridges the library's calibration callback to the API listener: 0 maps to Succeeded, -2 to
     * Interrupted, and -1 or any other code to Failed.
     */
    private static class CalibrationCallbackAdapter implements CalibrateParamCallback {

        private final CalibrationListener listener;

        CalibrationCallbackAdapter(final CalibrationListener listener) {
            this.listener = listener;
        }

        private CalibrationResult toCalibrationResult(final int code) {
            switch (code) {
                case 0:
                    return CalibrationResult.Succeeded;

                case -1:
                    return CalibrationResult.Failed;

                case -2:
                    return CalibrationResult.Interrupted;

                default:
                    return CalibrationResult.Failed;
            }
        }

        @Override
        public void onComplete(int code, CommParameter parameter) {
            // Wraps the library's CommParameter so it can later be passed to initialize as
            // CalibrationParameters.
            listener.onComplete(toCalibrationResult(code), new CalibrationParameters(parameter));
        }

        @Override
        public void onInformation(String information) {
            listener.onInformation(information);
        }

        @Override
        public void onProgress(double progress) {
            listener.onProgress(progress);
        }
    }

    /**
     * Opens the device off the UI thread, then records the result in deviceStatus on the UI
     * thread. Without a callback it also reports the connection status and handles the RP450c
     * switch from HID to TLV.
     */
    private class OpenDeviceTask extends AsyncTask<Void, Void, Integer> {

        private final LandiReader.OpenDeviceCallback callback;

        private OpenDeviceTask(final LandiReader.OpenDeviceCallback callbackObject) {
            this.callback = callbackObject;
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            return openInBackground(params);
        }

        @Override
        protected void onPostExecute(final Integer value) {
            handleOpenResult(value);
        }

        protected Integer openInBackground(final Void... params) {
            return openCommDevice();
        }

        protected void handleOpenResult(final Integer returnValue) {
            deviceStatus = DeviceOpenStatus.fromValue(returnValue);
            LogUtils.write(LandiReader.TAG, "OpenDeviceTask:onPostExecute::deviceStatus::" + deviceStatus.toString());

            if (callback != null) {
                callback.onResult(deviceStatus);
            } else {
                boolean connected = false;
                String message = null;

                // Failure codes produce an error message and a disconnected event. Success records
                // the interaction time, so the next command does not set up the connection again.
                switch (deviceStatus) {
                    case OPEN_DEVICE_AUDIO_TRACK_FAILED:
                    case OPEN_DEVICE_AUDIO_RECORDFAILED:
                    case OPEN_DEVICE_FAILED:
                    case OPEN_DEVICE_FAILED_2:
                    case OPEN_DEVICE_FAILED_3:
                    case OPEN_DEVICE_SHAKE_FAILED:
                        message = "Landi OpenDevice Error::" + deviceStatus.toString();
                        break;

                    case OPEN_DEVICE_SUCCESS:
                        setLastSuccessfulInteractionTimestamp();
                        connected = true;

                        // In HID mode the boot command is sent straight after a successful open.
                        if (getType() == DeviceType.RP450c && commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
                            LogUtils.write(LandiReader.TAG, "Open device in HID mode::success");
                            // The following command will move the Landi RP450c reader to user mode.
                            List<Byte> command = ByteUtil.hexToBytes("F6000A8044DD5AA500FF0000001903");
                            mCommManager.exchangeData(command, 10000L);
                            LogUtils.write(LandiReader.TAG, "Sent boot command to force the reader to enter the user mode");
                        } else if (getType() == DeviceType.RP450c && commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {
                            LogUtils.write(LandiReader.TAG, "Open device in TLV mode::success");
                        }
                        break;

                    default:
                        break;

                }

                // An RP450c opened in USB HID mode is reopened in TLV mode.
                if (getType() == DeviceType.RP450c && commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
                    // Runs whatever the HID open returned, success or failure, and returns before
                    // posting; the status handler therefore hears only about the TLV open, which
                    // switchToTlvMode starts without a callback.
                    switchToTlvMode();
                    return;
                }

                postDeviceStatusOnUiThread(currentDeviceStatusHandler, connected, message);
            }
        }

        /**
         * Uses the thread-pool executor where the platform allows it, so the open can run
         * alongside other AsyncTasks instead of queuing behind them.
         */
        public void executeOnThreadPool() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                execute();
            }
        }
    }

    /**
     * Closes the transport in the background and marks the device not ready. Then, on the UI
     * thread, it reports a disconnect, may re-initialize, and completes a pending release.
     */
    private class CloseDeviceTask extends AsyncTask<Void, Void, Boolean> {

        private String errorMessage = null;

        private CloseDeviceTask(final String message) {
            errorMessage = message;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            return closeInBackground(params);
        }

        @Override
        protected void onPostExecute(final Boolean value) {
            handleCloseResult(value);
        }

        protected Boolean closeInBackground(final Void... params) {
            closeCommDevice();

            if (getCommChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
                closeAudioJackResources();
            }

            // Set on the background thread before the disconnect is posted, so isReady turns false
            // as soon as the close has run.
            deviceStatus = DeviceOpenStatus.OPEN_DEVICE_FAILED;
            LogUtils.write(LandiReader.TAG, "CloseDeviceTask::doInBackground::deviceStatus::" + deviceStatus);
            return true;
        }

        protected void handleCloseResult(final Boolean returnValue) {
            LogUtils.write(LandiReader.TAG, "CloseDeviceTask::onPostExecute::isHeadsetPluggedIn::" + headsetPlugged);
            // The error message is passed on only while the headset is plugged in; otherwise the
            // close is reported as a plain disconnect.
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, headsetPlugged ? errorMessage : null);

            // After an error on the audio jack, the initialized flag is set again, so responses
            // keep reaching handlers.
            if (errorMessage != null) {
                if (getCommChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
                    initialize(context, currentDeviceStatusHandler);
                }
            }

            // Release completion is signalled once and the handler is forgotten, so later closes
            // do not call it again.
            if (releaseHandler != null) {
                releaseHandler.done();
                releaseHandler = null;
            }
        }

        public void executeOnThreadPool() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                execute();
            }
        }
    }

    /**
     * Follows ACTION_HEADSET_PLUG broadcasts through their state extra: 0 is unplugged, 1 plugged,
     * and any other or missing value is ignored. Unplugging only clears the flag and does not
     * close the device.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                final int state = intent.getIntExtra("state", -1);

                switch (state) {
                    case 0:
                        LogUtils.write(LandiReader.TAG, "Headset is unplugged");
                        headsetPlugged = false;
                        break;

                    case 1:
                        LogUtils.write(LandiReader.TAG, "Headset is plugged");
                        headsetPlugged = true;

                        // Open the device on plug-in once the reader has been initialized.
                        if (initialized) {
                            startOpenDeviceTask(null);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * One adapter per command sent turns reader callbacks into EnumMap responses for its handler.
     * After the final response the handler is set to null, so any later callback on the same
     * adapter is dropped silently by postResponseOnUiThread. The private constructor carries the
     * original command and card data into a follow-up encrypted data status read.
     */
    class CommandResponseAdapter implements ResponseCallback {

        private final Command command;
        private DeviceResponseHandler handler;
        /**
         * Card data parsed before an encrypted data status read; it is merged into that read's
         * response on success and on failure.
         */
        private EnumMap<Parameter, Object> pendingCardData = null;

        private CommandResponseAdapter(final Command forCommand, final EnumMap<Parameter, Object> cardData, final DeviceResponseHandler responseHandler) {
            handler = responseHandler;
            command = forCommand;
            pendingCardData = cardData;
        }

        CommandResponseAdapter(final DeviceResponseHandler responseHandler) {
            this(null, null, responseHandler);
        }

        /**
         * Decides how KSN and encrypted track reach a card response. A reply with its own KSN
         * replaces lastCardData and is answered at once. Without one, the cached KSN and track
         * from earlier in the transaction are copied in. With no cache, an encrypted data status
         * read starts and answers later.
         */
        private void handleCardData(final Command command, final EnumMap<Parameter, Object> data) {
            if (hasKsn(data)) {
                lastCardData = buildCardData(data);

                // Packing happens only when the cached info has an encrypted track, so a reply
                // with only a KSN gets no PackedEncryptedTrack.
                if (lastCardData.hasEncryptedTrack()) {
                    packEncryptedTrack(data);
                }

                postResponseOnUiThread(handler, data);
                handler = null;
            } else {
                if (lastCardData != null) {
                    data.put(Parameter.KSN, lastCardData.getKsn());

                    if (lastCardData.hasEncryptedTrack()) {
                        data.put(Parameter.EncryptedTrack, lastCardData.getEncryptedTrack());
                        packEncryptedTrack(data);
                    }

                    postResponseOnUiThread(handler, data);
                    handler = null;
                } else {
                    // This adapter keeps its handler, but the follow-up adapter delivers the
                    // answer.
                    sendEncryptedDataStatus(command, data, handler);
                }
            }
        }

        @Override
        public void onCommandSent(final Command command, final String message) {
            LogUtils.write(LandiReader.TAG, "LandiCommandHandler::onCaseSent::Command::" + command.toString() + "::message::" + message);

            // Posts progress for each command sent; an automatic RP350x selection stays silent, so
            // the caller sees a single start-transaction flow.
            if (handler != null) {
                switch (command) {
                    case EMVStartTransaction:
                        postProgressOnUiThread(handler, ProgressMessage.PleaseInsertCard, " Command " + command.toString() + " sent. Please Insert Card after beep.");
                        break;

                    case EMVTransactionStop:
                        postProgressOnUiThread(handler, ProgressMessage.PleaseRemoveCard, " Command " + command.toString() + " sent. Please remove Card after beep.");
                        break;

                    case EMVFinalApplicationSelection:
                        if (!awaitingAidSelection) {
                            postProgressOnUiThread(handler, ProgressMessage.CommandSent, " Command " + command.toString() + " sent. Waiting for response.");
                        }
                        break;

                    case WaitForMagneticCardSwipe:
                        postProgressOnUiThread(handler, ProgressMessage.WaitingforCardSwipe, " Command " + command.toString() + " sent. Please swipe the card.");
                        break;

                    default:
                        postProgressOnUiThread(handler, ProgressMessage.CommandSent, " Command " + command.toString() + " sent. Waiting for response.");
                        break;
                }
            }
        }

        @Override
        public void onTimeout(final Command command, final String message) {
            LogUtils.write(LandiReader.TAG, "LandiCommandHandler::onCaseTimeout::Command::" + command.toString() + "::message::" + message);
            // A timed-out enable leaves RKI mode off.
            if (command.equals(Command.EnableRkiMode)) {
                isRkiModeEnabled = false;
            }

            // Any timeout ends the cancellable window and answers with ReaderTimeout.
            canCallCancelWait = false;
            EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);
            outcome.put(Parameter.Command, command);
            outcome.put(Parameter.ResponseCode, ResponseCode.Error);
            outcome.put(Parameter.ErrorCode, ErrorCode.ReaderTimeout);
            postResponseOnUiThread(handler, outcome);
            handler = null;
        }

        @Override
        public void onProgress(final Command command, final ProgressMessage messageType, final String message) {
            LogUtils.write(LandiReader.TAG, "LandiCommandHandler::onProgress::Command::" + command.toString() + "::message::" + message);
            postProgressOnUiThread(handler, messageType, message);
        }

        @Override
        public void onSuccess(final Command command, final byte[] response) {
            if (LogUtils.isEnabled()) {
                if (response != null && response.length > 0) {
                    LogUtils.write(LandiReader.TAG, "LandiCommandHandler::onSuccess::Command::" + command.toString() + "::message::" + ByteUtil.bytesToHex(response));
                } else {
                    LogUtils.write(LandiReader.TAG, "LandiCommandHandler::onSuccess::Command::" + command.toString());
                }
            }

            // Closes the cancellable window and records the time, which keeps
            // shouldSetupConnection false for the next 170 seconds.
            canCallCancelWait = false;
            setLastSuccessfulInteractionTimestamp();
            EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);
            byte[] priorityIndicatorBytes;

            outcome.put(Parameter.Command, command);
            outcome.put(Parameter.ResponseCode, ResponseCode.Success);

            switch (command) {
                case SubmitContactlessAIDsList:
                    // While AIDs remain, the next batch is sent with the same handler and no
                    // response is posted yet. Example: 7 contactless AIDs go out as batches of 5
                    // and 2, and the handler gets one Success after the second.
                    if (hasPendingAids(command)) {
                        sendAidBatch(command, handler);
                        return;
                    } else {
                        postResponseOnUiThread(handler, outcome);
                        handler = null;
                        return;
                    }

                case SubmitAIDsList:
                    if (hasPendingAids(command)) {
                        sendAidBatch(command, handler);
                        return;
                    } else {
                        postResponseOnUiThread(handler, outcome);
                        handler = null;
                        return;
                    }

                case EMVStartTransaction:
                case EMVFinalApplicationSelection:
                    // Parsed with the DOL lists current when the reply arrives, so changing a DOL
                    // while a transaction runs changes how this reply is read.
                    outcome.putAll(parseCommandResponse(command, amountDOL, responseDOL, onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, response));
                    if (outcome.containsKey(Parameter.ResponseType)) {
                        ResponseType type = (ResponseType) outcome.get(Parameter.ResponseType);

                        switch (type) {
                            case CONTACTLESS_ONLINE_DOL:
                            case CONTACTLESS_RESPONSE_DOL:
                                postProgressOnUiThread(handler, ProgressMessage.TapDetected, null);
                                handleCardData(command, outcome);
                                return;

                            case CONTACT_RESPONSE_DOL:
                            case CONTACT_ONLINE_DOL:
                                handleCardData(command, outcome);
                                return;

                            case MAGNETIC_CARD_DATA:
                                postProgressOnUiThread(handler, ProgressMessage.SwipeDetected, "Card swipe detected. Sending encrypted data status command...");
                                handleCardData(command, outcome);
                                return;

                            case LIST_OF_AIDS:
                                // On RP350x a known AID from the list is selected right away.
                                String aid = findKnownAid((List<ApplicationIdentifier>) outcome.get(Parameter.ListOfApplicationIdentifiers));
                                // Auto-selection applies only on RP350x when a known AID is in the
                                // list. The selection goes through sendCommand with this adapter's
                                // handler, which receives its result, and awaitingAidSelection
                                // marks it as automatic.
                                if (getType() == DeviceType.RP350x && aid != null) {
                                    awaitingAidSelection = true;
                                    Map<Parameter, Object> params = new HashMap<Parameter, Object>();
                                    params.put(Parameter.Command, Command.EMVFinalApplicationSelection);
                                    params.put(Parameter.ApplicationIdentifier, aid);
                                    sendCommand(params, handler);
                                    return;
                                }

                                // Otherwise the caller must choose an AID and send
                                // EMVFinalApplicationSelection itself.
                                postResponseOnUiThread(handler, outcome);
                                handler = null;
                                return;

                            case CONTACT_AMOUNT_DOL:
                                // On RP350x an unknown AID whose priority indicator has bit 0x80 set is reported as a
                                // one-item AID list; the response is kept for the following application selection.
                                if (getType() == DeviceType.RP350x) {
                                    switch (command) {
                                        case EMVStartTransaction:
                                            // Needs the AID, label and priority indicator in the
                                            // parsed amount DOL; the first priority byte decides.
                                            if (outcome.containsKey(Parameter.ApplicationIdentifier) && outcome.containsKey(Parameter.ApplicationLabel) && outcome.containsKey(Parameter.ApplicationPriorityIndicator)) {
                                                priorityIndicatorBytes = HexUtils.convertHexToByteArray(outcome.get(Parameter.ApplicationPriorityIndicator).toString());
                                                List<ApplicationIdentifier> aids = new ArrayList<ApplicationIdentifier>();
                                                aids.add(new ApplicationIdentifier(outcome.get(Parameter.ApplicationIdentifier).toString(), outcome.get(Parameter.ApplicationPriorityIndicator).toString(), outcome.get(Parameter.ApplicationLabel).toString()));

                                                // Example: priority 81 has bit 0x80 set, so for an
                                                // AID not in KNOWN_AIDS the reply is kept in
                                                // pendingResponse and the caller gets a one-item
                                                // LIST_OF_AIDS; selecting that AID later replays the
                                                // kept reply. Priority 01 skips this and returns the
                                                // amount DOL.
                                                if ((priorityIndicatorBytes[0] & 0x80) > 0 && findKnownAid(aids) == null) {
                                                    selectedAid = outcome.get(Parameter.ApplicationIdentifier).toString();
                                                    pendingResponse = response;

                                                    outcome.clear();
                                                    outcome.put(Parameter.Command, Command.EMVStartTransaction);
                                                    outcome.put(Parameter.ResponseCode, ResponseCode.Success);
                                                    outcome.put(Parameter.ResponseType, ResponseType.LIST_OF_AIDS);
                                                    outcome.put(Parameter.CardType, CardType.ContactEMV);
                                                    outcome.put(Parameter.ListOfApplicationIdentifiers, aids);

                                                    // Goes through this adapter's onProgress, which logs
                                                    // it and forwards it to the handler.
                                                    onProgress(Command.EMVStartTransaction, ProgressMessage.ApplicationSelectionStarted, "C001");
                                                }
                                            }
                                            break;

                                        case EMVFinalApplicationSelection:
                                            if (awaitingAidSelection) {
                                                // Report the selection as part of the started transaction.
                                                outcome.put(Parameter.Command, Command.EMVStartTransaction);
                                                awaitingAidSelection = false;
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                }

                                postResponseOnUiThread(handler, outcome);
                                handler = null;
                                return;

                            default:
                                postResponseOnUiThread(handler, outcome);
                                handler = null;
                                return;
                        }
                    }

                    // Reached when parsing stopped before a ResponseType was set, for example on
                    // an empty reply.
                    postResponseOnUiThread(handler, outcome);
                    handler = null;
                    return;

                case EMVTransactionData:
                case EMVCompleteTransaction:
                    outcome.putAll(parseCommandResponse(command, amountDOL, responseDOL, onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, response));
                    // These replies always go through handleCardData, whatever ResponseType
                    // parsing produced.
                    handleCardData(command, outcome);
                    return;

                case EnableRkiMode:
                    // Recorded before the generic answer at the end of the method; triggerRki
                    // passes it on.
                    isRkiModeEnabled = true;
                    break;

                case WaitForMagneticCardSwipe:
                    outcome.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                    // Swipe data parsed here never contains a KSN, so an encrypted data status
                    // read always follows and supplies the answer.
                    outcome.putAll(parseReadMagneticCardDataCommandResponse(response));
                    postProgressOnUiThread(handler, ProgressMessage.SwipeDetected, "Card swipe detected. Sending encrypted data status command...");
                    sendEncryptedDataStatus(command, outcome, handler);
                    return;

                case EncryptedDataStatus:
                    // The answer carries the command that started the chain, kept in this
                    // adapter's command field, rather than EncryptedDataStatus.
                    outcome.put(Parameter.Command, this.command);
                    if (pendingCardData != null) {
                        outcome.putAll(this.pendingCardData);
                    }
                    // Status fields are merged last, so a KSN from the status read replaces any
                    // KSN from the earlier data.
                    outcome.putAll(parseEncryptedDataStatusCommandResponse(response));

                    // Cached for the rest of the transaction, so later replies without a KSN can
                    // reuse it without another status read.
                    LandiReader.this.lastCardData = buildCardData(outcome);

                    if (LandiReader.this.lastCardData.hasEncryptedTrack()) {
                        packEncryptedTrack(outcome);
                    }

                    postResponseOnUiThread(handler, outcome);
                    handler = null;
                    return;

                case ReadVersion:
                    // Stored before answering, so later readVersion calls are served from this map
                    // until clearCaches runs.
                    readVersionCache = parseReaderVersion(response);
                    outcome.putAll(readVersionCache);
                    break;

                case ReadCapabilities:
                    capabilitiesCache = parseReaderCapabilities(response);
                    outcome.putAll(capabilitiesCache);
                    break;

                case RawCommand:
                    if (response != null && response.length > 0) {
                        outcome.put(Parameter.RawResponse, ByteUtil.bytesToHex(response));
                        // The status word 9000 is appended on success; in onError the error code's
                        // value is appended instead.
                        outcome.put(Parameter.RawResponseWithResponseCode, ByteUtil.bytesToHex(response) + "9000");
                    }

                    postResponseOnUiThread(handler, outcome);
                    handler = null;
                    return;

                case KeyPadControl:
                    // An empty reply is reported as PIN_BY_PASS. Otherwise the parser is chosen by
                    // the PIN type of the current keypad control, and any other type adds nothing.
                    if (response != null && response.length != 0) {
                        if (getKeypadControl() != null && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN) {
                            outcome.putAll(parseEncryptedPinBlock(ByteUtil.bytesToHex(response)));
                        }

                        if (getKeypadControl() != null && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN) {
                            outcome.putAll(parsePinBlock(ByteUtil.bytesToHex(response)));
                        }
                    } else {
                        outcome.put(Parameter.ResponseCode, ResponseCode.Error);
                        outcome.put(Parameter.ErrorCode, ErrorCode.PIN_BY_PASS);
                    }

                    postResponseOnUiThread(handler, outcome);
                    handler = null;
                    return;

                case BatteryInfo:
                    // The whole reply is read as one integer.
                    outcome.put(Parameter.BatteryLevel, HexUtils.byteArrayToInt(response));
                    break;

                case RetrieveKSN:
                    outcome.put(Parameter.KSN, ByteUtil.bytesToHex(response));
                    break;

                case CollectKeyedCardData:
                    outcome.putAll(parseKeyedCardData(response));
                    break;

                case ReadKeyMappingInfo:
                    outcome.putAll(parseKeyMappingInfo(response));
                    break;

                case ReadCertificateFilesVersion:
                    outcome.putAll(parseCertificateFilesVersion(response));
                    break;

                case DeviceStatistics:
                    outcome.putAll(parseDeviceStatistics(response));
                    break;

                default:
                    break;
            }

            postResponseOnUiThread(handler, outcome);
            handler = null;
        }

        @Override
        public void onError(final Command command, final ErrorCode errorCode, final String message, final byte[] response) {
            if (LogUtils.isEnabled()) {
                if (response != null && response.length > 0) {
                    LogUtils.write(LandiReader.TAG, "LandiCommandHandler::onError::Command::" + command.toString() + "::errorCode::" + errorCode + "::message::" + message + "::response::" + ByteUtil.bytesToHex(response));
                } else {
                    LogUtils.write(LandiReader.TAG, "LandiCommandHandler::onError::Command::" + command.toString() + "::errorCode::" + errorCode + "::message::" + message);
                }
            }

            canCallCancelWait = false;
            // Errors also refresh the interaction time, so the connection is not set up again for
            // the next command.
            setLastSuccessfulInteractionTimestamp();
            EnumMap<Parameter, Object> outcome = new EnumMap<Parameter, Object>(Parameter.class);
            // For a failed encrypted data status read, the earlier card data and original command
            // are answered instead, keeping the response code stored with that data and adding no
            // error code.
            if (Command.EncryptedDataStatus == command && pendingCardData != null) {
                outcome.put(Parameter.Command, this.command);
                outcome.putAll(this.pendingCardData);
            }

            if (Command.EncryptedDataStatus != command) {
                outcome.put(Parameter.Command, command);
                outcome.put(Parameter.ResponseCode, ResponseCode.Error);
                outcome.put(Parameter.ErrorCode, errorCode);
            }

            // A lost reader is answered at once and the device is closed; the close then reports
            // the disconnect to the status handler.
            if (ErrorCode.CardReaderNotConnected == errorCode) {
                postResponseOnUiThread(handler, outcome);
                handler = null;
                startCloseDeviceTask(message);
                return;
            }

            switch (command) {
                case EMVStartTransaction:
                case EMVTransactionData:
                case EMVCompleteTransaction:
                case EMVFinalApplicationSelection:
                    try {
                        // Card data in an error reply is still parsed, and dispatchError then
                        // decides whether a status read follows.
                        outcome.putAll(parseCommandResponse(command, amountDOL, responseDOL, onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, response));
                    } catch (Exception ex) {
                        LogUtils.write(LandiReader.TAG, ex);
                    }

                    dispatchError(outcome, errorCode, message, command);
                    break;

                case WaitForMagneticCardSwipe:
                    outcome.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                    outcome.putAll(parseReadMagneticCardDataCommandResponse(response));
                    dispatchError(outcome, errorCode, message, command);
                    break;

                case EnableRkiMode:
                    isRkiModeEnabled = false;
                    postResponseOnUiThread(handler, outcome);
                    handler = null;
                    break;

                case RawCommand:
                    if (response != null && response.length > 0) {
                        outcome.put(Parameter.RawResponse, ByteUtil.bytesToHex(response));
                        outcome.put(Parameter.RawResponseWithResponseCode, ByteUtil.bytesToHex(response) + errorCode.getValue());
                    }

                    postResponseOnUiThread(handler, outcome);
                    handler = null;
                    break;

                default:
                    postResponseOnUiThread(handler, outcome);
                    handler = null;
                    break;
            }
        }

        private void dispatchError(final EnumMap<Parameter, Object> data, final ErrorCode errorCode, final String message, final Command command) {
            // A cancelled command is reported as it is; otherwise the encrypted data status is read first.
            if (errorCode == ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand) {
                // The cancelled command is answered with the data parsed so far; no status read
                // follows.
                postResponseOnUiThread(handler, data);
                handler = null;
            } else {
                sendEncryptedDataStatus(command, data, handler);
            }
        }
    }

    /**
     * Transport-level callback given to openDevice: an error starts a close, received data only
     * refreshes the interaction time and is logged, and the other events are just logged.
     */
    private class ConnectionCallback implements CommunicationCallBack {

        @Override
        public void onError(int errorCode, String msg) {
            LogUtils.write(LandiReader.TAG, "LandiReaderConnectionHandler::onError::" + ErrorCode.getEnum(errorCode) + "::message::" + msg);

            // The library's message becomes the close error message, which reaches the status
            // handler only while the headset is plugged in.
            startCloseDeviceTask(msg);
        }

        @Override
        public void onProgress(byte[] data) {
            String progressMessage = ByteUtil.bytesToHex(data);
            LogUtils.write(LandiReader.TAG, "LandiReaderConnectionHandler::onProgress::" + progressMessage);
        }

        @Override
        public void onReceive(byte[] data) {
            LogUtils.write(LandiReader.TAG, "LandiReaderConnectionHandler::onReceive::");
            String dataReceived = "";
            // Updated before parsing, so even a frame that fails to parse counts as interaction.
            setLastSuccessfulInteractionTimestamp();
            try {
                // The data hex or status word is only logged; no response handler sees it here.
                ApduResponse apduResponse = new ApduResponse(data);
                if (apduResponse.isSuccess()) {
                    dataReceived = apduResponse.getDataHex();
                    LogUtils.write(LandiReader.TAG, "LandiReaderConnectionHandler::onReceive::" + dataReceived);
                } else {
                    dataReceived = apduResponse.getStatusWord();
                    LogUtils.write(LandiReader.TAG, "LandiReaderConnectionHandler::onReceive::" + dataReceived);
                }
            } catch (Exception ex) {
                LogUtils.write(LandiReader.TAG, ex);
            }
        }

        @Override
        public void onSendOK() {
            LogUtils.write(LandiReader.TAG, "LandiReaderConnectionHandler::onSendOK::");
        }

        @Override
        public void onTimeout() {
            LogUtils.write(LandiReader.TAG, "LandiReaderConnectionHandler::onTimeout::");

        }
    }
}
