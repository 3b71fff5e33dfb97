/*
 * Loads every certificate from a PKCS#7 or DER file through the IAIK X.509 CertificateFactory,
 * orders them as a chain, and keeps the first as the main certificate with the rest wrapped as
 * CertificateOnly entries. All file and parsing work happens in the constructor, which throws
 * CertificateImportException for a missing provider, a missing file, unreadable content or a file
 * without certificates. The getters then answer from the stored state; getObjectId recomputes the
 * Subject Key Identifier on each call and returns null on failure, whereas CertificateOnly fails
 * early.
 */
package md.cts.pkcs11.cards.certificates.generators;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import md.cts.pkcs11.cards.exceptions.CertificateImportException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PKCS7Reader implements StorableKeyAndCertificate {

    private static final Logger logger = LoggerFactory.getLogger(PKCS7Reader.class);

    private final X509Certificate certificate;
    /**
     * Certificates after the main one, in arranged order; getChain returns this list itself.
     */
    private final List<StorableKeyAndCertificate> chain;
    /**
     * Stays null when the extension cannot be initialized.
     */
    private KeyUsage keyUsage = null;

    public PKCS7Reader(String p7File) throws CertificateImportException {
        //import the certificates of a PKCS#7(DER) file
        chain = new ArrayList<>();
        // Registers the provider so the lookup by name "IAIK" below can find it;
        // Security.addProvider leaves the list unchanged when a provider of that name is already
        // installed, so repeated construction adds no duplicates.
        Security.addProvider(new IAIK());
        logger.info("---Starting reading PKCS#7/DER file:");
        logger.info("Loading IAIK X.509 provider");
        CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance("X.509", "IAIK");
        } catch (CertificateException ex) {
            logger.error("", ex);
            throw new CertificateImportException("Invalid certificate", ex);
        } catch (NoSuchProviderException ex) {
            logger.error("", ex);
            throw new CertificateImportException("No such provider", ex);
        }

        logger.info("Reading the file and getting certificates from it");
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(p7File);
        } catch (FileNotFoundException ex) {
            logger.error("", ex);
            throw new CertificateImportException("File not found", ex);
        }
        logger.info("Arrange certificate chain so that the original certificate is first");
        Collection<X509Certificate> certificateChain;

        try {
            // The finally closes the stream whether or not parsing succeeds; a close failure is
            // only logged.
            certificateChain = (Collection<X509Certificate>) certificateFactory.generateCertificates(fileInputStream);
        } catch (CertificateException ex) {
            logger.error("", ex);
            throw new CertificateImportException("Cannot load certificate", ex);
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException ex) {
                logger.error("", ex);
            }
        }
        if (certificateChain.isEmpty()) {
            logger.warn("The file doesn't contain any certificate");
            throw new CertificateImportException("Empty file");
        }
        // The collection is copied into an array because Util.arrangeCertificateChain takes an
        // array.
        X509Certificate[] chainArray = new X509Certificate[certificateChain.size()];
        int j = 0;
        for (X509Certificate cert : certificateChain) {
            chainArray[j++] = cert;
        }
        // Index 0 of the arranged array is taken as the main certificate. Example: a file with
        // three certificates gives one main certificate and two CertificateOnly chain entries; a
        // file with one certificate gives an empty chain.
        chainArray = Util.arrangeCertificateChain(chainArray, false);
        logger.info("Getting the certificate and put the rest in the chain");
        certificate = chainArray[0];
        for (int i = 1; i < chainArray.length; i++) {
            // A CertificateImportException from CertificateOnly propagates out of this
            // constructor.
            chain.add(new CertificateOnly(chainArray[i]));
        }
        logger.info("Try to get the key usage from the certificate");
        try {
            // A failure here is only logged, so construction still succeeds with keyUsage left
            // null.
            keyUsage = (KeyUsage) certificate.getExtension(KeyUsage.oid);
        } catch (X509ExtensionInitException ex) {
            logger.error("", ex);
        }
        logger.info("---End reading PKCS#7/DER file:");
    }

    @Override
    public PrivateKey getPrivateKey() {
        return null;
    }

    @Override
    public PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }

    @Override
    public Name getCertificateName() {
        return (Name) certificate.getSubjectDN();
    }

    @Override
    public KeyUsage getKeyUsage() {
        return keyUsage;
    }

    @Override
    public byte[] getObjectId() {
        try {
            // Computed again on each call from the public key; null is returned if encoding or the
            // digest algorithm fails.
            SubjectKeyIdentifier ski = new SubjectKeyIdentifier(certificate.getPublicKey());
            return ski.get();
        } catch (CodingException | NoSuchAlgorithmException ex) {
            logger.error("", ex);
            return null;
        }
    }

    @Override
    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public List<StorableKeyAndCertificate> getChain() {
        return chain;
    }
}
