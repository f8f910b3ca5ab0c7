/*
 * Stand-in for the OneSignal 3.x SDK's com.onesignal.OSPermissionSubscriptionState (see
 * OneSignal.java): a snapshot of the push subscription (and linked email) when it was asked for.
 */
package com.onesignal;

public class OSPermissionSubscriptionState {

    private final OSSubscriptionState subscriptionStatus;
    private final OSEmailSubscriptionState emailSubscriptionStatus;

    OSPermissionSubscriptionState(OSSubscriptionState subscriptionStatus,
                                  OSEmailSubscriptionState emailSubscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
        this.emailSubscriptionStatus = emailSubscriptionStatus;
    }

    public OSSubscriptionState getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public OSEmailSubscriptionState getEmailSubscriptionStatus() {
        return emailSubscriptionStatus;
    }
}
