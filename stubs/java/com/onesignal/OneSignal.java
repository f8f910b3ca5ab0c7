/*
 * Stand-in for the OneSignal push SDK's com.onesignal.OneSignal (3.x API; the served 3.16.1 does
 * not resolve and push cannot run here). A plain local stand-in, nothing is sent anywhere. Only the
 * members the app calls: startInit(Context) -> Builder.inFocusDisplaying(...)
 * .unsubscribeWhenNotificationsAreDisabled(...).init(), setEmail(String) and
 * getPermissionSubscriptionState().getSubscriptionStatus().getUserId(). After init the device has a
 * stable player id, a random UUID made once and kept in the SDK's own SharedPreferences
 * ("OneSignal"); before init the id is null. setEmail keeps the address in the same preferences.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.UUID;

public class OneSignal {

    private static final String TAG = "OneSignal";
    static final String PREFS_NAME = "OneSignal";
    static final String PREF_PLAYER_ID = "GT_PLAYER_ID";
    static final String PREF_EMAIL = "OS_EMAIL";

    /** How a notification that arrives while the app is in front is shown. */
    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    @Nullable private static Context appContext;
    private static OSInFocusDisplayOption inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert;
    private static boolean unsubscribeWhenNotificationsAreDisabled;

    public static class Builder {
        private final Context context;
        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        private boolean unsubscribeWhenDisabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            this.unsubscribeWhenDisabled = set;
            return this;
        }

        /** Starts the SDK: from now on the device has its player id. */
        public void init() {
            OneSignal.init(this);
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    private static synchronized void init(Builder builder) {
        appContext = builder.context.getApplicationContext();
        inFocusDisplayOption = builder.displayOption;
        unsubscribeWhenNotificationsAreDisabled = builder.unsubscribeWhenDisabled;
        SharedPreferences prefs = prefs();
        if (prefs.getString(PREF_PLAYER_ID, null) == null) {
            prefs.edit().putString(PREF_PLAYER_ID, UUID.randomUUID().toString()).apply();
        }
        Log.d(TAG, "Initialized; player id " + prefs.getString(PREF_PLAYER_ID, null));
    }

    /** Links an email address to the device; ignored (with a log line) before init. */
    public static synchronized void setEmail(String email) {
        if (appContext == null) {
            Log.e(TAG, "setEmail called before init; ignored");
            return;
        }
        prefs().edit().putString(PREF_EMAIL, email).apply();
    }

    public static synchronized OSPermissionSubscriptionState getPermissionSubscriptionState() {
        if (appContext == null) {
            return new OSPermissionSubscriptionState(new OSSubscriptionState(null));
        }
        return new OSPermissionSubscriptionState(new OSSubscriptionState(prefs().getString(PREF_PLAYER_ID, null)));
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
