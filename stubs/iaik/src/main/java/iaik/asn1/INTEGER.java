// Stand-in for IAIK-JCE iaik.asn1.INTEGER: an ASN.1 INTEGER, backed by BouncyCastle.
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class INTEGER extends ASN1Object {

    private final ASN1Integer value;

    public INTEGER(BigInteger value) {
        this.value = new ASN1Integer(value);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return value;
    }
}
