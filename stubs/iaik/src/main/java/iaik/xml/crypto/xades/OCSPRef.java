// Stand-in for IAIK XAdES iaik.xml.crypto.xades.OCSPRef: a xades:OCSPRef.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface OCSPRef extends XMLStructure {

    /** The xades:OCSPIdentifier element. */
    XMLStructure getOCSPIdentifier();
}
