package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.TimeZone;

/**
 * Default-preference writes and the device time zone sent to the server.
 */
public class PrefsUtils {

    /**
     * The id of the device's default zone, e.g. "Europe/Berlin".
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * With commit the value is written before this returns, otherwise in the background.
     */
    public static void putLong(Context context, String key, long value, boolean commit) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putLong(key, value);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
