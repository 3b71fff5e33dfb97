/*
 * Exposes the current Windows user's certificate store, reached through the JDK's SunMSCAPI
 * provider, as a signing source. refreshCertificates loads the store, wraps each readable entry in
 * a CertificateModel tagged with this provider's id, and caches the list. getCertificates serves
 * that cache, loading it on first use and, if asked, keeping only entries that have a private key.
 * getPrivateKey reopens the store and looks the key up by the same alias that refreshCertificates
 * stored as the model's label.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MSCSPSecurityProvider extends SecurityOperationProvider implements CertificateProvider {

    /**
     * Written into every CertificateModel built here and returned by getId, so a model can be
     * traced back to this provider.
     */
    public static final String providerId = "MSCSP";

    private static final Logger logger = LoggerFactory.getLogger(MSCSPSecurityProvider.class);
    private final Provider provider;
    /**
     * Cache filled by refreshCertificates; it stays null until the first refresh, and after that
     * it is cleared and refilled in place.
     */
    private List<CertificateModel> certificates = null;

    public MSCSPSecurityProvider() {
        // Security.getProvider returns null when no provider of that name is installed, as on a
        // JVM without SunMSCAPI.
        this.provider = Security.getProvider("SunMSCAPI");
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    public KeyStore getKeyStore(char[] password) throws OperationFailedException {
        try {
            KeyStore keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            // A Windows-MY store needs no stream or password: loading with nulls makes the
            // provider read the entries from the operating system.
            keyStore.load(null, null);
            return keyStore;
        } catch (NoSuchProviderException ex) {
            MSCSPSecurityProvider.logger.error("", ex);
            throw new OperationFailedException("exception.general.no_such_provider", ex);
        } catch (IOException ex) {
            MSCSPSecurityProvider.logger.error("", ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (NoSuchAlgorithmException ex) {
            MSCSPSecurityProvider.logger.error("", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (CertificateException ex) {
            MSCSPSecurityProvider.logger.error("", ex);
            throw new OperationFailedException("exception.general.certificate_exception", ex);
        } catch (KeyStoreException ex) {
            MSCSPSecurityProvider.logger.error("", ex);
            throw new OperationFailedException("exception.general.key_store_exception", ex);
        }
    }

    @Override
    public SecurityProvider getSecurityProvider() {
        return new SecurityProvider();
    }

    @Override
    public String getId() {
        return MSCSPSecurityProvider.providerId;
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean privateKeyExists) {
        Collection<CertificateModel> result = new HashSet<CertificateModel>();
        // refreshCertificates assigns the list before it opens the store, so if that load fails
        // and the error is only logged here, the loop below sees an empty list rather than null.
        if (this.certificates == null) {
            try {
                this.refreshCertificates();
            } catch (OperationFailedException ex) {
                MSCSPSecurityProvider.logger.error("", ex);
            }
        }
        for (CertificateModel cert : this.certificates) {
            // With privateKeyExists set, entries that hold only a certificate are skipped; for
            // example, of three aliases where one has a key, only that one is returned.
            if (privateKeyExists && !cert.isPrivateKeyPresent()) {
                continue;
            }
            result.add(cert);
        }
        return result;
    }

    @Override
    public void refreshCertificates() throws OperationFailedException {
        if (this.certificates == null) {
            this.certificates = new LinkedList<CertificateModel>();
        } else {
            this.certificates.clear();
        }
        try {
            KeyStore ks = this.getKeyStore(null);
            Enumeration<String> aliasEnum = ks.aliases();
            String alias;
            int i = 0;
            CertificateModel cert;
            while (aliasEnum.hasMoreElements()) {
                cert = new CertificateModel();
                alias = aliasEnum.nextElement();
                try {
                    // The JDK certificate is re-encoded into an IAIK X509Certificate; an entry
                    // that fails to parse is logged and skipped, and the remaining aliases are
                    // still read.
                    cert.setCertificate(new X509Certificate(ks.getCertificate(alias).getEncoded()));
                    cert.setLabel(alias);
                    cert.setPrivateKeyPresent(ks.isKeyEntry(alias));
                    cert.setProviderId(MSCSPSecurityProvider.providerId);
                    this.certificates.add(cert);
                    i++;
                } catch (CertificateException ex) {
                    MSCSPSecurityProvider.logger.error("", ex);
                }
            }
        } catch (KeyStoreException ex) {
            MSCSPSecurityProvider.logger.error("", ex);
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws OperationFailedException {
        KeyStore store = this.getKeyStore(null);
        try {
            // Windows-MY keys are opened without a password, so null is passed; an alias that is
            // not in the store gives null rather than an exception.
            return (PrivateKey) store.getKey(alias, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
            throw new OperationFailedException("exception.certificate.no_private_key", ex);
        }
    }
}
