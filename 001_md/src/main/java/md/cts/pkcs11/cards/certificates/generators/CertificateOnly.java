/*
 * Wraps a bare X.509 certificate as a StorableKeyAndCertificate with no private key and an empty
 * chain. The object id is the Subject Key Identifier computed from the certificate's public key
 * once, in the constructor, so a key that cannot be encoded fails construction with
 * CertificateImportException rather than later. PKCS7Reader builds one of these for each chain
 * certificate after the first.
 */
package md.cts.pkcs11.cards.certificates.generators;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import md.cts.pkcs11.cards.exceptions.CertificateImportException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CertificateOnly implements StorableKeyAndCertificate {

    private static final Logger logger = LoggerFactory.getLogger(CertificateOnly.class);

    private final X509Certificate certificate;
    private final byte[] objectId;

    public CertificateOnly(X509Certificate certificate) throws CertificateImportException {
        this.certificate = certificate;
        SubjectKeyIdentifier ski;
        try {
            ski = new SubjectKeyIdentifier(certificate.getPublicKey());
        } catch (CodingException | NoSuchAlgorithmException ex) {
            logger.error("", ex);
            throw new CertificateImportException("Problem while generating Subject key identifier", ex);
        }
        // The identifier bytes are stored once and the same array is returned by every getObjectId
        // call.
        objectId = ski.get();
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
        // Returns null when the extension cannot be initialized.
        try {
            return (KeyUsage) certificate.getExtension(KeyUsage.oid);
        } catch (X509ExtensionInitException ex) {
            return null;
        }
    }

    @Override
    public byte[] getObjectId() {
        return objectId;
    }

    @Override
    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public List<StorableKeyAndCertificate> getChain() {
        // A new empty list on each call, so changes by one caller do not reach another.
        return new ArrayList<>(0);
    }
}
