package i.a.f;

public class e_2 implements i.a.a_2 {

    @Override
    public i.a.b_2 a(final String name) {
        // The name is ignored: every request returns the same shared no-op logger.
        return d_2.b;
    }

}
