/*
 * Device manager for the RP750x reader, built on the shared Landi base. One shared instance is
 * created on first request, and its display and keypad controls are also created once and then
 * reused. The capability flags allow audio jack, NFC and USB, and allow remote key injection on
 * every channel except the audio jack. The display and keypad controls build hex command strings,
 * prefixing payloads with a byte count derived from the hex length, and send them through
 * EmvCommandSender with the manager's timeout.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.EnumMap;
import java.util.Map;

public final class RP750XDeviceManager extends LandiDeviceManagerBase
{
    private static DeviceManager instance;

    public static DeviceManager getInstance () {
        // Created on first call and returned unchanged afterwards; the constructor is private, so
        // this is the only way to get a manager.
        if (instance == null)
            instance = new RP750XDeviceManager();
        return instance;
    }

    private RP750XDeviceManager () {

    }

    @Override
    public final DeviceType getType () {
        return DeviceType.RP750x;
    }

    @Override
    public final DisplayControl getDisplayControl() {
        // Created once and kept, so calling initialize again reuses the same display control.
        if (mDisplayControl == null)
            mDisplayControl = new RP750XDisplayControl(this);
        return mDisplayControl;
    }

    @Override
    public final KeyPadControl getKeypadControl () {
        if (mKeyPadControl == null)
            mKeyPadControl = new RP750XKeyPadControl(this);
        return mKeyPadControl;
    }

    @Override
    protected final boolean supportsRKI () {
        // RKI is supported on every channel except the audio jack.
        return commChannel != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    }

    @Override
    protected final boolean supportsAudioJackInterface () {
        return true;
    }

    @Override
    protected final boolean supportsNFC () {
        return true;
    }

    @Override
    protected final boolean supportsUSBInterface () {
        return true;
    }

    private class RP750XDisplayControl implements DisplayControl {

        private LandiReader reader;

        public RP750XDisplayControl(LandiReader reader) {
            this.reader = reader;
        }

        @Override
        public void enableBackLight (boolean enable, DeviceResponseHandler responseHandler) {
            CommandResponseAdapter commandCompletionAdapter = new CommandResponseAdapter(responseHandler);
            String command;
            // The two fixed commands differ only in one byte, which selects the backlight state.
            if (enable)
                command = "FF04000300";
            else
                command = "FF04000200";
            new EmvCommandSender(Command.DisplayControl, command, mTimeout).openAndSend(shouldSetupConnection(), reader, commandCompletionAdapter);
        }

        @Override
        public void clearDisplay (DeviceResponseHandler responseHandler) {
            CommandResponseAdapter commandCompletionAdapter = new CommandResponseAdapter(responseHandler);
            String command = "FF04000000";
            new EmvCommandSender(Command.DisplayControl, command, mTimeout).openAndSend(shouldSetupConnection(), reader, commandCompletionAdapter);
        }


        @Override
        public void writeText (Integer row, Integer column, DisplayTextCharset charset, String message, DeviceResponseHandler responseHandler) {

            // check for missing/invalid params 
            CommandResponseAdapter commandCompletionAdapter = new CommandResponseAdapter(responseHandler);
            // A missing row or column is reported as InvalidParameters through the handler, and no
            // command is sent.
            if (row == null || column == null) {
                Map<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
                result.put(Parameter.Command, Command.DisplayControl);
                result.put(Parameter.ResponseCode, ResponseCode.Error);
                result.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

                postResponseOnUiThread(responseHandler, result);
            } else {
                StringBuilder commandBuilder = new StringBuilder("FF0500");
                // Only EMVL1 and EMVL2 add a charset byte; any other charset, or null, adds none.
                if (charset == DisplayTextCharset.EMVL1)
                    commandBuilder.append("00");
                else if (charset == DisplayTextCharset.EMVL2)
                    commandBuilder.append("01");

                // The message is hex, so two characters make one byte; 2 is added to that count.
                // For example "A1B2C3" is 3 bytes, giving length 5 written as "05", followed by
                // column 1 and row 2 as "0102", the message and a trailing "00".
                int messageLength = message.length() / 2 + 2;
                commandBuilder.append(String.format("%02X", messageLength)).append(String.format("%02X%02X", column, row)).append(message).append("00");
                new EmvCommandSender(Command.DisplayText, commandBuilder.toString(), mTimeout).openAndSend(shouldSetupConnection(), reader, commandCompletionAdapter);
            }
        }

    }

    /**
     * Builds PIN-entry and keyed-entry commands for the RP750x keypad.
     */
    private class RP750XKeyPadControl extends KeyPadControl {
        private final LandiReader reader;
        RP750XKeyPadControl(LandiReader reader) {
            this.reader = reader;
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN (LanguageCode languageCode, String accountNumber, String initialPinKeySerialNumber, String pinKey, String maskedPan, Boolean isDukpt, Integer masterSessionKeyIndex, DeviceResponseHandler responseHandler) {

            // check for missing/invalid params 
            if (masterSessionKeyIndex > 0xffff || TextUtils.isEmpty(accountNumber) || TextUtils.isEmpty(accountNumber) ||
                    TextUtils.isEmpty(initialPinKeySerialNumber) || TextUtils.isEmpty(pinKey)) {
                Map<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
                result.put(Parameter.Command, Command.KeyPadControl);
                result.put(Parameter.ResponseCode, ResponseCode.Error);
                result.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

                postResponseOnUiThread(responseHandler, result);
            } else {

                StringBuilder dataBuilder = new StringBuilder("FF080008");
                String payload;

                // construct command payload
                if (!TextUtils.isEmpty(maskedPan)) {
                    // The masked PAN is preceded by its byte count, its hex length divided by two,
                    // so "1234AB" is written as "03" followed by the digits. Without a masked PAN
                    // the payload ends in four zero digits in place of that count and data.
                    payload = String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X%02X%s",
                            languageCode.getISO689CodeInHex(), accountNumber, initialPinKeySerialNumber, pinKey, isDukpt ? 1 : 0, masterSessionKeyIndex, maskedPan.length() / 2, maskedPan);
                } else {
                    payload = String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X0000",
                            languageCode.getISO689CodeInHex(), accountNumber, initialPinKeySerialNumber, pinKey, isDukpt ? 1 : 0, masterSessionKeyIndex);
                }
                // The whole payload is prefixed with its byte count; a payload of 40 hex
                // characters is 20 bytes, written "14", and a trailing "00" is appended.
                dataBuilder.append(String.format("%02X%s00", payload.length() / 2, payload));

                CommandResponseAdapter commandCompletionAdapter = new CommandResponseAdapter(responseHandler);
                // The PIN type and the cancel flag are set before sending, so the reply is read as
                // a TDES block PIN and a cancel can be issued while the reader waits.
                setPinType(PIN_TYPE.TDES_BLOCK_PIN);
                canCallCancelWait = true;
                new EmvCommandSender(Command.KeyPadControl, dataBuilder.toString(), mTimeout).openAndSend(shouldSetupConnection(), reader, commandCompletionAdapter);
            }
        }

        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN (LanguageCode languageCode, String accountNumber, String initialPinKeySerialNumber, String pinKey, Boolean isDukpt, Integer masterSessionKeyIndex, DeviceResponseHandler responseHandler) {
            // Uses the same fields as the TDES prompt but ends after the key index, without a
            // masked-PAN section, and is sent with a different command prefix.
            String payload = String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X", languageCode.getISO689CodeInHex(), accountNumber, initialPinKeySerialNumber, pinKey, isDukpt ? 1 : 0, masterSessionKeyIndex);
            String data = String.format("%02X%s00", payload.length() / 2, payload);

            CommandResponseAdapter commandCompletionAdapter = new CommandResponseAdapter(responseHandler);
            setPinType(PIN_TYPE.MASTER_SESSION_PIN);
            new EmvCommandSender(Command.KeyPadControl, "FF080009" + data, mTimeout).openAndSend(shouldSetupConnection(), reader, commandCompletionAdapter);
            // Here the cancel flag is set after the send call is made, not before.
            canCallCancelWait = true;
        }

        @Override
        public void collectKeyedCardData (DeviceResponseHandler responseHandler) {
            // A fixed command with no caller data.
            String data = "FF84010000";

            CommandResponseAdapter commandCompletionAdapter = new CommandResponseAdapter(responseHandler);
            new EmvCommandSender(Command.CollectKeyedCardData, data, mTimeout).openAndSend(shouldSetupConnection(), reader, commandCompletionAdapter);
        }
    }
}
