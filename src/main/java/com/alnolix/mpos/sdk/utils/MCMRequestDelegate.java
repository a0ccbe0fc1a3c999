/*
 * One method per HTTP verb, each answering through the MCMResponseCallback rather than a return
 * value. Only post and put carry a body string.
 */
package com.alnolix.mpos.sdk.utils;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;

import java.util.HashMap;

public interface MCMRequestDelegate {
    void get(String url, HashMap<String, String> headers, MCMResponseCallback callback);

    void post(String url, HashMap<String, String> headers, String body, MCMResponseCallback callback);

    void put(String url, HashMap<String, String> headers, String body, MCMResponseCallback callback);

    void delete(String url, HashMap<String, String> headers, MCMResponseCallback callback);
}
