/*
 * Parses card track text out of a hex string. Every 00 pair is replaced by 30, the hex is turned
 * into characters, and a regex extracts the account number, expiry and service code; a failed
 * match yields empty fields.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Track1Data extends TrackData
{
    /**
     * Matches ';', 1 to 19 digits, '=', 4 digits, 3 digits, any text and '?' anywhere in the
     * input. For ;12345678=1234567X? group 2 is 12345678, group 3 is 1234, group 4 is 567 and
     * group 1 is the whole ;...? span.
     */
    private static final Pattern track1Pattern = Pattern.compile(".*[\\t\\n\\r ]?(;([0-9]{1,19})=([0-9]{4})([0-9]{3})(.*)\\?).*");

    static Track1Data parse(String hexString) {
        if (TextUtils.isEmpty(hexString)) {
            return null;
        }

        String _hexString = replaceHexPairs(hexString, "30");

        String inputData = hexToAscii(_hexString);

        Matcher matcher = track1Pattern.matcher(inputData);
        String formatCode;
        if (matcher.matches())
        {
            formatCode = groupOrNull(matcher, 1);
        }
        else
        {
            formatCode = "";
        }
        return new Track1Data(formatCode, matcher);
    }
    private Track1Data(String _formatCode, Matcher matcher) {
        super(_formatCode);
        // matches() runs again on the same matcher and gives the same result as it did in parse.
        if (matcher.matches()) {
            this.holderName = "";
            this.accountNumber = groupOrNull(matcher, 2);
            this.firstName = "";
            this.expiryDate = groupOrNull(matcher, 3);
            this.serviceCode = groupOrNull(matcher, 4);
        } else {
            this.holderName = "";
            this.accountNumber = "";
            this.firstName = "";
            this.expiryDate = "";
            this.serviceCode = "";
        }
    }
}
