package app.util.device.id;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id ("aid") that the app sends to its server.
 */
public class AidUtil {

    /**
     * The Android id of this device and user; "" when the system has none.
     */
    public static String getAid(Context context) {
        String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return aid == null ? "" : aid;
    }
}
