// Stand-in for IAIK XAdES iaik.xml.crypto.xades.SignedProperties: the xades:SignedProperties, covered by the signature.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface SignedProperties extends XMLStructure {

    SignedSignatureProperties getSignedSignatureProperties();
}
