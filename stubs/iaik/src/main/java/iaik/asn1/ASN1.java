// Stand-in for IAIK-JCE iaik.asn1.ASN1: DER encoding of an ASN.1 value, backed by BouncyCastle.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;

public class ASN1 {

    private final byte[] encoded;

    public ASN1(ASN1Object object) throws CodingException {
        try {
            encoded = object.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new CodingException(ex.getMessage());
        }
    }

    public byte[] toByteArray() {
        return encoded.clone();
    }
}
