// Stand-in for IAIK XAdES iaik.xml.crypto.xades.SignedSignatureProperties: xades:SignedSignatureProperties.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface SignedSignatureProperties extends XMLStructure {

    SigningTime getSigningTime();
}
