/*
 * Stand-in for the OneSignal 3.x SDK's com.onesignal.OSSubscriptionState (see OneSignal.java):
 * the device's player id, null before OneSignal's init.
 */
package com.onesignal;

import androidx.annotation.Nullable;

public class OSSubscriptionState {

    @Nullable private final String userId;

    OSSubscriptionState(@Nullable String userId) {
        this.userId = userId;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }
}
