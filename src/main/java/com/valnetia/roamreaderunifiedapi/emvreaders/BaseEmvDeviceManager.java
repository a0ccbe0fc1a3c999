/*
 * Protected helpers: a headset-plugged check, and reopening by starting the open task with null.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

abstract class BaseEmvDeviceManager extends LandiDeviceManagerBase {

    protected boolean isHeadsetPluggedIn() {
        return isHeadsetPlugged();
    }

    protected void reopenAudioJack() {
        startOpenDeviceTask(null);
    }
}
