package md.cts.cryptography.providers;

import java.util.Collection;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * A source of certificates (a card, a key store, the system store) registered in the
 * GlobalCertificateProvider.
 */
public interface CertificateProvider {

    /**
     * The id the provider is registered under; it is also set as providerId on every certificate
     * it returns.
     *
     * @return provider id
     */
    String getId();

    /**
     * Reads the certificates again from the source.
     *
     * @throws OperationFailedException if the source cannot be read
     */
    void refreshCertificates() throws OperationFailedException;

    /**
     * Returns the certificates of this provider.
     *
     * @param privateKeyExists true to return only the certificates with a private key
     * @return certificate collection
     */
    Collection<CertificateModel> getCertificates(boolean privateKeyExists);
}
