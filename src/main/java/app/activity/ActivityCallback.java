package app.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * A one-shot callback for one lifecycle event of one activity class; the event type uses the
 * codes of ActivityLifecycleTracker (0 create, 1 start, 2 resume, 3 pause, 4 stop, 5 save state,
 * 6 destroy).
 */
public interface ActivityCallback {
    Class<? extends Activity> getActivityClass();

    int getEventType();

    void onCreated(Activity activity);

    void onStarted(Activity activity);

    void onResumed(Activity activity);

    void onPaused(Activity activity);

    void onStopped(Activity activity);

    void onSaveInstanceState(Activity activity, Bundle outState);

    void onDestroyed(Activity activity);
}
