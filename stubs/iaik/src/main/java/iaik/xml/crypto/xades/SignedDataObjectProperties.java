// Stand-in for IAIK XAdES iaik.xml.crypto.xades.SignedDataObjectProperties: xades:SignedDataObjectProperties.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface SignedDataObjectProperties extends XMLStructure {
}
