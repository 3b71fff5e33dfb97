// Stand-in for IAIK XAdES iaik.xml.crypto.xades.SignatureTimeStamp: xades:SignatureTimeStamp (XAdES-T).
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

import iaik.xml.crypto.xades.timestamp.TimeStampToken;

public interface SignatureTimeStamp extends XMLStructure {

    /** The token decoded from the xades:EncapsulatedTimeStamp. */
    TimeStampToken getTimeStampToken();
}
