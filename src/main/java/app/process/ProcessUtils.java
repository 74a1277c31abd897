/*
 * Names the current process by matching its pid against ActivityManager's list of running app
 * processes. isMainProcess treats the process as main when that name equals the package name, and
 * falls back to true if the lookup throws.
 */
package app.process;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class ProcessUtils {

  private static final String TAG = "a";

  public static String getProcessName(Context context) {

    int pid = android.os.Process.myPid();

    ActivityManager am =
      (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

    // Nothing here catches a null list or a failed service lookup; isMainProcess catches those and
    // keeps its default of true.
    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

    for (ActivityManager.RunningAppProcessInfo process : processes) {

      if (process.pid == pid) {
        return process.processName;
      }
    }
    // Reached when the pid is not listed; the equals check in isMainProcess then yields false.
    return null;
  }

  public static boolean isMainProcess(Context context) {
    boolean res = true;
    try {
      Log.i(TAG, "isMainProcess, res=" + res);
      res = context.getPackageName().equals(ProcessUtils.getProcessName(context));
    }
    catch (Throwable e) {

      e.printStackTrace();
    }
    return res;
  }
}
