// Stand-in for IAIK XAdES iaik.xml.crypto.xades.SigningCertificate: xades:SigningCertificate.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface SigningCertificate extends XMLStructure {
}
