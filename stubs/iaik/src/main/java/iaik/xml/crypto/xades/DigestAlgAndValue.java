// Stand-in for IAIK XAdES iaik.xml.crypto.xades.DigestAlgAndValue: a digest method and value (xades:CertDigest, xades:DigestAlgAndValue).
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.DigestMethod;

public interface DigestAlgAndValue extends XMLStructure {

    DigestMethod getDigestMethod();

    byte[] getDigestValue();
}
