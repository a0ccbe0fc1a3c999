package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.utils.MCMResponse;

/**
 * Receives, through done, the MCMResponse of a call made through MCMRequestDelegate.
 */
public interface MCMResponseCallback {
    void done(MCMResponse response);
}
