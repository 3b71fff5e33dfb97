// Stand-in for IAIK XAdES iaik.xml.crypto.xades.XAdESSignature: an XML signature with XAdES
// qualifying properties, and the unsigned properties that can be appended after signing.
package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

import iaik.xml.crypto.xades.dom.DOMExtensionContext;

public interface XAdESSignature extends XMLSignature {

    /** Never null: a signature without properties gives empty ones. */
    QualifyingProperties getQualifyingProperties();

    /** Adds an empty xades:CounterSignature, the parent of the counter signature to be made. */
    void appendCounterSignature(CounterSignature counterSignature, DOMExtensionContext context)
            throws XMLSignatureException, MarshalException;

    /** Time-stamps the ds:SignatureValue with the TimeStampProcessor put in the context. */
    void appendSignatureTimeStamp(SignatureTimeStamp signatureTimeStamp, DOMExtensionContext context)
            throws XMLSignatureException, MarshalException;

    void appendValidationRefs(CompleteCertificateRefs certificateRefs, CompleteRevocationRefs revocationRefs,
            List attributeCertificateRefs, List attributeRevocationRefs, DOMExtensionContext context)
            throws XMLSignatureException, MarshalException;
}
