/*
 * Turns a hex string into TrackData by delegating decoding to Track1Data.parse and copying format
 * code, holder name, account number, first name and expiry date into the inherited fields.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

final class Track1Parser extends TrackData {

    static Track1Parser parse(String hexString) {
        Track1Data trackData = Track1Data.parse(hexString);
        // A failed parse comes back as null, so callers must check the result before using it.
        if (trackData == null) {
            return null;
        }
        return new Track1Parser(trackData);
    }

    private Track1Parser(Track1Data trackData) {
        super(trackData.getFormatCode());
        this.holderName = trackData.getHolderName();
        this.accountNumber = trackData.getAccountNumber();
        this.firstName = trackData.getFirstName();
        this.expiryDate = trackData.getExpiryDate();
    }
}
