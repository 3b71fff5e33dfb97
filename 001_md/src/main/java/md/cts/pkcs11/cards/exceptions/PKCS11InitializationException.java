/*
 * Checked exception for driver setup failures, built with a fixed default message, a custom
 * message, a cause, or a message and a cause.
 */
package md.cts.pkcs11.cards.exceptions;

public final class PKCS11InitializationException extends Exception {

    public PKCS11InitializationException() {
        super("There was a problem with initializing PKCS#11 driver for the selected card(s)");
    }

    public PKCS11InitializationException(String msg) {
        super(msg);
    }

    public PKCS11InitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Throwable sets the message here to the cause's toString, or null for a null cause, not the
     * default text above.
     */
    public PKCS11InitializationException(Throwable cause) {
        super(cause);
    }

}
