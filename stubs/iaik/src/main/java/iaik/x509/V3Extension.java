// Stand-in for IAIK-JCE iaik.x509.V3Extension: base of the certificate extensions.
package iaik.x509;

import iaik.asn1.ObjectID;

public class V3Extension {

    private final ObjectID oid;

    protected V3Extension(ObjectID oid) {
        this.oid = oid;
    }

    public ObjectID getObjectID() {
        return oid;
    }
}
