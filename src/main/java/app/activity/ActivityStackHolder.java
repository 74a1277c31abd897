/*
 * Lazily creates one shared ActivityStackImpl with double-checked locking; the volatile field
 * makes the fully built instance visible to other threads.
 */
package app.activity;

public class ActivityStackHolder {
    private static volatile ActivityStack instance = null;

    public static ActivityStack getInstance() {
        if (instance == null) {
            synchronized (ActivityStackHolder.class) {
                if (instance == null) {
                    instance = new ActivityStackImpl();
                }
            }
        }
        return instance;
    }

}
