/*
 * Wraps Android intent launches for URLs, email, activities, activity results and services,
 * logging or swallowing failures instead of throwing them. sendEmailWithFile turns a file path
 * into a content Uri through FileProvider, then hands it to sendEmailWithStream, which starts a
 * chooser. The plain activity helpers go through startActivityWithFlags and then
 * startActivitySafely, adding FLAG_ACTIVITY_NEW_TASK by default so a non-Activity context can
 * start them. startForegroundServiceCompat logs the target service, then picks the start call that
 * suits the platform version.
 */
package app.context;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import androidx.core.content.FileProvider;

import com.garsatix.snore.insomnia.R;

import java.io.File;

public class IntentUtils {

  @SuppressWarnings("deprecation")
  public static int getColor3(Context context, int resId) {
    // Resolves the color without a theme. Nothing here catches a missing resource id, so that
    // error reaches the caller.
    return context.getResources().getColor(resId);
  }

  public static void openUrlFromResource(Context context, int resId) {
    openUrl(context, context.getString(resId));
  }

  public static void openUrl(Context context, CharSequence url) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // A new task is required when the context is not an Activity, such as an application or
      // service context.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setData(Uri.parse(url.toString()));
      context.startActivity(intent);
    }
    catch (Exception e) {
      // Failures, including no app able to handle the URL or a null url, are only logged with a
      // warning.
      Log.w("ContextUtil", e);
    }
  }

  public static void sendEmail(Context context, String email, String subject, String body) {
    try {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setType("plain/text");
      intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, body);
      context.startActivity(intent);
    }
    catch (Exception e) {
      Log.w("ContextUtil", e);
    }
  }

  public static void sendEmailWithStream(Context context, String email, String subject, String body,
    Uri streamUri) {
    try {

      LogUtil.logVerbose("ContextUtil", "sendEmailOctetStream, " + streamUri);

      Intent email_intent = new Intent(Intent.ACTION_SEND);
      email_intent.setType("application/octet-stream");
      email_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      email_intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
      email_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      email_intent.putExtra(Intent.EXTRA_TEXT, body);
      email_intent.putExtra(Intent.EXTRA_STREAM, streamUri);

      // The chooser is the intent actually started, so it also needs FLAG_ACTIVITY_NEW_TASK for
      // non-Activity contexts.
      Intent ints = Intent.createChooser(email_intent,
        context.getString(R.string.more_fragment_feedback_choose_email));
      ints.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(ints);
    }
    catch (Throwable e) {

      LogUtil.logError("ContextUtil", "sendEmailOctetStream", e);
    }
  }

  public static void sendEmailWithFile(Context context, String email, String subject, String body,
    String filePath) {
    try {

      LogUtil.logVerbose("ContextUtil", "sendEmailWithFiles, " + filePath);
      // Content URI served by the app's own ".provider" authority
      Uri fileUri = FileProvider.getUriForFile(context,
        context.getApplicationContext().getPackageName() + ".provider", new File(filePath));
      sendEmailWithStream(context, email, subject, body, fileUri);
    }
    catch (Throwable e) {

      LogUtil.logError("ContextUtil", "sendEmailWithFiles, ", e);
    }
  }

  public static void startActivitySafely(Context context, Intent intent) {
    try {
      context.startActivity(intent);
    }
    catch (Exception e) {
      Log.w("ContextUtil", e);
    }
  }

  public static void startActivity(Context context, Class clss) {
    startActivityWithFlags(context, clss, Intent.FLAG_ACTIVITY_NEW_TASK, null);
  }

  public static void startActivityWithFlags(Context context, Class clss, int flag, Bundle extras) {
    try {

      Intent intent = new Intent(context, clss);
      // Passing -1 keeps the intent's default flags. startActivity and startActivityWithExtras
      // always pass FLAG_ACTIVITY_NEW_TASK instead.
      if (flag != -1) {
        intent.setFlags(flag);
      }
      if (extras != null) {
        intent.putExtras(extras);
      }
      startActivitySafely(context, intent);
    }
    catch(Exception e) {
      Log.w("ContextUtil", e);
    }
  }

  public static void startActivityWithExtras(Context context, Class clss, Bundle bundle) {
    startActivityWithFlags(context, clss, Intent.FLAG_ACTIVITY_NEW_TASK, bundle);
  }

  public static void startActivityForResult(Activity activity, Class clss, int requestCode) {
    startActivityForResultWithBundle(activity, clss, requestCode, null);
  }

  @SuppressLint("NewApi")
  public static void startActivityForResultWithBundle(Activity activity, Class clss, int reqCode,
    Bundle extras) {
    try {

      Intent intent = new Intent(activity, clss);
      // The Bundle is passed as the options argument of the three-argument startActivityForResult,
      // which needs API 16, hence the lint suppression. Any failure is ignored without logging.
      activity.startActivityForResult(intent, reqCode, extras);
    }
    catch (Exception e) {
    }
  }

  public static void startFragmentActivityForResult(Fragment fragment, Class pageClass,
    int requestCode) {
    startFragmentActivityForResultWithBundle(fragment, pageClass, requestCode, null);
  }

  @SuppressLint("NewApi")
  public static void startFragmentActivityForResultWithBundle(Fragment fragment, Class pageClass,
    int reqCode, Bundle extras) {
    try {

      // Any exception, such as one from a detached fragment whose context is null, is swallowed
      // without logging.
      Intent intent = new Intent(fragment.getContext(), pageClass);
      fragment.startActivityForResult(intent, reqCode, extras);
    }
    catch (Exception e) {
    }
  }

  public static void startForegroundServiceCompat(Context context, Intent intent, String reason) {

    try {
      ComponentName comp = intent.getComponent();
      // Implicit intents have no component, so the log line then carries an empty class name.
      String className = comp != null ? comp.getClassName() : "";

      FirebaseUtil.logMessage("ContextUtil", "startForegroundService, " + reason + ", " + className);
    }
    catch (Throwable e) {
      e.printStackTrace();
    }

    // A separate try block keeps a logging failure from stopping the service start.
    try {

      // From Android O, a background start must use startForegroundService, and the started
      // service must then promote itself to the foreground.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

        context.startForegroundService(intent);
      }
      else {
        context.startService(intent);
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
  }
}
