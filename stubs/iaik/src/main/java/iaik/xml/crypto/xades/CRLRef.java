// Stand-in for IAIK XAdES iaik.xml.crypto.xades.CRLRef: a xades:CRLRef.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface CRLRef extends XMLStructure {

    /** The xades:CRLIdentifier element. */
    XMLStructure getCRLIdentifier();
}
