package i.a.e;

import app.log.core.g_2;

import java.util.Queue;

/**
 * Does not print anything: each call becomes an event in the shared queue. The owner and its name
 * are read once, at construction, and are copied into every event.
 */
public class a_2 implements i.a.b_2 {

    g_2 b;

    String a;

    Queue<d_2> d;

    public a_2(g_2 owner, Queue<d_2> events) {
        this.b = owner;
        this.a = owner.k();
        this.d = events;
    }

    /**
     * Record the event for post-facto processing
     *
     * @param level  the level of the event
     * @param msg    the message string to be logged
     * @param params an array of arguments
     * @param ex     an exception
     */
    private void i(b_2 level, String msg, Object[] params, Throwable ex) {
        j(level, null, msg, params, ex);
    }

    /**
     * The time and the calling thread's name are taken when the call is made, so events replayed
     * later keep when and where they were logged. The marker is not stored.
     */
    private void j(b_2 level, i.a.d_2 marker, String message,
                   Object[] args, Throwable throwable) {
        d_2 event = new d_2();
        event.i(System.currentTimeMillis());
        event.c(level);
        event.d(b);
        event.e(a);
        event.f(message);
        event.b(args);
        event.h(throwable);
        event.g(Thread.currentThread().getName());

        d.add(event);
    }

    @Override
    public void a(String message, Throwable cause) {
        i(b_2.ERROR, message, null, cause);
    }

    @Override
    public void b(String message) {
        i(b_2.TRACE, message, null, null);
    }

    @Override
    public void c(String message, Object arg) {
        i(b_2.WARN, message, new Object[]{arg}, null);
    }

    @Override
    public void d(String message) {
        i(b_2.ERROR, message, null, null);
    }

    @Override
    public void e(String message, Object arg1, Object arg2) {
        i(b_2.WARN, message, new Object[]{arg1, arg2}, null);
    }

    @Override
    public void f(String message, Throwable cause) {
        i(b_2.WARN, message, null, cause);
    }

    @Override
    public void g(String message) {
        i(b_2.INFO, message, null, null);
    }

    @Override
    public void h(String message) {
        i(b_2.WARN, message, null, null);
    }

}
