/*
 * Keeps a synchronized list of live activities that an ActivityLifecycleTracker updates, and
 * answers queries over it. init registers Application lifecycle callbacks that forward each event
 * to the tracker of the holder's singleton, so the list stays empty until init is called. Queries
 * read the list from its end and treat the last entry as the most recent.
 */
package app.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityStackImpl implements ActivityStack {
    private final List<Activity> activities = Collections.synchronizedList(new ArrayList());

    /**
     * The tracker gets this same list object, so the changes it makes are exactly what the queries
     * below read.
     */
    private final ActivityLifecycleListener  tracker =new ActivityLifecycleTracker(activities);

    public ActivityStackImpl() {
    }

    private void registerCallbacks(Application application) {
        // Each call to init registers another set of callbacks, after which every event is
        // forwarded once per registration.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Events go to the holder's singleton rather than to this instance, so a
                // separately constructed ActivityStackImpl feeds the singleton's list, not its
                // own.
                ActivityStackHolder.getInstance().getTracker().onActivityCreated(activity, savedInstanceState);
                Log.e("StackImpl","onActivityCreated: "+activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStackHolder.getInstance().getTracker().onActivityDestroyed(activity);
                Log.e("StackImpl","onActivityDestroyed: "+activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                ActivityStackHolder.getInstance().getTracker().onActivityPaused(activity);
                Log.e("StackImpl","onActivityPaused: "+activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ActivityStackHolder.getInstance().getTracker().onActivityResumed(activity);
                Log.e("StackImpl","onActivityResumed: "+activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                ActivityStackHolder.getInstance().getTracker().onActivitySaveInstanceState(activity, outState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                ActivityStackHolder.getInstance().getTracker().onActivityStarted(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                ActivityStackHolder.getInstance().getTracker().onActivityStopped(activity);

            }


        });
    }

    @Override
    public boolean isRunning(Class<? extends Activity> clazz) {
        Activity activity = findActivity(clazz);
        // An activity that has called finish but is not yet destroyed is still in the list, so the
        // isFinishing check excludes it.
        return (activity != null) && (!activity.isFinishing());
    }

    @Override
    public Activity getTopActivity() {
        List<Activity> activities = getActivities();
        if ((activities != null) && (!activities.isEmpty())) {
            // The last entry is the activity first resumed most recently that is not yet
            // destroyed, which is not always the one currently in front.
            return activities.get(activities.size() - 1);
        }
        return null;
    }

    @Override
    public ActivityLifecycleListener getTracker() {
        return tracker;
    }

    @Override
    public void init(Application application) {
        registerCallbacks(application);
    }

    @Override
    public void finishAll() {
        try {
            // finish only requests teardown, and removal happens later through
            // onActivityDestroyed. An exception stops the loop and is printed, leaving the
            // remaining activities unfinished.
            for (Activity activity : activities) {
                if ((activity != null) && (!activity.isFinishing())) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public <T extends Activity> T findActivity(Class<T> clazz) {
        if (activities != null) {
            // Scans from the end, so the most recently added instance wins when several exist. The
            // class must match exactly, so subclasses are not found.
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i);
                if (activity.getClass() == clazz) {
                    // The cast holds because the activity's runtime class equals clazz.
                    return (T) activity;
                }
            }
        }
        return null;
    }

    public List<Activity> getActivities() {
        // Returns the live list itself, so callers see later changes and can modify it.
        return activities;
    }




}
