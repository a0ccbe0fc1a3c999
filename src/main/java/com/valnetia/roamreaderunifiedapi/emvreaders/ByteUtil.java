/*
 * Static hex and byte helpers. hexToBytes parses pairs of hex digits through hexCharValue,
 * bytesToHex renders bytes as uppercase two-digit hex, bytesToAscii decodes bytes with the
 * platform default charset, and trimZeroBytes strips leading and trailing zero bytes.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

final class ByteUtil {

    /**
     * Returns null for null input, odd length or any non-hex character, and an empty list for an
     * empty string. For example, "1A" gives high 1 and low 10, so the byte is (1 << 4) + 10 = 26.
     */
    static List<Byte> hexToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }

        int hexLength = hexString.length();
        if (hexLength % 2 != 0) {
            return null;
        }

        byte high;
        byte low;
        char highC;
        char lowC;
        List<Byte> buffer = new ArrayList<>();
        for (int i = 0; i < hexLength / 2; i++) {
            highC = hexString.charAt(i * 2);
            lowC = hexString.charAt(i * 2 + 1);

            high = hexCharValue(highC);
            low = hexCharValue(lowC);
            if (high < 0 || low < 0) {
                return null;
            }
            buffer.add((byte) ((high << 4) + low));
        }
        return buffer;
    }

    static String bytesToAscii(byte[] bytes) {
        return (bytes != null && bytes.length > 0) ? new String(bytes, 0, bytes.length) : null;
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        try {
            for (byte b : bytes) {
                // Masking with 0xFF keeps negative bytes in the range 00..ff, so -1 becomes ff
                // rather than a sign-extended value; single-digit results get a leading zero.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
        } catch (Exception e) {
            LogUtils.write("ByteUtil", e);
            return "";
        }

        return sb.toString().toUpperCase();
    }

    /**
     * Scans from the end for the last nonzero byte and from the start for the first, then copies
     * that range, so {0, 5, 7, 0} gives {5, 7}. Null or empty input gives null, as does an array
     * of only zeros.
     */
    static byte[] trimZeroBytes(byte[] data) {
        byte[] trimmed = null;
        if (data != null && data.length > 0) {
            int i;
            int from = 0;
            int to = data.length - 1;
            for (i = to; i >= from; --i) {
                if (data[i] != 0) {
                    break;
                }
            }
            to = i;
            for (i = from; i <= data.length - 1; ++i) {
                if (data[i] != 0) {
                    break;
                }
            }
            from = i;
            if (to < 0 && from > data.length - 1) {
                return null;
            }
            if (to < 0) {
                to = data.length - 1;
            } else if (from > data.length - 1) {
                from = 0;
            }
            trimmed = new byte[to - from + 1];
            System.arraycopy(data, from, trimmed, 0, to - from + 1);
        }
        return trimmed;
    }

    /**
     * Accepts digits and the letters a-f in either case; any other character gives -1, which
     * hexToBytes treats as failure.
     */
    private static byte hexCharValue(char ch) {
        if (ch >= '0' && ch <= '9') {
            return (byte) ((ch - '0'));
        } else if (ch >= 'a' && ch <= 'f') {
            return (byte) ((ch - 'a' + 10));
        } else if (ch >= 'A' && ch <= 'F') {
            return (byte) ((ch - 'A' + 10));
        }
        return -1;
    }
}
