/*
 * Thin helpers over the default EventBus that make register and unregister idempotent and wrap
 * integer codes in EventMessage. Code 100 is posted with no payload, and code 101 carries the
 * given int as its payload.
 */
package app.bus;

import org.greenrobot.eventbus.EventBus;

public class EventBusUtils {
    public static void register(Object obj) {
        // EventBus rejects a second registration of the same subscriber, so the check turns a
        // repeat call into a no-op.
        if (!EventBus.getDefault().isRegistered(obj)) {
            EventBus.getDefault().register(obj);
        }
    }

    public static void post(Object obj) {
        EventBus.getDefault().post(obj);
    }

    public static void postCode(int code) {
        EventBus.getDefault().post(EventMessage.obtain(code));
    }

    public static void postDefaultCode() {
        postCode(100);
    }

    public static void postIntCode(int code) {
        // Example: postIntCode(5) posts a message with code 101 and obj holding the boxed integer
        // 5.
        EventBus.getDefault().post(EventMessage.obtainWithObject(101, code));
    }

    public static void unregister(Object obj) {
        if (EventBus.getDefault().isRegistered(obj)) {
            EventBus.getDefault().unregister(obj);
        }
    }
}
