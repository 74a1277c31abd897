package i.a.f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MarkerIgnoringBase;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Named logger implementations, holding the logger name
 */
abstract class f_2 extends MarkerIgnoringBase implements Logger, Serializable {

    private static final long serialVersionUID = 7535258609338176893L;
    protected String a;

    public String getName() {
        return a;
    }

    /**
     * Replaces a deserialized logger with the one the factory returns for its name
     */
    protected Object readResolve() throws ObjectStreamException {
        // Deserialization resolves to the factory's logger for the same name rather than to a
        // separate copy.
        return LoggerFactory.getLogger(getName());
    }
}
