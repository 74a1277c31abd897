/*
 * Sleeps the current thread, printing rather than throwing any interruption or other Throwable.
 */
package app.task;

public class ThreadUtil {

    public static void sleepQuietly(long delayMillis) {
        try {
            Thread.sleep(delayMillis);
        } catch (Throwable thrown) {
            thrown.printStackTrace();
        }
    }

}
