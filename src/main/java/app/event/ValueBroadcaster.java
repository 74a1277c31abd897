/*
 * Holds one static int and one listener list that all callers share. setValue stores the value,
 * then calls every listener synchronously on the caller's thread.
 */
package app.event;

import java.util.ArrayList;
import java.util.List;

public class ValueBroadcaster {
    private static int value = 0;
    private static List<ValueListener> listeners = new ArrayList<>();

    public static void addListener(ValueListener listener) {
        listeners.add(listener);
    }

    public static int getValue() {
        return value;
    }

    public static void removeListener(ValueListener listener) {
        listeners.remove(listener);
    }

    public static void setValue(int newValue) {
        value = newValue;
        // Listeners run in the order they were added, and a listener added twice is called twice.
        for (ValueListener listener : listeners) {
            listener.onValueChanged(newValue);
        }
    }

    public interface ValueListener {
        void onValueChanged(int newValue);
    }
}
