package com.alnolix.mpos.sdk.utils;

/**
 * Setters collect a code and body, then createServerResponse builds an MCMResponse; values never
 * set stay 0 and null.
 */
public class MCMResponseBuilder {

    private int responseCode;
    private String response;

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public MCMResponse createServerResponse() {
        // Each call makes a new response, so one builder can produce several.
        return new MCMResponse(responseCode, response);
    }
}
