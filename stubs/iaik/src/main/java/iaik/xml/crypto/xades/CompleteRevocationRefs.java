// Stand-in for IAIK XAdES iaik.xml.crypto.xades.CompleteRevocationRefs: xades:CompleteRevocationRefs (XAdES-C).
package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

public interface CompleteRevocationRefs extends XMLStructure {

    /** The {@link CRLRef}s. */
    List getCRLRefs();

    /** The {@link OCSPRef}s. */
    List getOCSPRefs();
}
