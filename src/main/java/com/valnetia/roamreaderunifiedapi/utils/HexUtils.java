/*
 * Static conversions between big-endian bytes, ints and hex text.
 */
package com.valnetia.roamreaderunifiedapi.utils;

public final class HexUtils {

    private HexUtils() {
    }

    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Big-endian: {0x01, 0x02} gives 258. Beyond four bytes, the earliest bytes shift out
            // of the int.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static byte[] convertHexToByteArray(String hex) {
        // Two hex digits make one byte, so a trailing odd digit is ignored; a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
