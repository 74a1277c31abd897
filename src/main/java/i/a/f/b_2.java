package i.a.f;

/**
 * Common super class for various logger implementations
 */
public abstract class b_2 extends f_2 implements i.a.b_2 {

    private static final long serialVersionUID = 9044267456635152283L;

    @Override
    public String toString() {
        // Example: a logger named "net" prints as its class name followed by "(net)".
        return getClass().getName() + "(" + i() + ")";
    }
}
