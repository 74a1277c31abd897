/*
 * Formats elapsed milliseconds as duration text and posts notifications through the system
 * notification service. Each formatter first truncates millis to whole seconds, then picks a
 * seconds, minutes or hours layout by size. buildDurationText takes the hours-and-minutes text
 * from formatHoursMinutes and passes it to SpannableTextUtil to style the " min" and " h" unit
 * markers with a density-scaled size and a color. Notification posting swallows every failure, so
 * callers get no signal that a notification was not shown.
 */
package app.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.SpannableStringBuilder;

import util.android.text.SpannableTextUtil;
import util.android.view.ScreenUtil;

public class NotificationUtils {

  public static SpannableStringBuilder buildDurationText(Context context, long millis, int color, int size) {

    float density = ScreenUtil.getDensity(context);

    // Converts the size to pixels and truncates it; for example, density 2.0 and size 12 give 24
    // px.
    int sizePx = (int)(density * size);

    SpannableStringBuilder ssb = SpannableTextUtil.sizeTextPx(formatHoursMinutes(millis),
      sizePx, " min", " h");

    SpannableTextUtil.applyColorSpans(ssb, color, " min", " h");

    return ssb;
  }

  public static void showNotification(Context context, int id, Notification notification) {
    try {
      NotificationManager notificationManager = getNotificationManager(context);

      notificationManager.notify(id, notification);
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public static String formatShortDuration(long millis) {
    long secs = millis / 1000;

    String res = "";

    // For example, 45000 ms gives "45s" and 125000 ms gives "2min", dropping the leftover 5 s.
    // 3725000 ms is 3725 s, so the last branch gives "1h2min".
    if (secs < 60) {
      res = String.format("%ss", secs);
    }
    else if (secs < 3600) {
      long mins = secs / 60;
      res = String.format("%smin", mins);
    }
    else {

      long hours = secs / 3600;

      // The remainder after whole hours, converted to minutes on the next step; leftover seconds
      // are discarded.
      long mins = secs % 3600;

      mins = mins / 60;

      res = String.format("%sh%smin", hours, mins);
    }
    return res;
  }

  public static String formatClockDuration(long millis) {
    long secs = millis / 1000;

    String res = "";

    // For example, 5000 ms gives "00:05" and 125000 ms gives "02:05". 3725000 ms gives "1:02:05",
    // where hours are not zero-padded but minutes and seconds are.
    if (secs < 60) {
      res = String.format("00:%02d", secs);
    }
    else if (secs < 3600) {
      long mins = secs / 60;
      secs = secs % 60;
      res = String.format("%02d:%02d", mins, secs);
    }
    else {

      long hours = secs / 3600;

      long mins = secs % 3600;

      mins = mins / 60;

      secs = secs % 60;
      res = String.format("%d:%02d:%02d", hours, mins, secs);
    }
    return res;
  }

  public static String formatHoursMinutes(long millis) {

    long secs = millis / 1000;
    String res = "";

    // Both layouts end with a space after "min", and the " min" and " h" substrings are what
    // buildDurationText styles. For example, 59000 ms gives "0 min " and 3725000 ms gives "1 h 2
    // min ".
    if (secs < 3600) {
      long mins = secs / 60;
      res = String.format("%s min ", mins);
    }
    else {

      long hours = secs / 3600;

      long mins = secs % 3600;

      mins = mins / 60;

      res = String.format("%s h %s min ", hours, mins);
    }
    return res;
  }

  private static NotificationManager getNotificationManager(Context context) {

    return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
  }
}
