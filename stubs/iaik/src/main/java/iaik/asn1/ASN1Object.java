// Stand-in for IAIK-JCE iaik.asn1.ASN1Object: base of the ASN.1 values, backed by BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public abstract class ASN1Object {

    public abstract ASN1Primitive toASN1Primitive();
}
