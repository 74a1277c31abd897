// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (Firebase is not served here): log lines,
// exceptions and the user id go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Logs with android.util.Log under the tag "FirebaseCrashlytics".
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }

    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "recordException", throwable);
    }

    public void setUserId(String id) {
        Log.i("FirebaseCrashlytics", "setUserId " + id);
    }
}
