// Stand-in for the XAdES signature of IAIK XSECT: a JDK JSR 105 signature with its qualifying
// properties in a ds:Object. Signing puts the properties into the target document first; the
// unsigned properties are appended to the document afterwards.
package iaik.xml.crypto.xades.impl.dom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;
import iaik.xml.crypto.xades.impl.dom.properties.DOMProperties.QualifyingPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.DOMProperty;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

public class XAdESSignatureImpl implements XAdESSignature {

    private static final String TIME_STAMP_PROCESSOR = "iaik.xml.crypto.xades.timestamp.TimeStampProcessor";

    private final XMLSignature signature;

    /** The xades:QualifyingProperties element, null when the signature has none. */
    private Element qualifyingProperties;

    /** The ds:Signature element, once signed or when read. */
    private Element element;

    /** A new signature; its qualifying properties are the content of one of the objects. */
    XAdESSignatureImpl(XMLSignature signature, List<? extends XMLObject> objects) {
        this.signature = signature;
        for (XMLObject object : objects) {
            for (Object content : object.getContent()) {
                if (content instanceof QualifyingPropertiesImpl) {
                    qualifyingProperties = ((QualifyingPropertiesImpl) content).getElement();
                }
            }
        }
    }

    /** A signature read from its element. */
    XAdESSignatureImpl(XMLSignature signature, Element element) {
        this.signature = signature;
        this.element = element;
        for (Element object : DOMProperty.children(element, "Object")) {
            Element qp = DOMProperty.child(object, "QualifyingProperties");
            if (qp != null) {
                qualifyingProperties = qp;
            }
        }
    }

    @Override
    public QualifyingProperties getQualifyingProperties() {
        if (qualifyingProperties == null) {
            Document doc = element != null ? element.getOwnerDocument() : QualifyingPropertiesFactoryImpl.newDocument();
            return new QualifyingPropertiesImpl(DOMProperty.xades(doc, "QualifyingProperties"));
        }
        return new QualifyingPropertiesImpl(qualifyingProperties);
    }

    /**
     * Moves the qualifying properties into the target document (with their Ids registered, so the
     * SignedProperties reference resolves) and signs with the JCA provider set for the algorithm.
     */
    @Override
    public void sign(XMLSignContext signContext) throws MarshalException, XMLSignatureException {
        DOMSignContext context = (DOMSignContext) signContext;
        if (qualifyingProperties != null) {
            Node parent = context.getParent();
            Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
            if (qualifyingProperties.getOwnerDocument() != doc) {
                doc.adoptNode(qualifyingProperties);
            }
            DOMProperty.markIds(qualifyingProperties, context);
        }
        String providerName = XSecProvider.getDelegationProvider(delegationService(
                signature.getSignedInfo().getSignatureMethod().getAlgorithm()));
        Provider provider = providerName == null ? null : Security.getProvider(providerName);
        if (provider != null) {
            context.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", provider);
        }
        signature.sign(context);
        element = findSignatureElement(context.getParent());
    }

    private static String delegationService(String signatureMethod) {
        if (SignatureMethod.RSA_SHA1.equals(signatureMethod)) {
            return "Signature.SHA1withRSA";
        }
        if (SignatureMethod.RSA_SHA256.equals(signatureMethod)) {
            return "Signature.SHA256withRSA";
        }
        return "";
    }

    private Element findSignatureElement(Node parent) {
        if (parent instanceof Document) {
            return ((Document) parent).getDocumentElement();
        }
        String id = getId() == null ? "" : getId();
        for (Element e : DOMProperty.children((Element) parent, "Signature")) {
            if (id.equals(e.getAttributeNS(null, "Id"))) {
                return e;
            }
        }
        return null;
    }

    /** The UnsignedSignatureProperties element, made when missing. */
    private Element unsignedSignatureProperties() throws XMLSignatureException {
        if (qualifyingProperties == null || element == null) {
            throw new XMLSignatureException("The signature has no qualifying properties in a document");
        }
        Element up = DOMProperty.child(qualifyingProperties, "UnsignedProperties");
        if (up == null) {
            up = DOMProperty.xades(qualifyingProperties.getOwnerDocument(), "UnsignedProperties");
            qualifyingProperties.appendChild(up);
        }
        Element usp = DOMProperty.child(up, "UnsignedSignatureProperties");
        if (usp == null) {
            usp = DOMProperty.xades(qualifyingProperties.getOwnerDocument(), "UnsignedSignatureProperties");
            up.appendChild(usp);
        }
        return usp;
    }

