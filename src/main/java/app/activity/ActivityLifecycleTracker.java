/*
 * Receives activity lifecycle events, keeps the shared activity list in step with them, and fires
 * one-shot callbacks that wait for a given activity class and event. A resume adds the activity to
 * the list if it is absent, and a destroy removes it. Each event is then passed to dispatchEvent,
 * which runs and drops every pending callback whose class and event code match.
 */
package app.activity;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ActivityLifecycleTracker implements ActivityLifecycleListener {
    /**
     * Shared with the owning stack when one is passed in. Order follows first resume, not the
     * latest: resuming A and then B gives [A, B], and resuming A again keeps [A, B].
     */
    private final List<Activity> activities;
    /**
     * Holds one-shot callbacks; each entry is removed right after it runs, so it fires at most
     * once.
     */
    private final List<ActivityCallback> pendingCallbacks;

    public ActivityLifecycleTracker(List<Activity> activities) {
        this.pendingCallbacks = Collections.synchronizedList(new ArrayList<>());
        // A null list is replaced by a synchronized list that only this tracker holds.
        if (activities == null) {
            activities = Collections.synchronizedList(new ArrayList<>());
        }
        this.activities = activities;
    }

    /**
     * 事件码：0 创建，1 启动，2 恢复，3 暂停，4 停止，5 保存状态，6 销毁
     * 匹配的回调执行一次后移除
     */
    private synchronized void dispatchEvent(Activity activity, int event, Bundle arg) {
        Iterator<ActivityCallback> iterator = pendingCallbacks.iterator();
        while (iterator.hasNext()) {
            ActivityCallback callback = iterator.next();
            // Classes are compared by identity, so a callback registered for a base class never
            // matches an activity subclass.
            if (callback.getActivityClass() == activity.getClass() && callback.getEventType() == event) {

                // Only the save-state branch forwards the Bundle; the create branch drops
                // savedInstanceState.
                switch (event) {
                    case 0:
                        callback.onCreated(activity);
                        iterator.remove();
                        break;
                    case 1:
                        callback.onStarted(activity);
                        iterator.remove();
                        break;
                    case 2:
                        callback.onResumed(activity);
                        iterator.remove();
                        break;
                    case 3:
                        callback.onPaused(activity);
                        iterator.remove();
                        break;
                    case 4:
                        callback.onStopped(activity);
                        iterator.remove();
                        break;
                    case 5:
                        callback.onSaveInstanceState(activity, arg);
                        iterator.remove();
                        break;
                    case 6:
                        callback.onDestroyed(activity);
                        iterator.remove();
                        break;
                }
            }
        }
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        dispatchEvent(activity, 0, savedInstanceState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The activity is removed before dispatching, so a destroy callback that queries the stack
        // no longer finds it.
        activities.remove(activity);
        dispatchEvent(activity, 6, null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        dispatchEvent(activity, 3, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The contains check keeps one entry per activity, even though resume fires many times
        // over its life.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
        dispatchEvent(activity, 2, null);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        dispatchEvent(activity, 5, outState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        dispatchEvent(activity, 1, null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatchEvent(activity, 4, null);
    }
}
