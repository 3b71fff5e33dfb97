// Stand-in for IAIK-CMS iaik.cms.KeyTransRecipientInfo: a key transport (RSA) recipient, identified
// by issuer and serial number (0) or by subject key identifier (1).
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509ExtensionException;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

public class KeyTransRecipientInfo extends RecipientInfo {

    /**
     * The keyEncryptionAlgorithm argument is ignored: BouncyCastle's generator takes the key
     * encryption algorithm from the certificate's public key, whereas IAIK's class uses the
     * algorithm passed in.
     */
    public KeyTransRecipientInfo(X509Certificate certificate, int ridType, AlgorithmID keyEncryptionAlgorithm)
            throws X509ExtensionException {
        try {
            if (ridType == 1) {
                byte[] ski = certificate.getExtensionValue(Extension.subjectKeyIdentifier.getId());
                if (ski == null) {
                    throw new X509ExtensionException("the certificate has no subject key identifier");
                }
                byte[] keyId = ASN1OctetString.getInstance(ASN1OctetString.getInstance(ski).getOctets()).getOctets();
                generator = new JceKeyTransRecipientInfoGenerator(keyId, certificate.getPublicKey());
            } else {
                generator = new JceKeyTransRecipientInfoGenerator(certificate);
            }
        } catch (CertificateEncodingException ex) {
            throw new X509ExtensionException(ex.getMessage());
        }
    }

    KeyTransRecipientInfo(KeyTransRecipientInformation information) {
        this.information = information;
    }
}
