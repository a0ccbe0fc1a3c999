/*
 * Sends one hex-encoded APDU command to a connected reader and relays the outcome to a
 * ResponseCallback. openAndSend checks the command and the connection and can first open the
 * device asynchronously. sendHexCommand then parses the hex, announces the send, stores the
 * callback and starts the exchange with this object as the communication callback. The library's
 * later onReceive, onError, onTimeout and onProgress calls all report through that stored
 * callback, so it must be set before exchangeData runs. Progress bytes are turned into
 * ProgressMessage values through the inherited getEnum.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.List;

class EmvCommandSender extends ProgressMessageMapper implements CommunicationCallBack {
    private final static String logTag = EmvCommandSender.class.getSimpleName();
    private final Command command;       // Command to be sent.
    /**
     * Converted from seconds in the constructor; for example, 30 seconds becomes 30000 ms.
     */
    private final int timeoutMillis;      // Response timeout.
    private final String hexCommand;   // Data contains APDU command in hex formatted string.
    /**
     * Set in sendHexCommand and read by every communication callback method.
     */
    protected ResponseCallback callback;

    EmvCommandSender(Command command, String hexCommand, int timeoutSeconds) {
        this.command = command;
        this.hexCommand = hexCommand;
        this.timeoutMillis = timeoutSeconds * 1000;
    }

    /**
     * Each failure before sending (a null command, a missing or disconnected manager, or a failed
     * open) is reported straight to the given callback with an error code and null data.
     */
    void openAndSend(boolean openDevice, LandiReader connectedReader, final ResponseCallback callback) {
        if (hexCommand == null) {
            callback.onResponse(getCommand(), ErrorCode.InvalidParameters, "", null);
            return;
        }

        final CommunicationManagerBase manager = connectedReader == null ? null : connectedReader.mCommManager;
        if (manager == null || !manager.isConnected()) {
            callback.onResponse(getCommand(), ErrorCode.CardReaderNotConnected, "", null);
            return;
        }

        if (openDevice) {
            LogUtils.write(logTag, "openDevice::" + openDevice);
            // Opening runs asynchronously, and the command is sent from the result handler only
            // once the open succeeds.
            connectedReader.startOpenDeviceTask(new LandiReader.OpenDeviceCallback() {
                @Override
                public void onResult(DeviceOpenStatus response) {
                    switch (response) {
                        case OPEN_DEVICE_SUCCESS: {
                            EmvCommandSender.this.sendHexCommand(hexCommand, manager, callback);
                            break;
                        }
                        default:
                            callback.onResponse(getCommand(), ErrorCode.CardReaderNotConnected, "", null);
                            break;
                    }
                }
            });
        } else {

            sendHexCommand(hexCommand, manager, callback);
        }
    }

    public Command getCommand() {
        return command;
    }

    @Override
    public void onError(int error, String msg) {
        LogUtils.write(logTag, "onError::msgInt::" + error + "::msg::" + msg);
        // Maps the numeric code first; the checks below override it for codes treated as a lost
        // connection.
        ErrorCode errCode = ErrorCode.getEnum(error);

        // Error 12 is logged but produces no callback at all.
        if (12 == error) {
            return;
        }

        if (20 == error || 17 == error || 16 == error || 15 == error || 14 == error) {
            errCode = ErrorCode.CardReaderNotConnected;

        } else if (-10 == error && msg.equals("usb device unpluged")) {
            errCode = ErrorCode.CardReaderNotConnected;
        }

        callback.onResponse(getCommand(), errCode, msg, null);
    }

    @Override
    public void onReceive(byte[] data) {
        LogUtils.write(logTag, "onReceive::data::" + ByteUtil.bytesToHex(data));
        try {
            ApduResponse response = new ApduResponse(data);
            ErrorCode errorCode = response.getErrorCode();
            // Besides a success status, the card-not-yet-valid, RSA-key-not-found and expired-card
            // statuses are also delivered as normal responses with the payload. That payload may
            // be null when only a status word arrived.
            if (response.isSuccess() || errorCode == ErrorCode.CardNotYetValid || errorCode == ErrorCode.RSAKeyNotFound ||
                    errorCode == ErrorCode.CardExpired) {

                callback.onResponse(getCommand(), response.getData());

            } else {
                String statusWord = response.getStatusWord();
                callback.onResponse(getCommand(), response.getErrorCode(), "Error Message: " + statusWord, response.getData());
            }
        } catch (Exception e) {
            LogUtils.write(logTag, e);
            callback.onResponse(getCommand(), ErrorCode.InvalidCommandResponse, "received empty response", null);
        }
    }

    @Override
    public void onSendOK() {
        LogUtils.write(logTag, "Send OK");
    }

    @Override
    public void onTimeout() {
        LogUtils.write(logTag, "onTimeout");
        callback.onTimeout(getCommand(), "Timeout exceeded");
    }

    @Override
    public void onProgress(byte[] data) {
        // Progress bytes become uppercase hex before mapping; for example, C0 00 becomes C000,
        // which maps to CardInserted because the comparison ignores case.
        String message = ByteUtil.bytesToHex(data);
        LogUtils.write(logTag, "onProgress: " + message);
        callback.onProgress(command, getEnum(message), message);
    }

    private void sendHexCommand(String hexCommand, CommunicationManagerBase manager, final ResponseCallback callback) {
        if (manager == null) {
            callback.onResponse(getCommand(), ErrorCode.CardReaderNotConnected, "", null);
            return;
        }
        // Build APDU command
        List<Byte> bytes = ByteUtil.hexToBytes(hexCommand.replaceAll(" ", ""));
        if (bytes == null || bytes.size() <= 0) {
            callback.onResponse(getCommand(), ErrorCode.InvalidParameters, "", null);
            return;
        }

        // current command sent message
        callback.onSend(getCommand(), hexCommand);
        // Set callback to receive the response.
        this.callback = callback;

        LogUtils.write(logTag, "sendCmd::timeout" + timeoutMillis);
        int resultCode = manager.exchangeData(bytes, timeoutMillis, this);

        // A nonzero result from exchangeData means the exchange did not start, so the caller gets
        // a DeviceBusy progress and then a CardReaderNotConnected response.
        if (resultCode != 0) {
            this.callback.onProgress(command, ProgressMessage.DeviceBusy, null);
            callback.onResponse(getCommand(), ErrorCode.CardReaderNotConnected, "", null);
        }
    }

    @Override
    public String toString() {
        return command.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        EmvCommandSender other = (EmvCommandSender) obj;
        // Two senders are equal when they are the same class and carry the same command, whatever
        // their hex text or timeout.
        return getCommand() == other.getCommand();
    }
}
