// Stand-in for IAIK XAdES iaik.xml.crypto.xades.UnsignedProperties: xades:UnsignedProperties.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface UnsignedProperties extends XMLStructure {

    /** Null when absent. */
    UnsignedSignatureProperties getUnsignedSignatureProperties();
}
