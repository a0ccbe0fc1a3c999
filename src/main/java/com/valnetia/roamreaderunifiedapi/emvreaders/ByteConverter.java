/*
 * Static wrappers, with no instances, that pass byte arrays to ByteUtil for hex or ASCII text.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

final class ByteConverter {

    private ByteConverter() {
    }

    static String toHexString(byte[] bytes) {
        return ByteUtil.bytesToHex(bytes);
    }

    static String toAsciiString(byte[] bytes) {
        return ByteUtil.bytesToAscii(bytes);
    }
}
