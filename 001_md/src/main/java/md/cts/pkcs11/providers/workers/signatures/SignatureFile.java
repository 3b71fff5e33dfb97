/*
 * Loads an XML document from a file, or starts an empty one, and manages the XML-DSig Signature
 * elements inside it. getDocument parses once and caches the DOM in doc, marking every "Id"
 * attribute as an ID so getElementById can resolve it. The constructor calls getDocument eagerly,
 * so the lookup, listing, deletion and getDataForId methods can read doc directly. Container
 * lookup and deletion edit that shared DOM in place, and writeToFile serializes its current state.
 */
package md.cts.pkcs11.providers.workers.signatures;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The signature file
 */
public final class SignatureFile {

    private static final Logger logger = LoggerFactory.getLogger(SignatureFile.class);

    /**
     * Null means no file is read and getDocument builds a new, empty document.
     */
    private final File signatureFile;
    /**
     * Cached DOM; once getDocument sets it, every later call returns this same instance.
     */
    private Document doc;

    /**
     * Parses immediately, so unreadable or malformed XML fails here as OperationFailedException.
     */
    public SignatureFile(File signatureFile) throws OperationFailedException {
        this.signatureFile = signatureFile;
        getDocument();
    }

    public SignatureFile() throws OperationFailedException {
        this(null);
    }

