// Stand-in for IAIK XAdES iaik.xml.crypto.xades.timestamp.TimeStampToken: an RFC 3161 token as
// the XAdES properties carry it.
package iaik.xml.crypto.xades.timestamp;

import java.security.cert.X509Certificate;
import java.util.Date;

public interface TimeStampToken {

    /** The certificate of the authority that signed the token, null when the token holds none. */
    X509Certificate getTSACertificate();

    /** The time of the token (genTime). */
    Date getTime();

    /** The DER encoding, written into xades:EncapsulatedTimeStamp. */
    byte[] getEncoded();
}
