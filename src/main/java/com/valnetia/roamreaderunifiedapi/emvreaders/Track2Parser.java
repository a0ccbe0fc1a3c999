/*
 * Turns a hex string into TrackData by running Track1Data.parse and copying the same five values
 * into the inherited fields. The constructor is private, so parse is the only way to get an
 * instance.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

final class Track2Parser extends TrackData {

    static Track2Parser parse(String hexString) {
        Track1Data trackData = Track1Data.parse(hexString);
        // A null from the parse is returned as null rather than thrown.
        if (trackData == null) {
            return null;
        }
        return new Track2Parser(trackData);
    }

    private Track2Parser(Track1Data trackData) {
        super(trackData.getFormatCode());
        this.holderName = trackData.getHolderName();
        this.accountNumber = trackData.getAccountNumber();
        this.firstName = trackData.getFirstName();
        this.expiryDate = trackData.getExpiryDate();
    }
}
