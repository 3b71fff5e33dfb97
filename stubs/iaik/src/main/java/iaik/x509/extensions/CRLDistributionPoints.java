// Stand-in for IAIK-JCE iaik.x509.extensions.CRLDistributionPoints: the CRL distribution points extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLDistPoint;

public class CRLDistributionPoints extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.31");

    private final Vector<DistributionPoint> points = new Vector<>();

    public CRLDistributionPoints(ASN1Primitive value) {
        super(oid);
        for (org.bouncycastle.asn1.x509.DistributionPoint point : CRLDistPoint.getInstance(value).getDistributionPoints()) {
            points.add(new DistributionPoint(point));
        }
    }

    public Enumeration<DistributionPoint> getDistributionPoints() {
        return points.elements();
    }
}
