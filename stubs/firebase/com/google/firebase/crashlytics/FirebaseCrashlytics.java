/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics). The real SDK needs
 * a FirebaseApp initialised with a project's keys and sends its reports over the network, so it
 * cannot run here. This replacement offers only the members the app calls and writes each report
 * to the Android log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void setUserId(String userId) {
        Log.i(TAG, "user " + userId);
    }
}
