/*
 * Logger that writes to Android's Log with its own name as the tag: trace maps to VERBOSE, info to
 * INFO, warn to WARN and error to ERROR. Each call first checks Log.isLoggable for that tag and
 * level, then formats and prints. A throwable's stack trace goes after a newline.
 */
package i.a.g;

import android.util.Log;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

class a_2 extends i.a.f.b_2 {

    private static final long serialVersionUID = -1227274521521287937L;

    a_2(String name) {
        this.a = name;
    }

    private void j(final int level, final String format,
                   final Object... argArray) {
        // MessageFormatter fills placeholders only after the level check, so disabled levels cost
        // no formatting.
        if (k(level)) {
            FormattingTuple ft = MessageFormatter.arrayFormat(format, argArray);
            // A trailing Throwable argument left over by the formatter is printed as a stack
            // trace.
            m(level, ft.getMessage(), ft.getThrowable());
        }
    }

    private boolean k(final int level) {
        return Log.isLoggable(a, level);
    }

    private void l(final int level, final String format,
                   final Throwable throwable) {
        if (k(level)) {
            m(level, format, throwable);
        }
    }

    private void m(final int level, final String format,
                   final Throwable throwable) {
        String msg;

        if (throwable != null) {
            // For example, error("failed", ex) prints failed, a newline, then the full stack trace
            // as one entry.
            msg = format + '\n' + Log.getStackTraceString(throwable);
        } else {
            msg = format;
        }
        Log.println(level, a, msg);
    }

    @Override
    public void error(String format, Throwable cause) {
        l(Log.ERROR, format, cause);
    }

    @Override
    public void trace(String s) {
        l(Log.VERBOSE, s, null);
    }

    @Override
    public void warn(String format, Object arg) {
        j(Log.WARN, format, arg);
    }

    @Override
    public void error(String s) {
        l(Log.ERROR, s, null);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        j(Log.WARN, format, arg1, arg2);
    }

    @Override
    public void warn(String format, Throwable cause) {
        l(Log.WARN, format, cause);
    }

    @Override
    public void info(String s) {
        l(Log.INFO, s, null);
    }

    @Override
    public void warn(String s) {
        l(Log.WARN, s, null);
    }

}
