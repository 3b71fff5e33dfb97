/*
 * Reads the certificates in the classpath resource trusted.jks and exposes them as
 * CertificateModel objects tagged with the "JKS trusted" provider id. getCertificates fills the
 * shared list through refreshCertificates on its first call only. Each later refreshCertificates
 * call reloads the key store and refills that same list object. The privateKeyExists argument is
 * ignored, so key entries and plain certificate entries are both returned.
 */
package md.cts.cryptography.providers;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a specific implementation that allows getting certificates from the default JKS Trusted store.
 */
public final class JKSTrustedCertificateProvider implements CertificateProvider {

    /**
     * Provider ID.
     */
    public static final String providerId = "JKS trusted";

    /**
     * Logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(JKSTrustedCertificateProvider.class);
    /**
     * Stays null until the first refresh. getCertificates returns this list itself, so callers
     * hold a live view that the next refresh clears and refills.
     */
    private List<CertificateModel> certificates = null;

    @Override
    public String getId() {
        return providerId;
    }

    private KeyStore getKeyStore() {
        KeyStore ks = null;

        try {
            ks = KeyStore.getInstance("JKS");
            // If the resource is absent, getResourceAsStream gives null, and KeyStore.load with a
            // null stream starts an empty store, so the result is an empty list rather than an
            // exception.
            ks.load(JKSTrustedCertificateProvider.class.getResourceAsStream("/trusted.jks"), "KEYSTORE_PASSWORD".toCharArray());

        } catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException ex) {
            logger.error("", ex);
        }
        return ks;
    }

    /**
     * Returns the certificates from the JKSTrusted.
     *
     * @param privateKeyExists for this is irelevant
     * @return certificate collection
     */
    @Override
    public Collection<CertificateModel> getCertificates(boolean privateKeyExists) {
        if (certificates == null) {
            try {
                refreshCertificates();
            } catch (OperationFailedException ex) {
                logger.error("", ex);
            }
        }
        logger.info("providerId:{} certificates.size() = {}", providerId, certificates.size());
        return certificates;
    }

    /**
     * This removes and adds back the certificates by reading the JKS store.
     *
     * @throws OperationFailedException
     */
    @Override
    public void refreshCertificates() throws OperationFailedException {
        if (certificates == null) {
            certificates = new LinkedList<CertificateModel>();
        } else {
            certificates.clear();
        }
        String alias;
        try {
            //open KeyStore JKSTrusted
            KeyStore ks = getKeyStore();
            // When load failed, the store is uninitialised and aliases() throws KeyStoreException;
            // that is logged below and the list stays empty.
            final Enumeration<String> aliasEnum = ks.aliases();

            while (aliasEnum.hasMoreElements()) {
                CertificateModel cert = new CertificateModel();
                alias = aliasEnum.nextElement();
                try {
                    // An entry whose encoding does not parse as an IAIK X509Certificate is logged
                    // and skipped, and the remaining aliases still load.
                    cert.setCertificate(new X509Certificate(ks.getCertificate(alias).getEncoded()));
                    cert.setLabel(alias);
                    cert.setPrivateKeyPresent(ks.isKeyEntry(alias));
                    cert.setProviderId(providerId);
                    certificates.add(cert);
                } catch (CertificateException ex) {
                    logger.error("", ex);
                }
            }

        } catch (KeyStoreException ex) {
            logger.error("", ex);
        }
    }
}
