/*
 * Holds a status code and body text; its package-private constructor lets only code in this
 * package, such as MCMResponseBuilder, create one.
 */
package com.alnolix.mpos.sdk.utils;

public class MCMResponse {

    private final int responseCode;
    private final String response;

    MCMResponse(int responseCode, String response) {
        this.responseCode = responseCode;
        this.response = response;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
