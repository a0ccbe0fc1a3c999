/*
 * Splits a raw reader response into payload bytes and a trailing two-byte status word, keeping the
 * payload both as bytes and as uppercase hex and mapping the status word to an ErrorCode. For
 * example, bytes 6F 00 90 00 give data 6F00 and status word 9000, which isSuccess accepts.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

final class ApduResponse {
    private final static String logTag = ApduResponse.class.getSimpleName();

    private byte[] data;        // Response data without the status word.
    private String dataHex;     // The hex string of the data.
    private String statusWord;  // APDU's status word.

    public ApduResponse(byte[] bytes) throws ApduParseException {
        if (bytes == null || bytes.length < 2) {
            LogUtils.write(logTag, "");
            throw new ApduParseException("Invalid data");
        }

        byte[] swBuffer = new byte[2];
        // Copy data if exists.
        if (bytes.length > 2) {
            data = new byte[bytes.length - 2];
            System.arraycopy(bytes, 0, data, 0, bytes.length - 2);
            dataHex = ByteUtil.bytesToHex(data);
        }
        // The last two bytes always form the status word, whatever the total length.
        swBuffer[0] = bytes[bytes.length - 2];
        swBuffer[1] = bytes[bytes.length - 1];
        statusWord = ByteUtil.bytesToHex(swBuffer);
    }

    public final String getStatusWord() {
        return statusWord;
    }

    public final byte[] getData()
    {
        return data;
    }

    public final String getDataHex() {
        return dataHex;
    }

    public final boolean isSuccess() {
        return "9000".equals(getStatusWord());
    }

    public final ErrorCode getErrorCode() {
        return ErrorCode.getEnum(getStatusWord());
    }
}
