// Stand-in for IAIK-JCE iaik.x509.extensions.CertificatePolicies: the certificate policies extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

public class CertificatePolicies extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.32");

    private final PolicyInformation[] policies;

    public CertificatePolicies(ASN1Primitive value) {
        super(oid);
        org.bouncycastle.asn1.x509.PolicyInformation[] infos =
                org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(value).getPolicyInformation();
        policies = new PolicyInformation[infos.length];
        for (int i = 0; i < infos.length; i++) {
            policies[i] = new PolicyInformation(infos[i]);
        }
    }

    public PolicyInformation[] getPolicyInformation() {
        return policies.clone();
    }
}
