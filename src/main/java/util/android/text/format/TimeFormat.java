package util.android.text.format;

import android.content.Context;
import android.text.format.DateFormat;

/**
 * Global settings for formatting dates and times based on the user's preferences.
 */
public class TimeFormat {

    /**
     * Returns true if the user preference for 24-hour vs. 12-hour is set to 24-hour.
     * @param context the context that watches the preference
     * @return true if the user preference is set to 24-hour
     */
    public static boolean is24Hour(Context context) {
        // Follows the system 12/24-hour setting, falling back to the locale's default when the
        // user has not picked one.
        return DateFormat.is24HourFormat(context);
    }
}