    /**
     * Returns the cached document when present; otherwise configures a namespace-aware parser,
     * fills doc, and tags Id attributes.
     */
    public Document getDocument() throws OperationFailedException {
        if (doc != null) {
            return doc;
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
        FileInputStream fis = null;
        try {
            // do not resolve external entities from the parsed file
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            if (signatureFile != null) {
                fis = new FileInputStream(signatureFile);
                doc = dbf.newDocumentBuilder().parse(fis);
                fis.close();
            } else {
                doc = dbf.newDocumentBuilder().newDocument();
            }
        } catch (SAXException ex) {
            logger.error("Error reading file. Problem with XML data{}", signatureFile, ex);
            throw new OperationFailedException(ex);
        } catch (FileNotFoundException ex) {
            logger.error("Error reading file. The file doesn't seem to exist{}", signatureFile, ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        } catch (IOException ex) {
            logger.error("Error reading file.{}", signatureFile, ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (ParserConfigurationException ex) {
            logger.error("Error in XAdES parser configuration", ex);
            throw new OperationFailedException("exception.signature.xades_parsing_exception", ex);
        } finally {
            try {
                // Covers the path where parse throws before the explicit close; after a successful
                // parse the stream is closed twice, which FileInputStream ignores.
                if (fis != null) {
                    fis.close();
                }
            } catch (Throwable ex) {
                logger.error("", ex);
            }
        }
        // A freshly created document has no root element, so there is nothing to tag.
        if (doc != null && doc.getDocumentElement() != null) {
            recursiveSetId(doc.getDocumentElement(), "Id");
        }
        return doc;
    }

    /**
     * Change all ID attributes to ID types, to have them recognized by the
     * XML implementation
     */
    private void recursiveSetId(Element el, String idString) {
        if (el.hasAttribute(idString)) {
            el.setIdAttribute(idString, true);
        }
        NodeList nodeList = el.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node n = nodeList.item(i);
            if (n instanceof Element) {
                recursiveSetId((Element) n, idString);
            }
        }
    }

    /**
     * get the containing node for the base signature (outside of any of the children signatures)
     */
    public Node getContainerNode() throws OperationFailedException {
        // Ensures doc is loaded before reading it.
        getDocument();
        Element docElement = doc.getDocumentElement();

        if (docElement == null) {
            // An empty document has no root, so the document node itself is the container.
            return doc;
        }
        // Scans every Signature in document order, nested ones included; the first matching parent
        // decides the result.
        NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element signatureElement = (Element) node;
                if (signatureElement.getParentNode().equals(docElement)) {
                    return docElement;
                } else if (signatureElement.getParentNode().equals(doc)) {
                    //there is a signature but it is not attached to the doc root node
                    Element newElement = doc.createElement("SignatureHolder");
                    // The root must be removed before the holder is appended, because a document
                    // may not carry two element children. Example: a root ds:Signature becomes
                    // SignatureHolder > ds:Signature, and the holder is returned.
                    doc.removeChild(signatureElement);
                    newElement.appendChild(signatureElement);
                    doc.appendChild(newElement);
                    return newElement;
                }
            }
        }
        // Reached when no Signature sits directly under the root or the document, including a root
        // with no signatures at all.
        return null;
    }

    public void writeToFile(File f) throws OperationFailedException {
        OutputStream os = null;
        try {
            // Opening the stream creates or truncates f before serialization starts, so a later
            // transform failure leaves the file incomplete.
            os = new FileOutputStream(f);
        } catch (FileNotFoundException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.io_exception_write", ex);
        }
        TransformerFactory tf = TransformerFactory.newInstance();
        try {
            Transformer trans = tf.newTransformer();
            // The default Transformer copies the DOM unchanged. If getDocument throws here,
            // finally still closes the stream.
            trans.transform(new DOMSource(getDocument()), new StreamResult(os));
        } catch (TransformerException ex) {
            logger.error("", ex);
            throw new OperationFailedException(ex);
        } finally {
            try {
                os.flush();
                os.close();
            } catch (IOException ex) {
                logger.error("", ex);
            }
        }
    }

    public SignatureInstance createNewSignature( XSecProvider xSecProvider) {
        // Hands this file to the new instance so it works on the same shared document.
        return new SignatureInstance(xSecProvider, this);
    }

    /**
     * Returns the first Signature in document order whose Id equals id, nested countersignatures
     * included, or null after logging.
     */
    public Node getSignatureContainingNode(String id) {
        NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element signatureElement = (Element) node;
                if (signatureElement.getAttribute("Id").equals(id)) {
                    return signatureElement;
                }
            }
        }
        logger.info("SignatureContainingNode not found");
        return null;
    }

    /**
     * Returns null when no Signature carries the given Id.
     */
    public SignatureInstance getSignatureByID( XSecProvider xSecProvider, String id) throws OperationFailedException {
        Node node = getSignatureContainingNode(id);
        if (node == null) {
            return null;
        }
        return new SignatureInstance( xSecProvider, node, this);
    }

    /**
     * get a list of signatures directly inside the document
     */
    public List<SignatureInstance> getTopLevelSignatures(XSecProvider xSecProvider) throws OperationFailedException {
        List<SignatureInstance> topLevelSignatures = new ArrayList<>();

        Element docElement = doc.getDocumentElement();
        NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element signatureElement = (Element) node;
                if (signatureElement.getParentNode().equals(doc)
                        || signatureElement.getParentNode().equals(docElement)) {
                    topLevelSignatures.add(new SignatureInstance(xSecProvider, signatureElement, this));
                }
            }
        }
        return topLevelSignatures;
    }

    /**
     * Delete a signature & all sub-signatures
     */
    public void deleteSignature(String signatureReference) throws OperationFailedException {
        Node node = getSignatureContainingNode(signatureReference);
        if (node == null) {
            return;
        }

        Node parent = node.getParentNode();

        if (parent instanceof Element) {
            Element parentElement = (Element) parent;
            // getNodeName includes any prefix, so endsWith matches forms like
            // "xades:CounterSignature". The wrapper is removed instead, so no empty
            // CounterSignature is left behind.
            if (parentElement.getNodeName().endsWith("CounterSignature")) {
                parent = parentElement.getParentNode();
                node = parentElement;
            }
        }
        try {
            // DOM errors, such as removal from a read-only node, surface as
            // OperationFailedException.
            parent.removeChild(node);
        } catch (DOMException ex) {
            throw new OperationFailedException(ex);
        }


    }

    /**
     * Requires id to be a tagged Id present in the document, with a text node as the element's
     * first child; the result is that child's text.
     */
    public String getDataForId(String id) {
        Element el = doc.getElementById(id);
        return el.getFirstChild().getNodeValue();
    }
}
