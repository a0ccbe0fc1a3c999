/*
 * Reports the progress, messages and final result of a calibration run.
 */
package com.landicorp.emv.comm.api;

public interface CalibrateParamCallback {
    void onComplete(int result, CommParameter commParameter);

    void onInformation(String information);

    void onProgress(double progress);
}
