package md.cts.pkcs11.cards.exceptions;

/**
 * Exceptie aruncata daca utilizatorul a incercat sa se logheze cu un PIN
 * invalid.
 */
public final class InvalidPinException extends Exception {

    /**
     * Uses a fixed English message so callers can throw it without building one.
     */
    public InvalidPinException() {
        super("The provided PIN is invalid!");
    }

    public InvalidPinException(String msg) {
        super(msg);
    }

    /**
     * Keeps the default message and attaches the cause, since no constructor takes both a message
     * and a cause here.
     */
    public InvalidPinException(Throwable cause) {
        this();
        initCause(cause);
    }

}
