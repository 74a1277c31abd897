/*
 * An integer code with an optional payload, posted over EventBus; obtain leaves obj null, and
 * obtainWithObject sets both fields.
 */
package app.bus;

public class EventMessage {

    public int code;

    public Object obj;

    public static EventMessage obtain(int code) {
        EventMessage msg = new EventMessage();
        msg.code = code;
        return msg;
    }

    public static EventMessage obtainWithObject(int code, Object obj) {
        EventMessage msg = obtain(code);
        msg.obj = obj;
        return msg;
    }
}
