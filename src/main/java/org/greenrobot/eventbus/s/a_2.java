package org.greenrobot.eventbus.s;

import org.greenrobot.eventbus.SubscriberMethod;

public interface a_2 {

    /** Class of the subscriber */
    Class<?> c();

    SubscriberMethod[] a();

    /**
     * Yields a further instance of this same interface type.
     */
    a_2 b();
}