    private void appendProperty(XMLStructure property, DOMExtensionContext context) throws XMLSignatureException {
        Element e = ((DOMProperty) property).getElement();
        DOMProperty.append(unsignedSignatureProperties(), e);
        DOMProperty.markIds(e, context.getContext());
    }

    @Override
    public void appendCounterSignature(CounterSignature counterSignature, DOMExtensionContext context)
            throws XMLSignatureException, MarshalException {
        Element usp = unsignedSignatureProperties();
        Element cs = DOMProperty.xades(usp.getOwnerDocument(), "CounterSignature");
        usp.appendChild(cs);
        context.put(CounterSignatureImpl.class.getName(), cs);
    }

    /**
     * Canonicalizes the ds:SignatureValue with the time-stamp's method, has the TimeStampProcessor
     * of the context time-stamp it, and appends the xades:SignatureTimeStamp holding the token.
     */
    @Override
    public void appendSignatureTimeStamp(SignatureTimeStamp signatureTimeStamp, DOMExtensionContext context)
            throws XMLSignatureException, MarshalException {
        Object processor = context.get(TIME_STAMP_PROCESSOR);
        if (!(processor instanceof TimeStampProcessor)) {
            throw new XMLSignatureException("No TimeStampProcessor in the context");
        }
        Element property = ((DOMProperty) signatureTimeStamp).getElement();
        String c14n = DOMProperty.child(property, "CanonicalizationMethod").getAttributeNS(null, "Algorithm");
        if (element == null) {
            throw new XMLSignatureException("The signature is not in a document yet");
        }
        byte[] data = canonicalize(DOMProperty.child(element, "SignatureValue"), c14n, context.getContext());
        TimeStampToken token;
        try {
            token = ((TimeStampProcessor) processor).timeStamp(new OctetStreamData(new ByteArrayInputStream(data)));
        } catch (TimeStampException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        }
        DOMProperty.child(property, "EncapsulatedTimeStamp").setTextContent(
                Base64.getEncoder().encodeToString(token.getEncoded()));
        appendProperty(signatureTimeStamp, context);
    }

    private static byte[] canonicalize(Element e, String algorithm, DOMCryptoContext context)
            throws XMLSignatureException {
        String id = e == null ? "" : e.getAttributeNS(null, "Id");
        if (id.isEmpty()) {
            throw new XMLSignatureException("The ds:SignatureValue has no Id to time-stamp");
        }
        context.setIdAttributeNS(e, null, "Id");
        DOMURIReference reference = new DOMURIReference() {
            @Override
            public Node getHere() {
                return e.getAttributeNodeNS(null, "Id");
            }

            @Override
            public String getURI() {
                return "#" + id;
            }

            @Override
            public String getType() {
                return null;
            }
        };
        try {
            XMLSignatureFactory factory = XAdESSignatureFactory.dsigFactory();
            Data data = factory.getURIDereferencer().dereference(reference, context);
            OctetStreamData c14n = (OctetStreamData) factory.newCanonicalizationMethod(algorithm,
                    (C14NMethodParameterSpec) null).transform(data, context);
            return c14n.getOctetStream().readAllBytes();
        } catch (URIReferenceException | TransformException | NoSuchAlgorithmException
                | InvalidAlgorithmParameterException | IOException ex) {
            throw new XMLSignatureException(ex);
        }
    }

    @Override
    public void appendValidationRefs(CompleteCertificateRefs certificateRefs, CompleteRevocationRefs revocationRefs,
            List attributeCertificateRefs, List attributeRevocationRefs, DOMExtensionContext context)
            throws XMLSignatureException, MarshalException {
        // The attribute certificate and revocation refs are ignored in this stub; under XAdES they
        // would be appended as xades:AttributeCertificateRefs and xades:AttributeRevocationRefs.
        appendProperty(certificateRefs, context);
        appendProperty(revocationRefs, context);
    }

    @Override
    public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
        return signature.validate(validateContext);
    }

    @Override
    public KeyInfo getKeyInfo() {
        return signature.getKeyInfo();
    }

    @Override
    public SignedInfo getSignedInfo() {
        return signature.getSignedInfo();
    }

    @Override
    public List getObjects() {
        return signature.getObjects();
    }

    @Override
    public String getId() {
        return signature.getId();
    }

    @Override
    public SignatureValue getSignatureValue() {
        return signature.getSignatureValue();
    }

    @Override
    public KeySelectorResult getKeySelectorResult() {
        return signature.getKeySelectorResult();
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        return signature.isFeatureSupported(feature);
    }
}
