/*
 * Pairs a ksn string with encrypted track text; both are final.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

final class EncryptedTrackInfo {

    private final String ksn;
    private final String encryptedTrack;

    EncryptedTrackInfo(String ksn, String encryptedTrack) {
        this.ksn = ksn;
        this.encryptedTrack = encryptedTrack;
    }

    String getKsn() {
        return ksn;
    }

    String getEncryptedTrack() {
        return encryptedTrack;
    }

    boolean hasEncryptedTrack() {
        // Null and the empty string both count as no track; any other content, even whitespace,
        // counts as present.
        return encryptedTrack != null && encryptedTrack.length() > 0;
    }
}
