/*
 * Combines the activity callback contract into one type, which ActivityLifecycleTracker
 * implements.
 */
package app.activity;

public interface ActivityLifecycleListener extends ActivityCallbacks {
}
