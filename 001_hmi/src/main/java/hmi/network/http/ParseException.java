package hmi.network.http;

import java.io.IOException;

/**
 * An HTTP message that cannot be read.
 */
public class ParseException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     */
    public ParseException() {
        super("HTTP message cannot be parsed");
    }
}
