package app.activity;

import android.app.Application;

/**
 * The lifecycle events that ActivityStackImpl forwards to its tracker.
 */
public interface ActivityCallbacks extends Application.ActivityLifecycleCallbacks {
}
