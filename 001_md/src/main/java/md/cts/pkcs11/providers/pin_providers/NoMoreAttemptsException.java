/*
 * Checked exception with a fixed message, thrown when no further PIN is given.
 */
package md.cts.pkcs11.providers.pin_providers;

public final class NoMoreAttemptsException extends Exception {

    public NoMoreAttemptsException() {
        super("No more attempts are allowed");
    }

}
