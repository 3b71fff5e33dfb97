package md.cts.pkcs11.cards.certificates.generators;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;

/**
 * A certificate, with its key when there is one, that can be stored on a token or in a key store
 * under its object id.
 */
public interface StorableKeyAndCertificate {

    /**
     * Only there when the entry has a key; see the interface comment.
     */
    PrivateKey getPrivateKey();

    PublicKey getPublicKey();

    Name getCertificateName();

    KeyUsage getKeyUsage();

    /**
     * The id the objects are stored under (the subject key identifier).
     */
    byte[] getObjectId();

    X509Certificate getCertificate();

    /**
     * The chain certificates, each storable the same way.
     */
    List<StorableKeyAndCertificate> getChain();
}
