/*
 * Logger that turns each supported call into a SubstituteLoggingEvent appended to a queue, instead
 * of writing output. g_2 creates it lazily, passing itself and its own queue, so events collect in
 * that shared queue while g_2 has no delegate. No level check is made, so every call is recorded.
 */
package i.a.e;

import i.a.f.g_2;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.EventRecodingLogger;
import org.slf4j.event.Level;
import org.slf4j.event.SubstituteLoggingEvent;

import java.util.Queue;

public class a_2 extends EventRecodingLogger implements Logger {

    /**
     * Owner stored on each event, so a recorded event can be tied back to the logger it came from.
     */
    g_2 b;

    String a;

    Queue<SubstituteLoggingEvent> d;

    public a_2(g_2 owner, Queue<SubstituteLoggingEvent> events) {
        super(owner, events);
        this.b = owner;
        // The name is copied from the owner once, at construction.
        this.a = owner.k();
        this.d = events;
    }

    /**
     * Record the event for post-facto processing
     *
     * @param level  the level of the event
     * @param msg    the message string to be logged
     * @param params an array of arguments
     * @param ex     an exception
     */
    private void i(Level level, String msg, Object[] params, Throwable ex) {
        j(level, null, msg, params, ex);
    }

    private void j(Level level, Marker marker, String message,
                   Object[] args, Throwable throwable) {
        SubstituteLoggingEvent event = new SubstituteLoggingEvent();
        // Timestamp and thread name are taken at the moment of the call, not when the queue is
        // drained.
        event.setTimeStamp(System.currentTimeMillis());
        event.setLevel(level);
        event.setLogger(b);
        event.setLoggerName(a);
        event.setMessage(message);
        event.setArgumentArray(args);
        event.setThrowable(throwable);
        event.setThreadName(Thread.currentThread().getName());

        // Nothing in this class removes events from the queue.
        d.add(event);
    }

    @Override
    public void error(String message, Throwable cause) {
        i(Level.ERROR, message, null, cause);
    }

    @Override
    public void trace(String message) {
        i(Level.TRACE, message, null, null);
    }

    @Override
    public void warn(String message, Object arg) {
        i(Level.WARN, message, new Object[]{arg}, null);
    }

    @Override
    public void error(String message) {
        i(Level.ERROR, message, null, null);
    }

    @Override
    public void warn(String message, Object arg1, Object arg2) {
        i(Level.WARN, message, new Object[]{arg1, arg2}, null);
    }

    @Override
    public void warn(String message, Throwable cause) {
        i(Level.WARN, message, null, cause);
    }

    @Override
    public void info(String message) {
        i(Level.INFO, message, null, null);
    }

    @Override
    public void warn(String message) {
        i(Level.WARN, message, null, null);
    }

}
