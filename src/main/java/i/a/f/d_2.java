/*
 * Logger that discards every call, since the base class and these overrides all do nothing. e_2
 * hands out the single shared instance b for every name.
 */
package i.a.f;

/**
 * NOP logger implementation
 */
public class d_2 extends b_2 {

    private static final long serialVersionUID = -517220405410904473L;

    /**
     * A single NOP logger instance
     */
    public static final d_2 b = new d_2();

    /**
     * Protected, so code outside the package and its subclasses uses the shared instance.
     */
    protected d_2() {
    }

    @Override
    public final void error(final String format, final Throwable t) {
    }

    @Override
    public final void trace(final String s) {
    }

    @Override
    public final void warn(final String format, final Object arg) {
    }

    @Override
    public final void error(final String s) {
    }

    @Override
    public final void warn(final String format, final Object arg1,
                        final Object arg2) {
    }

    @Override
    public final void warn(final String format, final Throwable t) {
    }

    @Override
    public final void info(final String s) {
    }

    @Override
    public final void warn(final String s) {
    }

    @Override
    public String getName() {
        // Every instance reports the name NOP.
        return "NOP";
    }
}
