// Stand-in for IAIK-JCE iaik.x509.extensions.AuthorityInfoAccess: the authority information access
// extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;

public class AuthorityInfoAccess extends V3Extension {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1");

    private final AuthorityInformationAccess access;

    public AuthorityInfoAccess(ASN1Primitive value) {
        super(oid);
        access = AuthorityInformationAccess.getInstance(value);
    }

    /** The first OCSP responder URI, or null. */
    public String getOcspUri() {
        for (AccessDescription description : access.getAccessDescriptions()) {
            GeneralName location = description.getAccessLocation();
            if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod())
                    && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                return location.getName().toString();
            }
        }
        return null;
    }
}
