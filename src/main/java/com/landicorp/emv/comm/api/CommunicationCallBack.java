/*
 * Receives the outcome of an exchange: data, progress, send confirmation, timeout or error.
 */
package com.landicorp.emv.comm.api;

public interface CommunicationCallBack {
    void onError(int code, String message);

    void onProgress(byte[] data);

    void onReceive(byte[] data);

    void onSendOK();

    void onTimeout();
}
