package com.garsatix.snore.common.utils;

import android.util.Log;

/**
 * Debug and error logging under the tag "LogUtils" (or a given tag); the parts of a message are
 * joined with spaces. Nothing is logged while the log switch is off.
 */
public class LogUtils {
    private static final String TAG = "LogUtils";
    private static final Config CONFIG = new Config();

    public static Config getConfig() {
        return CONFIG;
    }

    public static void d(Object... contents) {
        dTag(TAG, contents);
    }

    public static void dTag(String tag, Object... contents) {
        if (CONFIG.logSwitch) {
            Log.d(tag, join(contents));
        }
    }

    public static void e(Object... contents) {
        if (CONFIG.logSwitch) {
            Log.e(TAG, join(contents));
        }
    }

    private static String join(Object[] contents) {
        StringBuilder builder = new StringBuilder();
        for (Object content : contents) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(content);
        }
        return builder.toString();
    }

    public static class Config {
        private boolean logSwitch = true;

        public Config setLogSwitch(boolean logSwitch) {
            this.logSwitch = logSwitch;
            return this;
        }

        /** Logs go to logcat only; no log file is written, whatever the switch. */
        public Config setLog2FileSwitch(boolean log2FileSwitch) {
            return this;
        }
    }
}
