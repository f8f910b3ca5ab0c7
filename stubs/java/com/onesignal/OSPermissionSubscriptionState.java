/*
 * Stand-in for the OneSignal 3.x SDK's com.onesignal.OSPermissionSubscriptionState (see
 * OneSignal.java): a snapshot of the push subscription when it was asked for.
 */
package com.onesignal;

public class OSPermissionSubscriptionState {

    private final OSSubscriptionState subscriptionStatus;

    OSPermissionSubscriptionState(OSSubscriptionState subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public OSSubscriptionState getSubscriptionStatus() {
        return subscriptionStatus;
    }
}
