/*
 * Checked exception that always takes a cause; the one-argument form uses a fixed message saying
 * the session cannot be initialized.
 */
package md.cts.pkcs11.cards.exceptions;

public final class SessionInitializationException extends Exception {

    public SessionInitializationException(Throwable cause) {
        super("Session cannot be initialized", cause);
    }

    public SessionInitializationException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
