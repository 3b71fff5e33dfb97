// Stand-in for IAIK-JCE iaik.x509.extensions.KeyUsage: the key usage extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

public class KeyUsage extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.15");

    private final org.bouncycastle.asn1.x509.KeyUsage keyUsage;

    public KeyUsage(ASN1Primitive value) {
        super(oid);
        keyUsage = org.bouncycastle.asn1.x509.KeyUsage.getInstance(value);
    }

    @Override
    public String toString() {
        return keyUsage.toString();
    }
}
