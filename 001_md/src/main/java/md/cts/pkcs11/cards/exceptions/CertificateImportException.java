/*
 * Checked exception for a failed certificate import; it can be built empty, with a message, or
 * with a message and a cause.
 */
package md.cts.pkcs11.cards.exceptions;

public final class CertificateImportException extends Exception {

    public CertificateImportException() {
    }

    public CertificateImportException(String msg) {
        super(msg);
    }

    public CertificateImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
