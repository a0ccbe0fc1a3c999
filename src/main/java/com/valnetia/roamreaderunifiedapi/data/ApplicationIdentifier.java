/*
 * Holds an application identifier with its priority indicator and label; only the identifier is
 * read back.
 */
package com.valnetia.roamreaderunifiedapi.data;

public class ApplicationIdentifier {

    private final String aid;
    private final String priorityIndicator;
    private final String label;

    public ApplicationIdentifier(String aid, String priorityIndicator, String label) {
        this.aid = aid;
        this.priorityIndicator = priorityIndicator;
        this.label = label;
    }

    public String getAID() {
        return aid;
    }

    public String getFormattedString() {
        // Prefixes the hex identifier with its byte count as two hex digits, e.g. a 14-character
        // identifier (7 bytes) gets the prefix "07".
        return String.format("%02X", aid.length() / 2) + aid;
    }
}
