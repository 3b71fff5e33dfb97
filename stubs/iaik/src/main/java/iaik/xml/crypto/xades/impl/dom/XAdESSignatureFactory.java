// Stand-in for the XML signature factory of IAIK XSECT: hands every call on to the JDK's JSR 105
// implementation and returns its signatures as XAdES signatures.
package iaik.xml.crypto.xades.impl.dom;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;
import java.util.ServiceLoader;

import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;

public class XAdESSignatureFactory extends XMLSignatureFactory {

    private static Provider dsigProvider;

    private final XMLSignatureFactory dsig = dsigFactory();

    /**
     * The JDK's JSR 105 provider. Callers remove it from the installed providers by its name
     * "XMLDSig", so it is taken from the module's service declaration.
     */
    public static synchronized Provider dsigProvider() {
        if (dsigProvider == null) {
            for (Provider p : ServiceLoader.load(Provider.class, ClassLoader.getSystemClassLoader())) {
                if ("XMLDSig".equals(p.getName())) {
                    dsigProvider = p;
                }
            }
            if (dsigProvider == null) {
                throw new IllegalStateException("The JDK's XMLDSig provider is not available");
            }
        }
        return dsigProvider;
    }

    public static XMLSignatureFactory dsigFactory() {
        return XMLSignatureFactory.getInstance("DOM", dsigProvider());
    }

    /** Reads a ds:Signature element; the key is not needed for reading. */
    public static XAdESSignatureImpl unmarshal(Element signature) {
        DOMValidateContext context = new DOMValidateContext(new KeySelector() {
            @Override
            public javax.xml.crypto.KeySelectorResult select(KeyInfo keyInfo, Purpose purpose,
                    javax.xml.crypto.AlgorithmMethod method, javax.xml.crypto.XMLCryptoContext context)
                    throws KeySelectorException {
                throw new KeySelectorException("No key for reading");
            }
        }, signature);
        try {
            // This factory is made with new rather than XMLSignatureFactory.getInstance, so its
            // getMechanismType and getProvider return null. Only getInstance sets them, so a
            // factory obtained that way reports the mechanism type and provider it was created
            // with.
            return (XAdESSignatureImpl) new XAdESSignatureFactory().unmarshalXMLSignature(context);
        } catch (MarshalException ex) {
            throw new IllegalArgumentException("Not a valid ds:Signature", ex);
        }
    }

    @Override
    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
        return new XAdESSignatureImpl(dsig.newXMLSignature(si, ki), List.<XMLObject>of());
    }

    @Override
    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List<? extends XMLObject> objects, String id,
            String signatureValueId) {
        return new XAdESSignatureImpl(dsig.newXMLSignature(si, ki, objects, id, signatureValueId), objects);
    }

    /** Reads the signature with secure validation off, so existing rsa-sha1 signatures can be read. */
    @Override
    public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        XMLSignature signature = dsig.unmarshalXMLSignature(context);
        return new XAdESSignatureImpl(signature, (Element) ((DOMValidateContext) context).getNode());
    }

    @Override
    public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
        XMLSignature signature = dsig.unmarshalXMLSignature(xmlStructure);
        return new XAdESSignatureImpl(signature,
                (Element) ((javax.xml.crypto.dom.DOMStructure) xmlStructure).getNode());
    }

    @Override
    public Reference newReference(String uri, DigestMethod dm) {
        return dsig.newReference(uri, dm);
    }

    @Override
    public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> transforms, String type,
            String id) {
        return dsig.newReference(uri, dm, transforms, type, id);
    }

    @Override
    public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> transforms, String type,
            String id, byte[] digestValue) {
        return dsig.newReference(uri, dm, transforms, type, id, digestValue);
    }

    @Override
    public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> appliedTransforms,
            Data result, List<? extends Transform> transforms, String type, String id) {
        return dsig.newReference(uri, dm, appliedTransforms, result, transforms, type, id);
    }

    @Override
    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List<? extends Reference> references) {
        return dsig.newSignedInfo(cm, sm, references);
    }

    @Override
    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List<? extends Reference> references,
            String id) {
        return dsig.newSignedInfo(cm, sm, references, id);
    }

    @Override
    public XMLObject newXMLObject(List<? extends XMLStructure> content, String id, String mimeType, String encoding) {
        return dsig.newXMLObject(content, id, mimeType, encoding);
    }

    @Override
    public Manifest newManifest(List<? extends Reference> references) {
        return dsig.newManifest(references);
    }

    @Override
    public Manifest newManifest(List<? extends Reference> references, String id) {
        return dsig.newManifest(references, id);
    }

    @Override
    public SignatureProperty newSignatureProperty(List<? extends XMLStructure> content, String target, String id) {
        return dsig.newSignatureProperty(content, target, id);
    }

    @Override
    public SignatureProperties newSignatureProperties(List<? extends SignatureProperty> properties, String id) {
        return dsig.newSignatureProperties(properties, id);
    }

    @Override
    public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return dsig.newDigestMethod(algorithm, params);
    }

    @Override
    public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return dsig.newSignatureMethod(algorithm, params);
    }

    @Override
    public Transform newTransform(String algorithm, TransformParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return dsig.newTransform(algorithm, params);
    }

    @Override
    public Transform newTransform(String algorithm, XMLStructure params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return dsig.newTransform(algorithm, params);
    }

    @Override
    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return dsig.newCanonicalizationMethod(algorithm, params);
    }

    @Override
    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return dsig.newCanonicalizationMethod(algorithm, params);
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        return dsig.isFeatureSupported(feature);
    }

    @Override
    public URIDereferencer getURIDereferencer() {
        return dsig.getURIDereferencer();
    }
}
