/*
 * Its one method, done, receives the setup result as a boxed Integer.
 */
package com.alnolix.mpos.sdk.callbacks;

public interface DeviceSetupCallback {
    void done(Integer setupResult);
}
