/*
 * Contract for querying and finishing live activities; ActivityStackImpl fills its list only after
 * init.
 */
package app.activity;

import android.app.Activity;
import android.app.Application;

public interface ActivityStack {

    boolean isRunning(Class<? extends Activity> clazz);

    Activity getTopActivity();

    ActivityLifecycleListener getTracker();

    void init(Application application);

    void finishAll();

}
