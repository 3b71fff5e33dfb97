/*
 * Checked exception that always takes a cause; the one-argument form stores a fixed message string
 * in place of the cause's own text.
 */
package md.cts.pkcs11.cards.exceptions;

public final class OperationFailedException extends Exception {

    public OperationFailedException(Throwable cause) {
        super("exception.general.unknown_problem", cause);
    }

    public OperationFailedException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
