/*
 * Holds a process-wide count of live activities, raised and lowered by BaseActivity.
 */
package app.activity.base;

public class ActivityCounter {
    public static int count = 0;
}
