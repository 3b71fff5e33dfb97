/*
 * Checked exception for a card problem; built without arguments it carries the fixed message
 * "Cannot read card", and the other constructors take a message and an optional cause.
 */
package md.cts.pkcs11.cards.exceptions;

public final class InvalidCardException extends Exception {

    public InvalidCardException() {
        super("Cannot read card");
    }

    public InvalidCardException(String msg) {
        super(msg);
    }

    public InvalidCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
