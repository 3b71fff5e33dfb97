// Stand-in for IAIK XAdES iaik.xml.crypto.xades.QualifyingProperties: the xades:QualifyingProperties of a signature.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface QualifyingProperties extends XMLStructure {

    SignedProperties getSignedProperties();

    /** Null when the signature has no unsigned properties. */
    UnsignedProperties getUnsignedProperties();
}
