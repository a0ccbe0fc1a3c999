/*
 * Outcomes of opening a device; fromValue maps a raw integer code onto them.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

enum DeviceOpenStatus {
    OPEN_DEVICE_SUCCESS,
    OPEN_DEVICE_FAILED,
    OPEN_DEVICE_FAILED_2,
    OPEN_DEVICE_FAILED_3,
    OPEN_DEVICE_AUDIO_TRACK_FAILED,
    OPEN_DEVICE_AUDIO_RECORDFAILED,
    OPEN_DEVICE_SHAKE_FAILED;

    static DeviceOpenStatus fromValue(Integer value) {
        // Only 0 means success. Null or any other value, such as 3, becomes OPEN_DEVICE_FAILED, so
        // the other failure constants never come from this method.
        if (value != null && value == 0) {
            return OPEN_DEVICE_SUCCESS;
        }
        return OPEN_DEVICE_FAILED;
    }
}
