// Stand-in for IAIK XAdES iaik.xml.crypto.xades.CertID: a xades:Cert (digest and issuer/serial of a certificate).
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface CertID extends XMLStructure {

    /** The URI attribute, null when absent. */
    String getURI();

    /** The xades:IssuerSerial element. */
    XMLStructure getIssuerSerial();

    DigestAlgAndValue getCertDigest();
}
