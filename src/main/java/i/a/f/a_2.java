package i.a.f;

/**
 * Result of formatting a message: the text and an optional throwable
 */
public class a_2 {

    private String a;

    private Throwable b;

    private Object[] c;

    /**
     * Only the message is set; the argument array and the throwable stay null.
     */
    public a_2(String message) {
        this(message, null, null);
    }

    public String a() {
        return a;
    }

    public Throwable b() {
        return b;
    }

    public a_2(String message, Object[] argArray, Throwable throwable) {
        this.a = message;
        this.b = throwable;
        this.c = argArray;
    }

}
