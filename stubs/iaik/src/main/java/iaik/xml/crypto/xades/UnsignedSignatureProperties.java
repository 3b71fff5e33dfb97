// Stand-in for IAIK XAdES iaik.xml.crypto.xades.UnsignedSignatureProperties: xades:UnsignedSignatureProperties.
package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

public interface UnsignedSignatureProperties extends XMLStructure {

    /** The {@link SignatureTimeStamp}s, empty when none. */
    List getSignatureTimeStamps();

    /** The {@link CounterSignature}s, empty when none. */
    List getCounterSignatures();

    /** Null when absent. */
    CompleteCertificateRefs getCompleteCertificateRefs();

    /** Null when absent. */
    CompleteRevocationRefs getCompleteRevocationRefs();
}
