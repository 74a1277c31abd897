/*
 * Reports whether the device runs exactly API level 29 (Android 10).
 */
package app.device;

import android.os.Build;

public class VersionUtils {
    public static boolean isAndroid10() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
    }
}
