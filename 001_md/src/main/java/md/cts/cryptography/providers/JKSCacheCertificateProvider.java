package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.certificates.generators.PKCS7Reader;
import md.cts.pkcs11.cards.exceptions.CertificateImportException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.util.ByteArrayWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JKSCacheCertificateProvider extends SecurityOperationProvider implements CertificateProvider {

    /**
     * Provider ID.
     */
    public static final String providerId = "Cache store";

    /**
     * Logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(JKSCacheCertificateProvider.class);
    private final Provider provider;
    private final String jksFile;
    /**
     * This stays null until the first refresh, which is what triggers lazy loading in
     * getCertificates.
     */
    private List<CertificateModel> certificates = null;
    /**
     * The store is loaded once and then reused; it is never reloaded from the file.
     */
    private KeyStore ks = null;

    public JKSCacheCertificateProvider(String jksFile) {
        this.jksFile = jksFile;
        provider = IAIK.getInstance();
    }

    @Override
    public String getId() {
        return providerId;
    }

    /**
     * Returns the certificates from the cache store.
     *
     * @param privateKeyExists filter to return only certs with private key
     * @return certificate collection
     */
    @Override
    public Collection<CertificateModel> getCertificates(boolean privateKeyExists) {
        Collection<CertificateModel> result = new HashSet<CertificateModel>();
        // A failed refresh still leaves the list non-null, so the loop below can run.
        if (certificates == null) {
            try {
                refreshCertificates();
            } catch (OperationFailedException ex) {
                logger.error("", ex);
            }
        }
        for (CertificateModel cert : certificates) {
            if (privateKeyExists && !cert.isPrivateKeyPresent()) {
                continue;
            }
            result.add(cert);
        }
        return result;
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

            //open KeyStore from the JKSCachePlace
            getKeyStore(null);
            // A store that could not be loaded leaves the certificate list empty rather than
            // throwing.
            if (ks == null) {
                return;
            }
            final Enumeration<String> aliasEnum = ks.aliases();
            while (aliasEnum.hasMoreElements()) {
                CertificateModel cert = new CertificateModel();
                alias = aliasEnum.nextElement();
                try {
                    // The certificate is re-encoded into the IAIK X509Certificate type that the
                    // rest of the chain code expects.
                    cert.setCertificate(new X509Certificate(ks.getCertificate(alias).getEncoded()));
                    cert.setLabel(alias);
                    cert.setPrivateKeyPresent(ks.isKeyEntry(alias));
                    cert.setProviderId(providerId);
                    certificates.add(cert);
                } catch (CertificateException ex) {
                    logger.error("Problem reading certificate", ex);
                }
            }
        } catch (KeyStoreException ex) {
            logger.error("Could not find cache store or store not initialized", ex);
        }
    }

    /**
     * Returns the provider used for this certificate source.
     *
     * @return provider
     */
    @Override
    public Provider getProvider() {
        return provider;
    }

    /**
     * Loads the key store from the file used for storing the cached certificates.
     *
     * @param password this will be ignored
     * @return KeyStore object
     */
    @Override
    public KeyStore getKeyStore(final char[] password) throws OperationFailedException {
        // After a failed load, ks stays null, and the next call tries to load the store again.
        if (ks == null) {
            File jksCacheStoreFile = new File(jksFile);
            try {
                KeyStore store = KeyStore.getInstance("JKS");
                // a new installation has no store yet, and a failed write leaves an empty one: it
                // starts empty and the first import writes it
                store.load(jksCacheStoreFile.length() > 0 ? Files.newInputStream(jksCacheStoreFile.toPath()) : null, "changeit".toCharArray());
                ks = store;
            } catch (IOException ex) {
                logger.error("Problem reading file: " + jksFile, ex);
            } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException ex) {
                logger.error("", ex);
            }
        }
        return ks;
    }

    /**
     * This method import certificates in the cache JKS store.
     *
     * @param certificateFile pkcs7 file or cert file
     * @return CertificateModel object
     */
    public CertificateModel importCertificate(final String certificateFile) {
        CertificateModel certModel = null;
        FileOutputStream fos = null;
        try {
            if (getKeyStore(null) == null) {
                throw new KeyStoreException("Cache store not loaded: " + jksFile);
            }
            final PKCS7Reader reader = new PKCS7Reader(certificateFile);
            final X509Certificate cert = reader.getCertificate();
            final ByteArrayWrapper baw = new ByteArrayWrapper(reader.getObjectId());
            // The alias is derived from the PKCS7 object id, so importing the same id again
            // replaces the earlier entry.
            final String alias = baw.toString();
            ks.setCertificateEntry(alias, cert);
            // Opening the output stream truncates the store file, so it is opened only once the
            // new entry is read and set.
            fos = new FileOutputStream(jksFile);
            ks.store(fos, "changeit".toCharArray());
            certModel = new CertificateModel();
            certModel.setCertificate(cert);
            certModel.setLabel(alias);
            certModel.setPrivateKeyPresent(false);
            certModel.setProviderId(providerId);
        } catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException | CertificateImportException |
                OperationFailedException ex) {
            logger.error("", ex);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                logger.error("File cannot be closed {}", jksFile, ex);
            }
        }
        try {
            // The list is refreshed from the in-memory ks, not from the file, so it reflects the
            // entry even if storing it failed.
            refreshCertificates();
        } catch (OperationFailedException ex) {
            logger.error("", ex);
        }
        return certModel;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws OperationFailedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SecurityProvider getSecurityProvider() {
        // A new default SecurityProvider is returned on every call.
        return new SecurityProvider();
    }
}
