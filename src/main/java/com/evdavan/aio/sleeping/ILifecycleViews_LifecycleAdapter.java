/*
 * Forwards lifecycle events to a SleepingLifecycleObserver. In each pass, callMethods calls
 * exactly one observer method. A pass with onAny set goes to onLifecycleChanged, and any other
 * pass goes to the method for that event. When a MethodCallsLogger is given, its approveCall
 * decides, by method name and call type, whether the call goes ahead.
 */
package com.evdavan.aio.sleeping;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * = Adapter for interface {@link SleepingLifecycleObserver}.
 */
public class ILifecycleViews_LifecycleAdapter implements GeneratedAdapter {
    final SleepingLifecycleObserver views;

    /*package*/ ILifecycleViews_LifecycleAdapter(SleepingLifecycleObserver views) {
        this.views = views;
    }

    @Override
    public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        // Without a logger every matching call goes through unchecked.
        boolean hasLogger = true;
        if (logger == null) {
            hasLogger = false;
        }
        // An onAny pass only calls onLifecycleChanged and returns, so the per-event method runs
        // only on a pass without onAny.
        if (onAny) {
            if (!hasLogger || logger.approveCall("onLifecycleChanged", 4)) {
                this.views.onLifecycleChanged(source, event);
            }
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("onCreate", 2)) {
                this.views.onCreate(source);
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 2)) {
                this.views.onStart(source);
            }
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("onResume", 2)) {
                this.views.onResume(source);
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("onPause", 2)) {
                this.views.onPause(source);
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onStop", 2)) {
                this.views.onStop(source);
            }
            return;
        }
        // Events outside the six handled here fall through without calling the observer.
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onDestroy", 2)) {
                this.views.onDestroy(source);
            }
        }

    }
}
