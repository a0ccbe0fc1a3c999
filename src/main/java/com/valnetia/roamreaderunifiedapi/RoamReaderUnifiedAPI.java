/*
 * Holder for global API settings; the private constructor prevents instances.
 */
package com.valnetia.roamreaderunifiedapi;

public final class RoamReaderUnifiedAPI {

    private RoamReaderUnifiedAPI() {
    }

    /**
     * Always true, so BaseDeviceManager moves every handler call made off the main thread onto the
     * main thread.
     */
    public static boolean postResponseOnUIThread() {
        return true;
    }
}
