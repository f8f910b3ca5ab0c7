/*
 * Stand-in for the OneSignal 3.x SDK's com.onesignal.OSEmailSubscriptionState (see OneSignal.java):
 * the email address given to OneSignal.setEmail, null when none was set.
 */
package com.onesignal;

import androidx.annotation.Nullable;

public class OSEmailSubscriptionState {

    @Nullable private final String emailAddress;

    OSEmailSubscriptionState(@Nullable String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Nullable
    public String getEmailAddress() {
        return emailAddress;
    }
}
