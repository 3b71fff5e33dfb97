// Stand-in for IAIK XAdES iaik.xml.crypto.xades.dom.DOMExtensionContext: the context for adding
// unsigned properties to a signature, a view of the sign or validate context it was made from.
package iaik.xml.crypto.xades.dom;

import java.util.Iterator;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;

public class DOMExtensionContext {

    private final DOMCryptoContext context;

    public DOMExtensionContext(DOMCryptoContext context) {
        this.context = context;
    }

    public DOMCryptoContext getContext() {
        return context;
    }

    /** The registered ID elements (raw, as callers iterate Map.Entry&lt;?, ?&gt;). */
    public Iterator iterator() {
        return context.iterator();
    }

    public void setIdAttributeNS(Element element, String namespaceURI, String localName) {
        context.setIdAttributeNS(element, namespaceURI, localName);
    }

    public Object put(Object key, Object value) {
        return context.put(key, value);
    }

    public Object get(Object key) {
        return context.get(key);
    }

    /**
     * A sign context for the counter signature, placed in the xades:CounterSignature that
     * appendCounterSignature added to the given ds:Signature.
     */
    public CounterSignatureImpl.DOMCounterSignContext createCounterSignContext(KeySelector keySelector, Node signature) {
        Element parent = (Element) context.get(CounterSignatureImpl.class.getName());
        if (parent == null || parent.getParentNode() == null || !isAncestor(signature, parent)) {
            throw new IllegalStateException("No xades:CounterSignature was appended to this signature");
        }
        return new CounterSignatureImpl.DOMCounterSignContext(keySelector, parent);
    }

    private static boolean isAncestor(Node ancestor, Node node) {
        for (Node n = node; n != null; n = n.getParentNode()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }
}
