// Stand-in for IAIK-JCE iaik.asn1.structures.Name: an X.500 distinguished name, backed by the JDK
// X500Principal (which keeps the certificate's own encoding) and BouncyCastle X500Name.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class Name implements Principal {

    private final X500Principal principal;
    private final X500Name name;

    public Name(X500Principal principal) {
        this.principal = principal;
        this.name = X500Name.getInstance(BCStyle.INSTANCE, principal.getEncoded());
    }

    /** The value of the first attribute of the given type, or null. */
    public String getRDN(ObjectID type) {
        RDN[] rdns = name.getRDNs(type.toASN1ObjectIdentifier());
        if (rdns.length == 0) {
            return null;
        }
        Object value = rdns[0].getFirst().getValue();
        return value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
    }

    @Override
    public String getName() {
        return name.toString();
    }

    /** The DER encoding, as it appears in the certificate. */
    public byte[] getEncoded() {
        return principal.getEncoded();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Name && principal.equals(((Name) obj).principal);
    }

    @Override
    public int hashCode() {
        return principal.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
