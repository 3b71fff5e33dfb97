// Stand-in for the DOM layer of the IAIK XAdES library: a qualifying property held as its XML
// element, read from it on demand. Being a DOMStructure, it can be the content of a ds:Object.
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMProperty extends DOMStructure {

    public static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";

    protected final Element element;

    public DOMProperty(Element element) {
        super(element);
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    /** The first child element with this local name (any namespace), or null. */
    public static Element child(Element parent, String localName) {
        List<Element> all = children(parent, localName);
        return all.isEmpty() ? null : all.get(0);
    }

    public static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** A new element of the XAdES 1.3.2 namespace, prefix xades. */
    public static Element xades(Document doc, String localName) {
        return doc.createElementNS(XADES_NS, "xades:" + localName);
    }

    public static Element ds(Document doc, String localName, String text) {
        Element e = doc.createElementNS(XMLSignature.XMLNS, "ds:" + localName);
        if (text != null) {
            e.setTextContent(text);
        }
        return e;
    }

    /** Appends the child, taking it into the parent's document first when it was made elsewhere. */
    public static Element append(Element parent, Node child) {
        Document doc = parent.getOwnerDocument();
        if (child.getOwnerDocument() != doc) {
            child = doc.adoptNode(child);
        }
        parent.appendChild(child);
        return parent;
    }

    /** Registers every Id attribute in the subtree as an ID, so same-document references find it. */
    public static void markIds(Element e, DOMCryptoContext context) {
        if (e.hasAttributeNS(null, "Id")) {
            context.setIdAttributeNS(e, null, "Id");
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                markIds((Element) n, context);
            }
        }
    }

    static byte[] base64(Element e) {
        return e == null ? null : Base64.getMimeDecoder().decode(e.getTextContent().trim());
    }

    static <T> List<T> wrap(Element parent, String localName, java.util.function.Function<Element, T> f) {
        List<T> result = new ArrayList<>();
        for (Element e : children(parent, localName)) {
            result.add(f.apply(e));
        }
        return result;
    }
}
