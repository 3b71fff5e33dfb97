// Stand-in for IAIK-JCE iaik.asn1.structures.PolicyInformation: one certificate policy.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class PolicyInformation {

    private final ObjectID policyIdentifier;

    public PolicyInformation(org.bouncycastle.asn1.x509.PolicyInformation policy) {
        // Keeps only the identifier; IAIK's class also holds policy qualifiers.
        policyIdentifier = new ObjectID(policy.getPolicyIdentifier().getId());
    }

    public ObjectID getPolicyIdentifier() {
        return policyIdentifier;
    }

    @Override
    public String toString() {
        return policyIdentifier.getID();
    }
}
