// Stand-in for IAIK-JCE iaik.x509.X509ExtensionException: an unusable certificate extension.
package iaik.x509;

public class X509ExtensionException extends Exception {

    public X509ExtensionException(String message) {
        super(message);
    }
}
