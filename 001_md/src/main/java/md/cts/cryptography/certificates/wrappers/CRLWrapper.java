package md.cts.cryptography.certificates.wrappers;

import iaik.x509.X509CRL;

/**
 * Keeps as together a CRL certificate and the url link known as endpoint.
 */
public final class CRLWrapper {

    /**
     * Loaded CRL.
     */
    private final X509CRL crl;

    /**
     * Endpoint url.
     */
    private final String uri;

    /**
     * Creates a new CRLWrapper object.
     * @param crl the loaded CRL
     * @param uri the endpoint url
     */
    public CRLWrapper(final X509CRL crl, final String uri) {
        // Both values are kept as given, without null checks.
        this.crl = crl;
        this.uri = uri;
    }

    /**
     * This returns the CRL loaded from the endpoint.
     */
    public X509CRL getCrl() {
        return crl;
    }

    /**
     * This returns the first URI of the distribution point the CRL was loaded from.
     */
    public String getUri() {
        return uri;
    }
}
