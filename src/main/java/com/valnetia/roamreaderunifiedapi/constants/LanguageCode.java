/*
 * Language constants, each holding a hex string.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum LanguageCode {
    /**
     * Declares no constants, so no instance exists to call the getter on.
     */
    ;

    private final String iso689CodeInHex;

    LanguageCode(String iso689CodeInHex) {
        this.iso689CodeInHex = iso689CodeInHex;
    }

    public String getISO689CodeInHex() {
        return iso689CodeInHex;
    }
}
