package i.a.f;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Named logger implementations, holding the logger name
 */
abstract class f_2 implements i.a.b_2, Serializable {

    private static final long serialVersionUID = 7535258609338176893L;
    protected String a;

    public String i() {
        return a;
    }

    /**
     * Replaces a deserialized logger with the one the factory returns for its name
     */
    protected Object readResolve() throws ObjectStreamException {
        // Deserialization resolves to the factory's logger for the same name rather than to a
        // separate copy.
        return i.a.c_2.i(i());
    }
}
