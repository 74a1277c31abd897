/*
 * Factory that returns the same no-op logger for every name.
 */
package i.a.f;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class e_2 implements ILoggerFactory {

    @Override
    public Logger getLogger(final String name) {
        return d_2.b;
    }

}
