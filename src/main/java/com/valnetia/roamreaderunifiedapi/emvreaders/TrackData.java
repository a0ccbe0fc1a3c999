package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.regex.Matcher;

/**
 * Shared fields and hex helpers for parsed card track data. Subclasses fill the protected fields
 * in their constructors.
 */
abstract class TrackData implements Serializable
{
    protected String firstName;
    protected String expiryDate;
    protected String accountNumber;
    protected String holderName;
    protected String serviceCode;
    private final String formatCode;


    /**
     * Gets a group, or {@code null} if the matcher has fewer groups. Use for optional groups.
     * @see Matcher#group
     */
    protected static String groupOrNull(Matcher matcher, int group) {
        String result = null;
        // Group 0 is the whole match, so a group index up to groupCount() is valid. Here group 3
        // needs groupCount() of at least 3. A group that took no part in the match still returns
        // null.
        if (matcher.groupCount() > group - 1) {
            result = matcher.group(group);
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // GETTERS

    protected TrackData(String formatCode)
    {
        this.formatCode = formatCode;
    }

    public String getHolderName()
    {
        return this.holderName;
    }

    public String getAccountNumber()
    {
        return this.accountNumber;
    }

    public String getLastFourDigits()
    {
        // An account number of exactly four digits or fewer gives "" instead of being returned
        // whole.
        if (this.accountNumber != null && this.accountNumber.length() > 4)
        {
            return this.accountNumber.substring(this.accountNumber.length() - 4);
        }
        else
        {
            return "";
        }
    }

    public String getFirstName()
    {
        return this.firstName;
    }

    public String getExpiryDate()
    {
        return this.expiryDate;
    }

    public String getFormatCode()
    {
        return this.formatCode;
    }

    @Override
    public String toString()
    {
        // The label reads "Track1Data" for every subclass. The service code is not included.
        return "Track1Data" + ":" + getFormatCode() + ":" + getHolderName() + ":" + getFirstName() + ":" + getAccountNumber() + ":" + getExpiryDate();
    }

    /**
     * @param hex a string of pairs of hexadecimal digits
     * @param replacement replacement string
     * @return If {@code hex} is empty or {@code null}, returns {@code null}, otherwise returns a string
     * of pairs of hexadecimal digits that is identical to {@code hex}, except that every pair
     * "00" is replaced by {@code replacement}.
     */
    protected static String replaceHexPairs(String hex, String replacement)
    {

        if (TextUtils.isEmpty(hex))
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // The loop stops at length - 1, so an odd trailing digit is dropped. For example "30001"
        // is read as "30", "00" and becomes "30" plus the replacement.
        for (int i = 0, hexLen = hex.length() - 1; i < hexLen; i += 2)
        {
            String pair = hex.substring(i, i + 2);
            if (pair.equals("00"))
            {
                sb.append(replacement);
            }
            else
            {
                sb.append(pair);
            }
        }
        return sb.toString();
    }

    /**
     * @param hex a string of pairs of hexadecimal digits.
     * @return If {@code hex} is empty or {@code null}, returns {@code null}, otherwise returns hex converted to ASCII-encoded String.
     */
    protected static String hexToAscii(String hex)
    {
        if (TextUtils.isEmpty(hex))
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();

        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0, hexLen = hex.length() - 1; i < hexLen; i += 2)
        {
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char) decimal);

            // temp is filled but never read. Only sb forms the result.
            temp.append(decimal);
        }

        return sb.toString();
    }
}
