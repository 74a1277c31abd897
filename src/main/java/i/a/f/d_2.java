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
     * Protected, so callers use the shared instance b while subclasses remain possible.
     */
    protected d_2() {
    }

    /**
     * Every logging method discards its input.
     */
    @Override
    public final void a(final String format, final Throwable t) {
    }

    @Override
    public final void b(final String s) {
    }

    @Override
    public final void c(final String format, final Object arg) {
    }

    @Override
    public final void d(final String s) {
    }

    @Override
    public final void e(final String format, final Object arg1,
                        final Object arg2) {
    }

    @Override
    public final void f(final String format, final Throwable t) {
    }

    @Override
    public final void g(final String s) {
    }

    @Override
    public final void h(final String s) {
    }

    @Override
    public String i() {
        // Always reports the fixed name "NOP", whatever name was requested.
        return "NOP";
    }
}
