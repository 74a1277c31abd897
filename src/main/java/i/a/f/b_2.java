/*
 * Base for named loggers that supplies toString and turns most Logger overloads into no-ops. The
 * remaining overloads are left to subclasses: d_2 implements them as no-ops, and the Android
 * logger writes them to Log. The name itself comes from f_2.
 */
package i.a.f;

import org.slf4j.Logger;

/**
 * Common super class for various logger implementations
 */
public abstract class b_2 extends f_2 implements Logger {

    private static final long serialVersionUID = 9044267456635152283L;

    @Override
    public String toString() {
        // A logger named audit prints as its fully qualified class name followed by (audit).
        return getClass().getName() + "(" + getName() + ")";
    }

    /**
     * The Logger members that the loggers built on this class leave out: they log nothing.
     */
    public boolean isTraceEnabled() { return false; }
    public void trace(String format, Object arg) {}
    public void trace(String format, Object arg1, Object arg2) {}
    public void trace(String format, Object... arguments) {}
    public void trace(String msg, Throwable t) {}
    public boolean isDebugEnabled() { return false; }
    public void debug(String msg) {}
    public void debug(String format, Object arg) {}
    public void debug(String format, Object arg1, Object arg2) {}
    public void debug(String format, Object... arguments) {}
    public void debug(String msg, Throwable t) {}
    public boolean isInfoEnabled() { return false; }
    public void info(String format, Object arg) {}
    public void info(String format, Object arg1, Object arg2) {}
    public void info(String format, Object... arguments) {}
    public void info(String msg, Throwable t) {}
    public boolean isWarnEnabled() { return false; }
    public void warn(String format, Object... arguments) {}
    /**
     * Every is…Enabled check here returns false, and neither subclass overrides one. Callers that
     * guard on these checks therefore skip calls the Android subclass would otherwise write.
     */
    public boolean isErrorEnabled() { return false; }
    public void error(String format, Object arg) {}
    public void error(String format, Object arg1, Object arg2) {}
    public void error(String format, Object... arguments) {}
}
