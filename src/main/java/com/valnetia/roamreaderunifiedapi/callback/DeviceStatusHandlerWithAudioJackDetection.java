/*
 * Adds start and stop events for audio-jack detection.
 */
package com.valnetia.roamreaderunifiedapi.callback;

public interface DeviceStatusHandlerWithAudioJackDetection extends DeviceStatusHandler {
    void onDetectionStarted();

    void onDetectionStopped();
}
