package app.common;

import app.log.LogUtil;

import java.io.Closeable;

public class IoUtil {

    /**
     * Release the {@link Closeable} with some safety.
     *
     * @param c {@link Closeable} instance.
     */
    public static void closeQuietly(Closeable c) {
        // A null c throws inside the try and is only logged, so null input is tolerated.
        try {
            c.close();
        } catch (Throwable th) {
            LogUtil.logInfo("ReleaseUtil", "release, Throwable = " + th);
        }
    }
}
