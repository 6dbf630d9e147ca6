package com.zenvavio.licensing;

/**
 * The request held by {@link rtB}: stored there as its text and read back with {@link #L(String)}.
 */
public class rtB$1 {

    private final String request;

    /**
     * Private, so a request is only made through L.
     */
    private rtB$1(String request) {
        this.request = request;
    }

    /**
     * Reads a request back from the text that {@link #toString()} gave.
     */
    public static rtB$1 L(String request) {
        // The text is kept as is, so L(x).toString() equals x.
        return new rtB$1(request);
    }

    @Override
    public String toString() {
        return request;
    }
}
