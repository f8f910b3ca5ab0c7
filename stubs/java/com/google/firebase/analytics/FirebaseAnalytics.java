/*
 * Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics
 * needs Google Play services and a Firebase project, neither of which runs here). A plain local
 * stand-in, nothing is sent anywhere. Only the members the app calls: getInstance(Context),
 * logEvent(String, Bundle) and Event.SIGN_UP. Logged events are kept, in order, and tests read
 * them with getLoggedEvents() (not a Firebase member). As in Firebase, an event name must be 1 to
 * 40 letters, digits or underscores starting with a letter, else the event is dropped with a log
 * line. There is one instance per application.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public final class FirebaseAnalytics {

    private static final String TAG = "FA";
    private static final Pattern EVENT_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,39}");

    /** Names of the events the app logs. */
    public static class Event {
        public static final String SIGN_UP = "sign_up";

        protected Event() {
        }
    }

    @Nullable private static FirebaseAnalytics instance;

    private final Context appContext;
    private final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    @NonNull
    public static synchronized FirebaseAnalytics getInstance(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new FirebaseAnalytics(appContext);
        }
        return instance;
    }

    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        if (name == null || !EVENT_NAME.matcher(name).matches()) {
            Log.e(TAG, "Invalid event name, event dropped: " + name);
            return;
        }
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        synchronized (loggedEvents) {
            loggedEvents.add(new Pair<>(name, copy));
        }
        Log.d(TAG, "Logging event: " + name + ", params " + copy);
    }

    /** The events logged so far, oldest first, as (name, params) pairs. */
    @NonNull
    public List<Pair<String, Bundle>> getLoggedEvents() {
        synchronized (loggedEvents) {
            return Collections.unmodifiableList(new ArrayList<>(loggedEvents));
        }
    }
}
