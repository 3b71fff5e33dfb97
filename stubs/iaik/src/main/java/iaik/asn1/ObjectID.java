// Stand-in for IAIK-JCE iaik.asn1.ObjectID: an ASN.1 object identifier, backed by BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID {

    public static final ObjectID commonName = new ObjectID("2.5.4.3");
    public static final ObjectID organization = new ObjectID("2.5.4.10");
    public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11");

    private final ASN1ObjectIdentifier oid;

    public ObjectID(String objectID) {
        oid = new ASN1ObjectIdentifier(objectID);
    }

    public String getID() {
        return oid.getId();
    }

    /** Private arcs have no registered name here, so the name is the dotted form. */
    public String getName() {
        return oid.getId();
    }

    public ASN1ObjectIdentifier toASN1ObjectIdentifier() {
        return oid;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ObjectID && oid.equals(((ObjectID) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return oid.getId();
    }
}
