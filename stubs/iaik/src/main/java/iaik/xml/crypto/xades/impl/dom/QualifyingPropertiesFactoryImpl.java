// Stand-in for the DOM QualifyingPropertiesFactory of IAIK XAdES: builds each property as its
// XAdES 1.3.2 element (in a working document until the signature takes it into its own).
package iaik.xml.crypto.xades.impl.dom;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;
import javax.xml.XMLConstants;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;
import iaik.xml.crypto.xades.impl.dom.properties.DOMProperties;
import iaik.xml.crypto.xades.impl.dom.properties.DOMProperty;

public class QualifyingPropertiesFactoryImpl extends QualifyingPropertiesFactory {

    private final Document doc = newDocument();

    static Document newDocument() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            return dbf.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private Element xades(String localName, String id, XMLStructure... children) {
        Element e = DOMProperty.xades(doc, localName);
        if (id != null) {
            e.setAttributeNS(null, "Id", id);
        }
        for (XMLStructure child : children) {
            if (child != null) {
                DOMProperty.append(e, ((DOMProperty) child).getElement());
            }
        }
        return e;
    }

    private Element text(String localName, String text) {
        Element e = DOMProperty.xades(doc, localName);
        e.setTextContent(text);
        return e;
    }

    private static String dateTime(Date date) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar).toXMLFormat();
        } catch (DatatypeConfigurationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** ds:DigestMethod and ds:DigestValue of the data, appended to the parent. */
    private Element digest(Element parent, DigestMethod digestMethod, byte[] data) {
        String algorithm = digestMethod.getAlgorithm();
        String name = DigestMethod.SHA1.equals(algorithm) ? "SHA-1"
                : DigestMethod.SHA256.equals(algorithm) ? "SHA-256"
                : DigestMethod.SHA384.equals(algorithm) ? "SHA-384"
                : DigestMethod.SHA512.equals(algorithm) ? "SHA-512" : algorithm;
        Element dm = DOMProperty.ds(doc, "DigestMethod", null);
        dm.setAttributeNS(null, "Algorithm", algorithm);
        parent.appendChild(dm);
        try {
            parent.appendChild(DOMProperty.ds(doc, "DigestValue",
                    Base64.getEncoder().encodeToString(MessageDigest.getInstance(name).digest(data))));
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Unsupported digest method " + algorithm, ex);
        }
        return parent;
    }

    @Override
    public QualifyingProperties newQualifyingProperties(SignedProperties signedProperties, String target, String id) {
        Element e = xades("QualifyingProperties", id, signedProperties);
        // declared here, so the signed properties canonicalize the same before and after parsing
        e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", DOMProperty.XADES_NS);
        e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", XMLSignature.XMLNS);
        e.setAttributeNS(null, "Target", target);
        return new DOMProperties.QualifyingPropertiesImpl(e);
    }

    @Override
    public SignedProperties newSignedProperties(SignedSignatureProperties signedSignatureProperties,
            SignedDataObjectProperties signedDataObjectProperties, String id) {
        return new DOMProperties.SignedPropertiesImpl(
                xades("SignedProperties", id, signedSignatureProperties, signedDataObjectProperties));
    }

    @Override
    public SignedSignatureProperties newSignedSignatureProperties(SigningTime signingTime,
            SigningCertificate signingCertificate, XMLStructure signaturePolicyIdentifier,
            XMLStructure signatureProductionPlace, XMLStructure signerRole, String id) {
        return new DOMProperties.SignedSignaturePropertiesImpl(xades("SignedSignatureProperties", id, signingTime,
                signingCertificate, signaturePolicyIdentifier, signatureProductionPlace, signerRole));
    }

    @Override
    public SigningTime newSigningTime() {
        return new DOMProperties.SigningTimeImpl(text("SigningTime", dateTime(new Date())));
    }

    @Override
    public SigningCertificate newSigningCertificate(List<CertID> certIDs) {
        return new DOMProperties.SigningCertificateImpl(xades("SigningCertificate", null,
                certIDs.toArray(new XMLStructure[0])));
    }

    @Override
    public CertID newCertID(String uri, X509Certificate certificate, DigestMethod digestMethod) {
        Element cert = xades("Cert", null);
        if (uri != null) {
            cert.setAttributeNS(null, "URI", uri);
        }
        try {
            cert.appendChild(digest(xades("CertDigest", null), digestMethod, certificate.getEncoded()));
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException(ex);
        }
        Element issuerSerial = xades("IssuerSerial", null);
        issuerSerial.appendChild(DOMProperty.ds(doc, "X509IssuerName",
                certificate.getIssuerX500Principal().getName(X500Principal.RFC2253)));
        issuerSerial.appendChild(DOMProperty.ds(doc, "X509SerialNumber", certificate.getSerialNumber().toString()));
        cert.appendChild(issuerSerial);
        return new DOMProperties.CertIDImpl(cert);
    }

    @Override
    public SignedDataObjectProperties newSignedDataObjectProperties(List<DataObjectFormat> dataObjectFormats,
            List commitmentTypeIndications, List allDataObjectsTimeStamps, List individualDataObjectsTimeStamps,
            String id) {
        // Only the data object formats reach the element in this stub, and the commitment type
        // indications and both time-stamp lists are ignored. XAdES places these as further
        // children of xades:SignedDataObjectProperties after the xades:DataObjectFormat elements.
        return new DOMProperties.SignedDataObjectPropertiesImpl(xades("SignedDataObjectProperties", id,
                dataObjectFormats.toArray(new XMLStructure[0])));
    }

    @Override
    public DataObjectFormat newDataObjectFormat(String description, XMLStructure objectIdentifier, String mimeType,
            String encoding, String objectReference) {
        Element e = xades("DataObjectFormat", null);
        e.setAttributeNS(null, "ObjectReference", objectReference);
        if (description != null) {
            e.appendChild(text("Description", description));
        }
        if (objectIdentifier != null) {
            DOMProperty.append(e, ((DOMProperty) objectIdentifier).getElement());
        }
        if (mimeType != null) {
            e.appendChild(text("MimeType", mimeType));
        }
        if (encoding != null) {
            e.appendChild(text("Encoding", encoding));
        }
        return new DOMProperties.DataObjectFormatImpl(e);
    }

    @Override
    public CounterSignature newCounterSignature(XMLSignature signature) {
        return new CounterSignatureImpl(signature);
    }

    /** The token itself is filled in by XAdESSignature.appendSignatureTimeStamp. */
    @Override
    public SignatureTimeStamp newSignatureTimeStamp(CanonicalizationMethod canonicalizationMethod, String id,
            String encoding) {
        Element e = xades("SignatureTimeStamp", id);
        Element c14n = DOMProperty.ds(doc, "CanonicalizationMethod", null);
        c14n.setAttributeNS(null, "Algorithm", canonicalizationMethod.getAlgorithm());
        e.appendChild(c14n);
        Element token = xades("EncapsulatedTimeStamp", null);
        if (encoding != null) {
            token.setAttributeNS(null, "Encoding", encoding);
        }
        e.appendChild(token);
        return new DOMProperties.SignatureTimeStampImpl(e);
    }

    @Override
    public CRLRef newCRLRef(X509CRL crl, DigestMethod digestMethod, String uri) {
        Element e = xades("CRLRef", null);
        try {
            e.appendChild(digest(xades("DigestAlgAndValue", null), digestMethod, crl.getEncoded()));
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException(ex);
        }
        Element identifier = xades("CRLIdentifier", null);
        if (uri != null) {
            identifier.setAttributeNS(null, "URI", uri);
        }
        identifier.appendChild(text("Issuer", crl.getIssuerX500Principal().getName(X500Principal.RFC2253)));
        identifier.appendChild(text("IssueTime", dateTime(crl.getThisUpdate())));
        e.appendChild(identifier);
        return new DOMProperties.CRLRefImpl(e);
    }

    @Override
    public OCSPRef newOCSPRef(byte[] ocspResponse, DigestMethod digestMethod, String uri) {
        BasicOCSPResp basic;
        try {
            basic = (BasicOCSPResp) new OCSPResp(ocspResponse).getResponseObject();
        } catch (IOException | OCSPException | ClassCastException ex) {
            throw new IllegalArgumentException("Not a basic OCSP response", ex);
        }
        Element identifier = xades("OCSPIdentifier", null);
        if (uri != null) {
            identifier.setAttributeNS(null, "URI", uri);
        }
        Element responderId = xades("ResponderID", null);
        ResponderID id = basic.getResponderId().toASN1Primitive();
        if (id.getName() != null) {
            responderId.appendChild(text("ByName", id.getName().toString()));
        } else {
            responderId.appendChild(text("ByKey", Base64.getEncoder().encodeToString(id.getKeyHash())));
        }
        identifier.appendChild(responderId);
        identifier.appendChild(text("ProducedAt", dateTime(basic.getProducedAt())));
        Element e = xades("OCSPRef", null);
        e.appendChild(identifier);
        e.appendChild(digest(xades("DigestAlgAndValue", null), digestMethod, ocspResponse));
        return new DOMProperties.OCSPRefImpl(e);
    }

    @Override
    public CompleteCertificateRefs newCompleteCertificateRefs(List<CertID> certIDs, String id) {
        Element e = xades("CompleteCertificateRefs", id);
        e.appendChild(xades("CertRefs", null, certIDs.toArray(new XMLStructure[0])));
        return new DOMProperties.CompleteCertificateRefsImpl(e);
    }

    @Override
    public CompleteRevocationRefs newCompleteRevocationRefs(List<CRLRef> crlRefs, List<OCSPRef> ocspRefs,
            List otherRefs, String id) {
        // This stub ignores otherRefs and never writes a xades:OtherRefs element, even when the
        // list has entries. XAdES defines xades:OtherRefs as the optional third child, after
        // xades:CRLRefs and xades:OCSPRefs.
        Element e = xades("CompleteRevocationRefs", id);
        if (crlRefs != null && !crlRefs.isEmpty()) {
            e.appendChild(xades("CRLRefs", null, crlRefs.toArray(new XMLStructure[0])));
        }
        if (ocspRefs != null && !ocspRefs.isEmpty()) {
            e.appendChild(xades("OCSPRefs", null, ocspRefs.toArray(new XMLStructure[0])));
        }
        return new DOMProperties.CompleteRevocationRefsImpl(e);
    }
}
