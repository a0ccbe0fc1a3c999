/*
 * Base for keypad operations. It holds a PIN type that only subclasses or this package can set,
 * and it declares two PIN prompts and keyed card entry.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

public abstract class KeyPadControl {

    public enum PIN_TYPE {
        TDES_BLOCK_PIN,
        MASTER_SESSION_PIN
    }

    /**
     * Null until setPinType is called.
     */
    private PIN_TYPE pinType;

    public PIN_TYPE getPinType() {
        return pinType;
    }

    protected void setPinType(PIN_TYPE pinType) {
        this.pinType = pinType;
    }

    /**
     * Unlike the master-session variant, this one also takes a masked PAN.
     */
    public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String accountNumber, String initialPinKeySerialNumber, String pinKey, String maskedPan, Boolean isDukpt, Integer masterSessionKeyIndex, DeviceResponseHandler responseHandler);

    public abstract void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String accountNumber, String initialPinKeySerialNumber, String pinKey, Boolean isDukpt, Integer masterSessionKeyIndex, DeviceResponseHandler responseHandler);

    public abstract void collectKeyedCardData(DeviceResponseHandler responseHandler);
}
