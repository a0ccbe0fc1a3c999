/*
 * Reports the progress, error code or completion of a file download.
 */
package com.landicorp.emv.comm.api;

public interface DownloadCallback {
    void onDownloadProgress(int current, int total);

    void onDownloadError(int error);

    void onDownloadComplete();
}
