/*
 * Reads package metadata (first install time, version, signing certificate) through PackageManager
 * and counts calendar days between times. Lookups log their failures and return -1 or null instead
 * of throwing. getSignatureMd5 feeds the first signature's bytes into SpanUtils.md5.
 * daysSinceInstall joins getFirstInstallTime with the same local-midnight truncation that
 * daysBetween uses.
 */
package app.context;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.common.SpanUtils;

import java.util.Calendar;
import java.util.Date;

public class PackageUtils {

  public static final String TAG = "b";

  public static long getDayStartMillis(Date date) {

    Calendar c = Calendar.getInstance();
    c.setTime(date);

    // Truncates to midnight in the default time zone, so the difference counts calendar days
    // rather than 24-hour spans.
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);

    return c.getTimeInMillis();
  }

  @SuppressLint("NewApi")
  public static long getFirstInstallTime(Context context, String pkgName) {

    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
      return packageInfo.firstInstallTime;
    }
    catch (Exception e) {
      Log.w(TAG, e);
    }
    return -1;
  }

  /**
   * Number of calendar days between the starts of the two days.
   */
  public static long daysBetween(long timeInMs1, long timeInMs2) {
    Date d1 = new Date(timeInMs1);
    Date d2 = new Date(timeInMs2);

    // Rounding absorbs days of 23 or 25 hours around daylight-saving changes; for example, a
    // 23-hour gap is 0.958 days, which rounds to 1.
    return Math.round((getDayStartMillis(d2) - getDayStartMillis(d1)) / (3600000.0 * 24));
  }

  public static long daysSinceInstall(Context context, String pkgName) {

    // If the lookup fails this is -1, so the count below runs from the epoch instead of from
    // installation.
    long timeInstalledMs = getFirstInstallTime(context, pkgName);

    Date startDate = new Date(timeInstalledMs);

    Date endDate = new Date(System.currentTimeMillis());

    return Math.round((getDayStartMillis(endDate) - getDayStartMillis(startDate)) / (3600000.0 * 24));
  }

  public static byte[] getSignatureBytes(Context context) {
    byte[] res = null;
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      // Only the first signer's certificate is used.
      res = pi.signatures[0].toByteArray();
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return res;
  }

  public static String getSignatureMd5(Context context) {
    byte[] sigBytes = getSignatureBytes(context);
    return SpanUtils.md5(sigBytes);
  }

  public static int getVersionCode(Context context) {
    int versionCode = -1;
    try {

      // Stays -1 when the package lookup throws.
      versionCode = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), 0).versionCode;
    }
    catch (Exception e) {
      Log.w(TAG, e);
    }
    return versionCode;
  }

  public static String getVersionName(Context context) {
    return getPackageVersionName(context, context.getPackageName());
  }

  public static String getPackageVersionName(Context context, String pkgName) {
    String versionName = null;
    try {

      versionName = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
    }
    catch (Exception e) {
      Log.w(TAG, e);
    }
    return versionName;
  }

  public static boolean launchApp(Context context, String packageName) {
    boolean result = false;
    try {
      // Returns false without launching when the target is this app itself or has no launcher
      // intent.
      if (!context.getPackageName().equals(packageName)) {

        PackageManager pm = context.getPackageManager();
        Intent startAppIntent = pm.getLaunchIntentForPackage(packageName);
        if (startAppIntent != null) {
          context.startActivity(startAppIntent);

          result = true;
        }
      }
    }
    catch (Exception e) {

      Log.w(TAG, e);
    }
    return result;
  }
}
