// Stand-in for IAIK XAdES iaik.xml.crypto.xades.CounterSignature: xades:CounterSignature.
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignature;

public interface CounterSignature extends XMLStructure {

    /** The counter ds:Signature. */
    XMLSignature getSignature();
}
