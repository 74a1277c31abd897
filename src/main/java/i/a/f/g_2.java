package i.a.f;

import org.slf4j.Logger;
import org.slf4j.event.LoggingEvent;
import org.slf4j.event.SubstituteLoggingEvent;
import org.slf4j.helpers.SubstituteLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Queue;

/**
 * Substitute logger. It forwards to a delegate once one is set. Until then it either records
 * events into the queue or, if nopIfUnset, discards them.
 */
public class g_2 extends SubstituteLogger implements Logger {

    private final String a;

    private final boolean h;

    /**
     * Non null after initialization.
     */
    private volatile Logger b;

    /**
     * Records events into the queue while no delegate is set; created lazily
     */
    private i.a.e.a_2 f;

    /**
     * Queue to store the logging events
     */
    private Queue<SubstituteLoggingEvent> g;

    /**
     * The delegate's log method taking a logging event, found by reflection.
     */
    private Method e;

    /**
     * Whether the delegate has that log method; null until checked.
     */
    private Boolean d;

    public g_2(String name, Queue<SubstituteLoggingEvent> queue, boolean nopIfUnset) {
        super(name, queue, nopIfUnset);
        this.a = name;
        this.g = queue;
        this.h = nopIfUnset;
    }

    /**
     * The recorder is created on first use without locking.
     */
    private Logger j() {
        if (f == null) {
            f = new i.a.e.a_2(this, g);
        }
        return f;
    }

    @Override
    public void error(String msg, Throwable t) {
        i().error(msg, t);
    }

    @Override
    public void trace(String msg) {
        i().trace(msg);
    }

    @Override
    public void warn(String format, Object arg) {
        i().warn(format, arg);
    }

    @Override
    public void error(String msg) {
        i().error(msg);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        i().warn(format, arg1, arg2);
    }

    /**
     * Equality and hash use only the name. Two substitutes with the same name are equal, whatever
     * their delegates.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || g_2.class != o.getClass()) {
            return false;
        }

        final g_2 other = (g_2) o;
        if (!this.a.equals(other.a)) {
            return false;
        }
        return true;
    }

    @Override
    public void warn(String msg, Throwable t) {
        i().warn(msg, t);
    }

    @Override
    public void info(String msg) {
        i().info(msg);
    }

    @Override
    public void warn(String msg) {
        i().warn(msg);
    }

    @Override
    public int hashCode() {
        return a.hashCode();
    }

    /**
     * Order matters. A set delegate always wins. Without one, the nop flag decides between
     * discarding and recording.
     */
    Logger i() {
        if (b != null) {
            return b;
        }

        if (h) {
            return d_2.b;
        }

        return j();
    }

    public String k() {
        return a;
    }

    /**
     * Check if the delegate can receive logging events via a log method.
     */
    public boolean l() {
        // The first answer is cached. The first check requires b to be set, since b is
        // dereferenced here.
        Boolean enabled = this.d;
        if (enabled != null)
            return enabled;

        try {
            // getMethod finds only public methods, including inherited ones.
            this.e = b.getClass().getMethod("log", LoggingEvent.class);
            enabled = Boolean.TRUE;
        } catch (NoSuchMethodException ex) {
            enabled = Boolean.FALSE;
        }

        return this.d = enabled;
    }

    public boolean m() {
        return b instanceof d_2;
    }

    public boolean n() {
        return b == null;
    }

    /**
     * Pass a logging event to the delegate's log method, if it has one
     *
     * @param evt Received logging event
     */
    public void o(LoggingEvent evt) {
        if (!l())
            return;

        try {
            // Reflection failures and exceptions thrown by the delegate's log are all swallowed,
            // so that event is dropped without notice.
            this.e.invoke(b, evt);
        } catch (IllegalAccessException ex) {
        } catch (IllegalArgumentException ex) {
        } catch (InvocationTargetException ex) {
        }
    }

    /**
     * Set the logger this one delegates to.
     */
    public void p(Logger delegate) {
        // b is volatile, so other threads calling i() see the new delegate.
        this.b = delegate;
    }

}
