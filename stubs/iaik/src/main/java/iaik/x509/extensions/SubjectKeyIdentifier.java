// Stand-in for IAIK-JCE iaik.x509.extensions.SubjectKeyIdentifier: the subject key identifier,
// computed as the SHA-1 of the subject public key (RFC 5280 method 1).
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class SubjectKeyIdentifier extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.14");

    private final byte[] keyIdentifier;

    public SubjectKeyIdentifier(ASN1Primitive value) {
        super(oid);
        keyIdentifier = org.bouncycastle.asn1.x509.SubjectKeyIdentifier.getInstance(value).getKeyIdentifier();
    }

    public SubjectKeyIdentifier(PublicKey publicKey) throws CodingException, NoSuchAlgorithmException {
        super(oid);
        try {
            keyIdentifier = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(publicKey).getKeyIdentifier();
        } catch (IllegalArgumentException ex) {
            throw new CodingException(ex.getMessage());
        }
    }

    public byte[] get() {
        return keyIdentifier.clone();
    }
}
