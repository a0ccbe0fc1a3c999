/*
 * Turns a hex command string into bytes and sends them in one exchange.
 */
package com.landicorp.rkmssrc;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;

import java.util.ArrayList;
import java.util.List;

public class RKMSInjection {

    public void InjectionJob(CommunicationManagerBase manager, String hexCommand, CommunicationCallBack callBack) {
        // Whitespace is dropped first, so "0A 1B" becomes "0A1B" and then the bytes 0x0A and 0x1B.
        String hex = hexCommand.replaceAll("\\s", "");
        List<Byte> bytes = new ArrayList<Byte>();
        // Reads two hex digits at a time, so an odd trailing digit is dropped ("ABC" gives 0xAB).
        // Values over 0x7F wrap to negative, so "FF" gives -1. A non-hex pair throws
        // NumberFormatException.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            bytes.add((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        int result = manager.exchangeData(bytes, 0, callBack);
        if (result != 0) {
            callBack.onError(result, "exchange failed");
        }
    }
}
