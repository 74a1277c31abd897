/*
 * Thin wrappers that send analytics events and user properties through Firebase Analytics and
 * forward log lines and exceptions to Crashlytics. Both event helpers end in sendEvent, which
 * receives a Bundle holding one long under the key "value". logMessage, recordException2 and
 * sendEvent catch every Throwable, so their failures never reach the caller; setUserProperty does
 * not catch.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseUtil {
	
	/**
	 * Only sendEvent checks this flag, and only to skip the Firebase call. Crashlytics calls, user
	 * properties and the local Log line still run.
	 */
	public static boolean disabled = false;
	
	public static Bundle makeLongBundle(String key, long value) {
		Bundle bundle = new Bundle();
		bundle.putLong(key, value);
		return bundle;
	}

	public static void logMessage(String subTag, String msg) {
		try {
			Log.i("FirebaseUtil", "sendLog   " + subTag + ", " + msg);

			FirebaseCrashlytics.getInstance().log("E/" + subTag + ", " + msg);
		} catch (Throwable ignore) {
			ignore.printStackTrace();
		}
	}

	public static void recordException2(Throwable exception) {
		try {
			exception.printStackTrace();

			FirebaseCrashlytics.getInstance().recordException(exception);

		} catch (Throwable ignore) {
			ignore.printStackTrace();
		}
	}
	
	public static void logEvent(Context context, String event) {
		sendEvent(context, event, makeLongBundle("value", 0L));
	}
	
	public static void logEventWithValue(Context context, String event, long value) {
		sendEvent(context, event, makeLongBundle("value", value));
	}

	public static void sendEvent(Context context, String event, Bundle bundle) {
		try {
			if(!disabled) {
				// Names longer than 30 characters are cut to their first 30, so a 35-character
				// name loses its last 5.
				if (event.length() > 30) {
					event = event.substring(0, 30);
				}
				FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
			}
			Log.i("FirebaseUtil", "sendEvent " + event + ", " + bundle);
		} catch (Throwable ignore) {
		}
	}

	public static void setUserProperty(Context context, String userProp, String value) {
		FirebaseAnalytics.getInstance(context).setUserProperty(userProp, value);

		Log.i("FirebaseUtil", "PROP::setUserProperty, name, value = " + userProp + ", " + value);
	}
	

}
