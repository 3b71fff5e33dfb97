package md.cts.cryptography.certificates;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import md.cts.moldsign.transferobjects.models.CertificateModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the known certificate policy OIDs from the bundled /oids.xml: the tabs of the card window
 * and the operations each OID is valid for.
 */
public final class OidsXml {

    private static final Logger logger = LoggerFactory.getLogger(OidsXml.class);

    /**
     * Created lazily under the lock in get(), so the file is parsed at most once per process.
     */
    private static OidsXml instance;

    /**
     * The parsed file, null when it could not be read (then no OID is known).
     */
    private final Document document;

    private OidsXml() {
        Document doc = null;
        // A missing resource or a parse error is logged and leaves document null instead of
        // throwing.
        try (InputStream in = OidsXml.class.getResourceAsStream("/oids.xml")) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception ex) {
            logger.error("Cannot read /oids.xml", ex);
        }
        document = doc;
    }

    public static synchronized OidsXml get() {
        if (instance == null) {
            instance = new OidsXml();
        }
        return instance;
    }

    /**
     * Returns the element of the given policy OID, or null if the OID is null or not known.
     */
    public Element findOidElement(final String oid) {
        if ((oid == null) || (document == null)) {
            return null;
        }
        // Searches every oid element in the document, whatever its parent, and returns the first
        // match. Later duplicates are ignored.
        final NodeList oids = document.getElementsByTagName("oid");
        for (int i = 0; i < oids.getLength(); i++) {
            final Element element = (Element) oids.item(i);
            if (oid.equals(element.getAttribute("id"))) {
                return element;
            }
        }
        return null;
    }

    /**
     * Checks if certificates with the given policy OID may be used for the operation.
     *
     * @param oid dotted policy OID
     * @param operation CertificateModel.VALID_FOR_SIGNING or VALID_FOR_ENCRYPTION
     * @return false for an unknown OID or operation
     */
    public boolean isOidValidForOperation(final String oid, final int operation) {
        final Element element = findOidElement(oid);
        if (element == null) {
            return false;
        }
        if (operation == CertificateModel.VALID_FOR_SIGNING) {
            // parseBoolean is true only for "true" in any letter case. A missing or different
            // value means not allowed.
            return Boolean.parseBoolean(element.getAttribute("sign"));
        } else if (operation == CertificateModel.VALID_FOR_ENCRYPTION) {
            return Boolean.parseBoolean(element.getAttribute("encrypt"));
        }
        return false;
    }

    /**
     * Returns the tabs in the order of the file.
     */
    public List<CertificateOidInfo> readOidsForTabs() {
        final List<CertificateOidInfo> tabs = new ArrayList<>();
        if (document == null) {
            return tabs;
        }
        final NodeList tabElements = document.getElementsByTagName("tab");
        for (int i = 0; i < tabElements.getLength(); i++) {
            final Element tab = (Element) tabElements.item(i);
            // Finds oid elements at any depth below the tab. A tab without any gets an empty list
            // but still appears.
            final NodeList oids = tab.getElementsByTagName("oid");
            final List<String> certOid = new ArrayList<>();
            for (int j = 0; j < oids.getLength(); j++) {
                certOid.add(((Element) oids.item(j)).getAttribute("id"));
            }
            tabs.add(new CertificateOidInfo(tab.getAttribute("name"), certOid));
        }
        return tabs;
    }
}
