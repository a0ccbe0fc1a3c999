package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.UserProfile;

/**
 * Its one method, done, passes back a response code and a UserProfile.
 */
public interface LoginCallback {
    void done(Integer responseCode, UserProfile userProfile);
}
