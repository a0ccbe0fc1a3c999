/*
 * Holds a public key entry as three strings set once at construction: rid, key index and a
 * preformatted form. getFormattedString returns that string as passed and does not build it from
 * the other two.
 */
package com.valnetia.roamreaderunifiedapi.data;

public class PublicKey {

    private final String rid;
    private final String caPublicKeyIndex;
    private final String formattedString;

    public PublicKey(String rid, String caPublicKeyIndex, String formattedString) {
        this.rid = rid;
        this.caPublicKeyIndex = caPublicKeyIndex;
        this.formattedString = formattedString;
    }

    public String getRID() {
        return rid;
    }

    public String getCAPublicKeyIndex() {
        return caPublicKeyIndex;
    }

    public String getFormattedString() {
        return formattedString;
    }
}
