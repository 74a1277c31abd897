/*
 * Logging facade whose info, error, debug, warn and verbose methods all have empty bodies, so
 * every call does nothing.
 */
package app.log;

public class LogUtil {
    public static void logInfo(String tag, String message) {
    }

    public static void logError(String tag, String message, Throwable throwable) {
    }

    public static void logDebug(String tag, String message) {
    }

    public static void logWarn(String tag, String message) {
    }

    public static void logVerbose(String tag, String message) {
    }
}
