// Stand-in for IAIK XAdES iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl: a
// xades:CounterSignature and the counter ds:Signature it holds.
package iaik.xml.crypto.xades.impl.dom.properties;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.impl.dom.XAdESSignatureFactory;

public class CounterSignatureImpl implements CounterSignature {

    private final Element element;
    private XMLSignature signature;

    /** A counter signature still to be signed. */
    public CounterSignatureImpl(XMLSignature signature) {
        this.element = null;
        this.signature = signature;
    }

    /** A xades:CounterSignature read from a document. */
    public CounterSignatureImpl(Element element) {
        this.element = element;
    }

    @Override
    public XMLSignature getSignature() {
        if (signature == null) {
            signature = XAdESSignatureFactory.unmarshal(DOMProperty.child(element, "Signature"));
        }
        return signature;
    }

    /**
     * Answers false for every feature, a null one included, where javax.xml.crypto structures
     * throw NullPointerException on a null feature.
     */
    @Override
    public boolean isFeatureSupported(String feature) {
        return false;
    }

    /** Signs the counter ds:Signature into its xades:CounterSignature. */
    public static class DOMCounterSignContext extends DOMSignContext {

        public DOMCounterSignContext(KeySelector keySelector, Node parent) {
            super(keySelector, parent);
            putNamespacePrefix(XMLSignature.XMLNS, "ds");
        }
    }
}
