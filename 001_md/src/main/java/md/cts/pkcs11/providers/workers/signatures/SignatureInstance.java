/*
 * Builds, signs, reads and checks one XAdES signature over files on top of the Java XML digital
 * signature API and the provider's XAdES factories. To create an enveloping signature, callers use
 * prepareSignInfoEnveloping (or the detached prepareSignInfo), prepareKeyInfo,
 * prepareQualifyingProperties, addFileObject or addDataObject, then prepareSignature, and then
 * sign; the context sign returns is passed to addTimeStamp and addCompleteReferences. The parsing
 * constructor instead unmarshals an existing signature into a validation context, which validate
 * and addCounterSignature reuse. All element Ids share the basicId suffix so that references and
 * their targets match, and setSignAlgorithmName must come before any prepare call because it fixes
 * the digest and signature URIs.
 */
package md.cts.pkcs11.providers.workers.signatures;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.ocsp.OCSPResponse;
import iaik.xml.crypto.XSecProvider;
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
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import md.cts.cryptography.certificates.OCSPChecker;
import md.cts.cryptography.certificates.wrappers.CRLWrapper;
import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.XAdES.SigningReferenceModel;
import md.cts.moldsign.transferobjects.models.XAdES.TimeStampModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.util.ByteArrayWrapper;
import md.cts.sim.HTTPTSPTimeStampProcessorSI;
import md.gov.stisc.ConstStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds one signature, the three factories that build its parts, and the Id suffix that links
 * those parts; an instance is not tied to a document until sign or parsing gives it a node.
 */
public final class SignatureInstance {

    private static final Logger logger = LoggerFactory.getLogger(SignatureInstance.class);

    /**
     * One provider backs all three factories. It is also handed to sigFile when counter-signatures
     * are looked up by Id, so nested instances use the same provider.
     */
    private final XSecProvider xsecProvider;

    /**
     * Container of this signature; getSignatureInformation asks it for counter-signatures by Id.
     * addFileObject and addDataObject take their own SignatureFile for creating text nodes.
     */
    private final SignatureFile sigFile;

    /**
     * Suffix on every Id this instance generates (Signature-, SignatureValue-, SignedInfo-,
     * SignedProperties-, KeyInfo-, FileObject-...). References such as "#SignedProperties-" +
     * basicId resolve only because the target was given the same suffix elsewhere in this class.
     */
    private final String basicId;

    /**
     * Only the exact value "SHA-1" selects SHA-1 URIs. Null (the default) or any other value
     * selects SHA-256.
     */
    private String signAlgorithmName;

    /**
     * The XMLSignatureFactory.
     */
    private XMLSignatureFactory sfac;

    /**
     * Builds the XAdES property objects (CertID, SigningCertificate, time stamps, validation
     * references) that are placed in the signature.
     */
    private QualifyingPropertiesFactory qfac;

    /**
     * Builds the KeyInfo and X509Data that carry the signer certificate.
     */
    private KeyInfoFactory kfac;

    /**
     * Set by prepareSignature, the parsing constructor or setSignature. Nearly every public method
     * dereferences it, so it must be set before they are called.
     */
    private XAdESSignature signature;

    /**
     * Set only by the parsing constructor. validate and addCounterSignature read it, so these need
     * an instance created from a node.
     */
    private DOMValidateContext valContext;

    /**
     * Id of the embedded object of each file, one per file.
     */
    private final Map<File, String> fileObjectIds = new HashMap<>();

    /**
     * Builds the factories at once, so every public constructor leaves sfac, qfac and kfac ready
     * before any other method runs.
     */
    private SignatureInstance(XSecProvider xsecProvider, String basicId, SignatureFile sigFile) {
        this.xsecProvider = xsecProvider;
        this.basicId = basicId;
        this.sigFile = sigFile;
        prepareSignatureFactories();
    }

    public SignatureInstance(XSecProvider xsecProvider, SignatureFile sigFile) {
        // A random UUID keeps the generated Ids unique, so several signatures can sit in one
        // document without Id clashes.
        this(xsecProvider, UUID.randomUUID().toString(), sigFile);
    }

    /**
     * Create a signature instance from existing XML node.
     *
     * @param xsecProvider
     * @param node
     * @param sigFile
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     */
    public SignatureInstance(XSecProvider xsecProvider, Node node, SignatureFile sigFile) throws OperationFailedException {
        // Reuses the node's Id attribute as the suffix. getNamedItem returns null when the
        // attribute is absent, so a node without "Id" fails here with a NullPointerException.
        this(xsecProvider, node.getAttributes().getNamedItem("Id").getNodeValue(), sigFile);

        // The key selector supplies the key that checks the signature value later in validate. The
        // node is the root that same-document references are resolved against.
        valContext = new DOMValidateContext(new KeyValueKeySelector(), node);
        // Declares "Id" as the ID attribute of each element the context already maps, so fragment
        // URIs like "#SignedProperties-..." can be dereferenced.
        Iterator<Map.Entry<String, Element>> it = valContext.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Element> object = it.next();
            Element e = object.getValue();
            valContext.setIdAttributeNS(e, null, "Id");
        }
        try {
            // The cast relies on the XAdES provider returning its own XAdESSignature type from
            // unmarshalling.
            signature = (XAdESSignature) sfac.unmarshalXMLSignature(valContext);
        } catch (MarshalException ex) {
            // A structure that cannot be unmarshalled is reported with the same message key as an
            // invalid signature.
            throw new OperationFailedException("exception.signatures.not_valid", ex);
        }
    }

    /**
     * Create an empty signature with reference to the QualifyingProperties
     *
     * @param qp
     * @param content
     * @param si
     * @param ki
     */
    public void prepareSignature(final QualifyingProperties qp, final List<XMLStructure> content, SignedInfo si, KeyInfo ki) {
        // The QualifyingProperties gets its own ds:Object, placed first, ahead of the file content
        // objects. nCopies(1, qp) is a one-element list.
        XMLObject qpObj = sfac.newXMLObject(Collections.nCopies(1, qp), null, null, null);
        List<XMLStructure> xmlObjects = new ArrayList<>();
        xmlObjects.add(qpObj);
        xmlObjects.addAll(content);
        // The Id "Signature-" + basicId is the target that prepareQualifyingProperties writes as
        // "#Signature-" + basicId. The raw List cast only fits the generic parameter type.
        signature = (XAdESSignature) sfac.newXMLSignature(si, ki, (List) xmlObjects, "Signature-" + basicId, "SignatureValue-" + basicId);
    }

    /**
     * Scans every X509Data in KeyInfo and keeps the last certificate it meets, returning null when
     * there is none. getSigner, by contrast, returns the first certificate and throws when none is
     * found.
     */
    private X509Certificate getSigningCertificate() {
        X509Certificate cert = null;
        KeyInfo ki = signature.getKeyInfo();
        Iterator it = ki.getContent().iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof X509Data) {
                Iterator cit = ((X509Data) o).getContent().iterator();
                while (cit.hasNext()) {
                    Object co = cit.next();
                    if (co instanceof X509Certificate) {
                        cert = (X509Certificate) co;
                    }
                }
            }
        }
        return cert;
    }

    /**
     * Prepare needed factories.
     */
    private void prepareSignatureFactories() {
        // Create XMLSignatureFactory that will be used to generate the enveloping signature
        sfac = XMLSignatureFactory.getInstance("DOM", xsecProvider);

        // Create QualifyingPropertiesFactory that will be used to generate the properties
        qfac = QualifyingPropertiesFactory.getInstance("DOM", xsecProvider);

        // Create KeyInfoFactory that will be used to generate KeyInfo
        kfac = KeyInfoFactory.getInstance("DOM", xsecProvider);

    }

    /**
     * Add a CounterSignature.
     *
     * @param key
     * @param sig
     * @param parent
     * @return
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     */
    public DOMSignContext addCounterSignature(Key key, XMLSignature sig, Node parent) throws OperationFailedException {
        // Works on the parsed signature's validation context, so this needs the parsing
        // constructor. The CounterSignature property holding sig is appended to this signature's
        // unsigned properties first. The sign context is then taken from that same extension
        // context, and sig is signed into it. The returned context can be passed to addTimeStamp
        // or addCompleteReferences for the counter-signature.
        DOMExtensionContext extensionContext = new DOMExtensionContext(valContext);

        // Declares the Id attributes again on the extension context so that sig's references,
        // built by prepareSignInfo(XAdESSignature, byte[]), resolve inside the existing document.
        Iterator<Map.Entry<?, ?>> it = extensionContext.iterator();
        while (it.hasNext()) {
            Map.Entry<?, ?> object = it.next();
            Element e = (Element) object.getValue();
            extensionContext.setIdAttributeNS(e, null, "Id");
        }

        CounterSignature cs = qfac.newCounterSignature(sig);
        try {
            signature.appendCounterSignature(cs, extensionContext);
        } catch (XMLSignatureException | MarshalException ex) {
            logger.error("addCounterSignature", ex);
            throw new OperationFailedException(ex);
        }

        // singletonKeySelector hands back the given key for every request. parent is the node
        // under which the counter-signature is written.
        CounterSignatureImpl.DOMCounterSignContext counterSignContext = extensionContext.createCounterSignContext(KeySelector.singletonKeySelector(key), parent);

        try {
            sig.sign(counterSignContext);
        } catch (XMLSignatureException | MarshalException ex) {
            logger.error("call", ex);
            throw new OperationFailedException(ex);
        }
        return counterSignContext;
    }

    /**
     * Add the XAdES-C complete references.
     *
     * @param context
     * @param certificate
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     */
    public void addCompleteReferences(DOMSignContext context, CertificateModel certificate) throws OperationFailedException {
        List<CertID> certRefs = new ArrayList<>();
        List<CRLRef> crlRefs = new ArrayList<>();
        List<OCSPRef> ocspRefs = new ArrayList<>();
        CertificateModel parent = GlobalCertificateProvider.get().findIssuer(certificate);
        CertificateModel currentCertificate = certificate;

        // The loop ends when no issuer is found or when a certificate is its own issuer. A
        // certificate with no known issuer therefore yields empty lists.
        while ((parent != null) && !currentCertificate.equals(parent)) {
            try {
                CertID certReference = qfac.newCertID(null, currentCertificate.getCertificate(),
                        sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null));
                certRefs.add(certReference);

                CRLWrapper crl = GlobalCertificateProvider.get().getCRLInfo(currentCertificate);

                // Revocation data is optional per certificate. A missing CRL or OCSP response just
                // leaves that entry out, and the other lists are not affected.
                if (crl != null) {
                    crlRefs.add(qfac.newCRLRef(crl.getCrl(),
                            sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                            crl.getUri()));
                }

                OCSPChecker ocsp = new OCSPChecker(currentCertificate);
                OCSPResponse rsp = ocsp.getOCSPResponse();
                if (rsp != null) {
                    ocspRefs.add(qfac.newOCSPRef(rsp.getEncoded(),
                            sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                            ocsp.getOCSPUri()));
                }
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
                logger.error("addCompleteReferences", ex);
                throw new OperationFailedException("exception.signatures.cannot_sign", ex);
            }
            currentCertificate = parent;
            parent = GlobalCertificateProvider.get().findIssuer(currentCertificate);
        }
        CompleteCertificateRefs compCertRefs = qfac.newCompleteCertificateRefs(
                certRefs, "CompleteCertificateRefs-" + basicId);

        CompleteRevocationRefs compRevRefs
                = qfac.newCompleteRevocationRefs(crlRefs, ocspRefs, null, "CompleteRevocationRefs-" + basicId);
        // The two nulls after the refs leave out the other validation-reference properties. Only
        // the certificate and revocation references are appended.
        DOMExtensionContext extensionContext = new DOMExtensionContext(context);
        try {
            signature.appendValidationRefs(
                    compCertRefs, compRevRefs, null, null, extensionContext);
        } catch (XMLSignatureException | MarshalException ex) {
            logger.error("call", ex);
            throw new OperationFailedException(ex);
        }
    }

    /**
     * Add (XAdES-T) time stamp to the AdES signature.
     *
     *
     * @param context
     * @param cert
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     */
    public void addTimeStamp(DOMSignContext context, X509Certificate cert) throws OperationFailedException {
        // BigInteger.toByteArray gives big-endian bytes, and reverse flips their order. For
        // example, serial 0x0102 gives [01, 02], which becomes [02, 01]. The result is appended to
        // the time-stamp service URL.
        ByteArrayWrapper serial = new ByteArrayWrapper(cert.getSerialNumber().toByteArray());
        serial.reverse();

        SignatureTimeStamp st;
        HTTPTSPTimeStampProcessorSI tsp;
        try {
            // The time stamp covers the signature value canonicalized with inclusive C14N, and it
            // gets the Id "SignatureTimeStamp-" + basicId.
            st = qfac.newSignatureTimeStamp(sfac.newCanonicalizationMethod(
                    CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), "SignatureTimeStamp-" + basicId, null);
            tsp = null;
        } catch (NoSuchAlgorithmException ex) {
            logger.error("addTimeStamp", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            logger.error("addTimeStamp", ex);
            throw new OperationFailedException("exception.general.invalid_algorithm_parameter", ex);

        }

        try {
            // The request hashes with SHA-256. The URL is built per signer from the configured
            // base and the reversed serial.
            tsp = new HTTPTSPTimeStampProcessorSI(ConstStore.timeStampUrl + serial, 1200, AlgorithmID.sha256);
        } catch (MalformedURLException ex) {
            logger.error("addTimeStamp", ex);
        }
        DOMExtensionContext extensionContext = new DOMExtensionContext(context);

        // The XAdES library looks up the time-stamp processor under this property key when it
        // appends the stamp, so it must be set before appendSignatureTimeStamp.
        extensionContext.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", tsp);
        try {
            signature.appendSignatureTimeStamp(st, extensionContext);
        } catch (XMLSignatureException | MarshalException ex) {
            logger.error("addTimeStamp", ex);
            throw new OperationFailedException(ex);
        }
    }

    /**
     * Prepare the signature of an existing signature.
     *
     * @param originalSignature
     * @param digest
     * @return
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     */
    public SignedInfo prepareSignInfo(XAdESSignature originalSignature, byte[] digest) throws OperationFailedException {

        // Builds SignedInfo for a counter-signature with two references: this instance's
        // SignedProperties, and the original signature's SignatureValue typed as
        // CountersignedSignature.
        List<Reference> refs = new ArrayList<>(2);

        String originalSignatureId = originalSignature.getSignatureValue().getId();
        // The counter-signature points at the SignatureValue by Id, so a null, empty or
        // whitespace-only Id is rejected before anything is built.
        if ((originalSignatureId == null) || "".equalsIgnoreCase(originalSignatureId.trim())) {
            throw new OperationFailedException("exception.signatures.not_valid",
                    new Exception("Cannot find Id of the signature value element"));
        }

        SignedInfo csSI = null;
        try {

            // Create reference to XAdES signed properties
            Reference spRef = sfac.newReference("#SignedProperties-" + basicId, sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                    null, "http://uri.etsi.org/01903#SignedProperties",
                    "SignedProperties-Reference-" + basicId);

            // Create reference to XAdES CounterSigned Signature.
            Reference csRef = sfac.newReference("#" + originalSignatureId, sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                    null, "http://uri.etsi.org/01903#CountersignedSignature",
                    "SignedSignature-Reference-" + basicId);

            refs.add(spRef);
            refs.add(csRef);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            logger.error("prepareSignInfo", ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }

        try {
            // The counter-signature uses exclusive canonicalization, while the main SignedInfo
            // builders use inclusive forms.
            csSI = sfac.newSignedInfo(sfac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    sfac.newSignatureMethod(getSignatureMethodAlgorithmURI(), null), refs, "SignedInfo-" + basicId);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            logger.error("prepareSignInfo", ex);
        }
        return csSI;
    }

    /**
     * Only RSA methods are produced. "SHA-1" maps to rsa-sha1, and every other value, null
     * included, maps to rsa-sha256.
     */
    public String getSignatureMethodAlgorithmURI() {
        if ("SHA-1".equals(signAlgorithmName)) {
            return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
        }
        return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    }

    /**
     * Mirrors the choice in getSignatureMethodAlgorithmURI, so the digest and signature methods
     * always pair SHA-1 with SHA-1 or SHA-256 with SHA-256.
     */
    public String getDigestMethodAlgorithmURI() {
        if ("SHA-1".equals(signAlgorithmName)) {
            return DigestMethod.SHA1;
        }
        return DigestMethod.SHA256;
    }

    /**
     * Currently the same as getDigestMethodAlgorithmURI.
     */
    public String getStandardEtsiDigestMethodAlgorithmURI() {
        return getDigestMethodAlgorithmURI();
    }

    /**
     * Build <code>SignedInfo</code> for an enveloping signature whose files are embedded as objects.
     *
     * @param files
     * @return
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     */
    public SignedInfo prepareSignInfoEnveloping(Map<File, byte[]> files) throws OperationFailedException {

        // Enveloping form: each file gets an object Id that addFileObject and addDataObject later
        // read from fileObjectIds, so this must run first. No digest value is passed, so the
        // digest is computed from the embedded object when sign runs, and the map's byte arrays
        // are not used here.
        List<Reference> refs = new ArrayList<>(2);

        try {
            Reference spRef = sfac.newReference("#SignedProperties-" + basicId,
                    sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                    null,
                    "http://uri.etsi.org/01903#SignedProperties",
                    "SignedProperties-Reference-" + basicId);

            refs.add(spRef);

            for (File inputFile : files.keySet()) {

                String fileName = inputFile.getName();
                // The number is the map size before the file is inserted. For example, the first
                // new file gets "FileObject-<basicId>-0" and the second "-1", in the iteration
                // order of files.
                fileObjectIds.put(inputFile, "FileObject-" + basicId + "-" + fileObjectIds.size());

                Reference sdRef = sfac.newReference("#" + fileObjectIds.get(inputFile),
                        sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                        null,
                        null,
                        "SignedFile-Reference-" + basicId + "-" + fileName);

                refs.add(sdRef);
            }

            return sfac.newSignedInfo(
                    sfac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
                            (C14NMethodParameterSpec) null),
                    sfac.newSignatureMethod(getSignatureMethodAlgorithmURI(), null), refs,
                    "SignedInfo-" + basicId);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }
    }

    /**
     * Build <code>SignedInfo</code> element according to XAdES-C in service of
     * DOC signature.
     *
     * @param files contains a map of file to be signed with their digests.
     * @return the constructed <code>SignedInfo</code> element
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     */
    public SignedInfo prepareSignInfo(Map<File, byte[]> files) throws OperationFailedException {

        // Detached form: each file is referenced as "file:/" + name, for example "report.pdf"
        // becomes "file:/report.pdf". The supplied digest is stored as a precomputed value, so the
        // file is never dereferenced during signing. validate later compares these digests
        // directly.
        List<Reference> refs = new ArrayList<>(2);

        try {
            Reference spRef = sfac.newReference("#SignedProperties-" + basicId,
                    sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                    null,
                    "http://uri.etsi.org/01903#SignedProperties",
                    "SignedProperties-Reference-" + basicId);

            refs.add(spRef);

            for (File inputFile : files.keySet()) {

                String fileName = inputFile.getName();

                Reference sdRef = sfac.newReference("file:/" + fileName,
                        sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                        null,
                        null,
                        "SignedFile-Reference-" + basicId + "-" + fileName,
                        files.get(inputFile));

                refs.add(sdRef);
            }

            return sfac.newSignedInfo(
                    sfac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                            (C14NMethodParameterSpec) null),
                    sfac.newSignatureMethod(getSignatureMethodAlgorithmURI(), null), refs,
                    "SignedInfo-" + basicId);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }
    }

    /**
     * Prepare the KeyInfo.
     *
     * @param signerCert
     * @return KeyInfo structure.
     */
    public KeyInfo prepareKeyInfo(X509Certificate signerCert) {

        // KeyInfo carries only the signer certificate, not its chain. It gets the Id "KeyInfo-" +
        // basicId.
        List<X509Certificate> x509DataContent = new ArrayList<>();
        x509DataContent.add(signerCert);
        X509Data x509Data = kfac.newX509Data(x509DataContent);
        List<X509Data> keyInfoContent = new ArrayList<>();
        keyInfoContent.add(x509Data);
        return kfac.newKeyInfo(keyInfoContent, "KeyInfo-" + basicId);
    }

    /**
     * Prepare QualifyingProperties according to XAdES-C.
     *
     * @param signerCert contains the certificate used for signing.
     * @param dataObjectFormats
     * @return the constructed <code>QualifyingProperties</code>
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     */
    public QualifyingProperties prepareQualifyingProperties(X509Certificate signerCert, List<DataObjectFormat> dataObjectFormats) throws OperationFailedException {

        // Signs over the signer certificate through a single CertID in SigningCertificate, plus a
        // SigningTime created by the factory. The SignedProperties Id matches the references built
        // by the prepareSignInfo methods, and the target "#Signature-" + basicId matches the Id
        // given in prepareSignature.
        List<CertID> certIDs = new ArrayList<>();

        CertID certID;
        try {
            certID = qfac.newCertID(null, signerCert,
                    sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null));
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }
        certIDs.add(certID);

        SigningCertificate sc = qfac.newSigningCertificate(certIDs);
        SigningTime st = qfac.newSigningTime();

        SignedSignatureProperties ssp = qfac.newSignedSignatureProperties(st, sc, null, null, null, null);
        SignedDataObjectProperties sdop = qfac.newSignedDataObjectProperties(
                dataObjectFormats, null, null, null, "SignedDataObjectProperties-" + basicId);

        SignedProperties sp = qfac.newSignedProperties(ssp, sdop, "SignedProperties-" + basicId);

        // Create QualifyingProperties element
        return qfac.newQualifyingProperties(sp, "#Signature-" + basicId, null);
    }

    /**
     * Build the DataObjectFormat of a signed file, guessing its MIME type from the name.
     *
     * @param file
     * @return
     */
    public DataObjectFormat prepareDataObjectProperties(String file) {

        // Only names ending in "txt", ignoring case and surrounding spaces, become text/plain. For
        // example, "Notes.TXT " gives text/plain, while "a.pdf" and null give
        // application/octet-stream. The object reference links to the file's reference Id,
        // "SignedFile-Reference-" + basicId + "-" + file.
        String mime;

        if ((file != null) && file.toLowerCase().trim().endsWith("txt")) {
            mime = "text/plain";
        } else {
            mime = "application/octet-stream";
        }
        return qfac.newDataObjectFormat(file, null, mime, null, "SignedFile-Reference-" + basicId + "-" + file);
    }

    /**
     * Get signer certificate.
     *
     * @return corresponding certificate.
     * @throws OperationFailedException
     */
    public CertificateModel getSigner() throws OperationFailedException {
        // Returns the first X509Certificate in any X509Data of KeyInfo. It throws when there is
        // none.
        List<XMLStructure> keyInfoContent = signature.getKeyInfo().getContent();
        for (XMLStructure object : keyInfoContent) {
            if (object instanceof X509Data) {
                List<?> x509DataContent = ((X509Data) object).getContent();
                for (Object object1 : x509DataContent) {
                    if (object1 instanceof X509Certificate) {
                        return new CertificateModel((X509Certificate) object1);
                    }
                }
            }
        }

        throw new OperationFailedException("exception.signatures.certificate_not_present", null);
    }

    /**
     * Validate the signature.
     *
     * @param files
     * @return true if the signature and all of its components are intact.
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     */
    public boolean validate(Map<String, byte[]> files) throws OperationFailedException {
        // Order of checks: the signer certificate, then each reference, then the signature value.
        // Any failed reference or check exception returns false at once.
        CertificateModel signer = getSigner();
        // Falls back to the current time when the SigningTime property cannot be read.
        Date signingTime = new Date();

        try {
            signingTime = signature.getQualifyingProperties().getSignedProperties().getSignedSignatureProperties().getSigningTime().getDate();
        } catch (Throwable ex) {
            logger.error("Signing time not available", ex);
        }
        QualifyingProperties qp = signature.getQualifyingProperties();
        UnsignedProperties up = qp.getUnsignedProperties();
        if (up != null) {
            UnsignedSignatureProperties usp = up.getUnsignedSignatureProperties();
            if (usp != null) {
                SignatureTimeStamp sts;
                X509Certificate cert;
                Iterator iter = usp.getSignatureTimeStamps().iterator();
                while (iter.hasNext()) {
                    Object o = iter.next();
                    if (o instanceof SignatureTimeStamp) {
                        sts = (SignatureTimeStamp) o;
                        new TimeStampModel();

                        cert = sts.getTimeStampToken().getTSACertificate();
                        // A time stamp's time replaces the claimed signing time. With several
                        // stamps, the last one decides the time at which the signer is checked
                        // below. Each TSA certificate is checked at its own stamp time.
                        signingTime = sts.getTimeStampToken().getTime();

                        GlobalCertificateProvider.get().validateCertificate(new CertificateModel(cert), signingTime, 3);
                    }
                }
            }
        }

        GlobalCertificateProvider.get().validateCertificate(signer, signingTime, 1);

        Iterator<Reference> i = signature.getSignedInfo().getReferences().iterator();
        int j = 0;
        while (i.hasNext()) {
            Reference ref = i.next();
            ref.getURI();
            // Detached file references are matched by digest value against any entry in files, and
            // the map keys play no part. For example, files {"x" -> D} satisfies a reference whose
            // digest is D, whatever its URI.
            if (ref.getURI().startsWith("file")) {
                boolean hashFound = false;
                for (String f : files.keySet()) {
                    if (Arrays.equals(ref.getDigestValue(), files.get(f))) {
                        hashFound = true;
                        break;
                    }
                }
                if (!hashFound) {
                    return false;
                }
            } else {
                try {
                    // Other references, such as SignedProperties or embedded objects, are
                    // recomputed through the validation context from the parsing constructor.
                    if (!ref.validate(valContext)) {
                        return false;
                    }
                } catch (XMLSignatureException ex) {
                    logger.error("", ex);
                    return false;
                }
            }
            j++;
        }
        try {
            return signature.getSignatureValue().validate(valContext);
        } catch (XMLSignatureException ex) {
            logger.error("", ex);
        }
        return false;
    }

    public String getDigestAlgorithmFromFile() throws OperationFailedException {
        // Returns the digest algorithm of the first reference. For signatures built here that is
        // the SignedProperties reference, which uses the same algorithm as all the others.
        for (Object o : signature.getSignedInfo().getReferences()) {
            if (o instanceof Reference) {
                Reference ref = (Reference) o;
                return ref.getDigestMethod().getAlgorithm();
            }
        }
        throw new OperationFailedException("exception.signatures.certificate_not_present", null);
    }

    /**
     * Returns the Id of the last reference whose URI starts with "#FileObject-", with the "#"
     * removed. For example, "#FileObject-abc-0" gives "FileObject-abc-0". It returns null when no
     * such reference exists.
     */
    public String getObjectIDFromSignedFile() {
        String fileObjectUri = null;
        for (Object o : signature.getSignedInfo().getReferences()) {
            if (o instanceof Reference) {
                Reference ref = (Reference) o;
                String uri = ref.getURI();
                if (uri.startsWith("#FileObject-")) {
                    fileObjectUri = uri;
                }
            }
        }
        if (fileObjectUri != null) {
            return fileObjectUri.substring(1);
        }
        return null;
    }

    public XAdESSignatureModel getSignatureInformation() throws OperationFailedException {
        // Summarises the signature. The format is "Detached" if any reference points at a file and
        // "Embedded" otherwise. The type stays unset until a time stamp makes it "XAdES-T", and
        // any complete reference then overwrites that with "XAdES-C", because those are checked
        // later. Counter-signatures are summarised recursively through sigFile.
        XAdESSignatureModel model = new XAdESSignatureModel();
        model.setId(signature.getId());

        QualifyingProperties qp = signature.getQualifyingProperties();
        SignedProperties sp = qp.getSignedProperties();
        SignedSignatureProperties ssp = sp.getSignedSignatureProperties();
        if ((ssp != null) && (ssp.getSigningTime() != null)) {
            model.setTimeSigned(ssp.getSigningTime().getDate());
        }
        X509Certificate signingCertificate = getSigningCertificate();
        if (signingCertificate != null) {
            model.setSigner(new CertificateModel(signingCertificate));
        }

        List<SigningReferenceModel> references = new LinkedList<>();
        model.setSignatureFormat("Embedded");
        for (Object o : signature.getSignedInfo().getReferences()) {
            if (o instanceof Reference) {
                Reference ref = (Reference) o;
                String uri = ref.getURI();
                // A URI that is neither a fragment nor "file:/" is treated as a bare file name.
                // For example, "doc.pdf" becomes "file:/doc.pdf", which also marks the signature
                // as Detached.
                if (!uri.startsWith("#") && !uri.startsWith("file:/")) {
                    uri = "file:/" + uri;
                }
                if (uri.startsWith("file:/")) {
                    model.setSignatureFormat("Detached");
                }
                // Each reference is reported with its URI and its digest value encoded as Base64.
                references.add(new SigningReferenceModel(uri, new ByteArrayWrapper(ref.getDigestValue()).asBase64()));
            }
        }

        model.setReferences(references);

        UnsignedProperties up = qp.getUnsignedProperties();
        if (up != null) {
            UnsignedSignatureProperties usp = up.getUnsignedSignatureProperties();
            if (usp != null) {
                SignatureTimeStamp sts;
                X509Certificate cert;
                Iterator iter = usp.getSignatureTimeStamps().iterator();
                while (iter.hasNext()) {
                    Object o = iter.next();
                    if (o instanceof SignatureTimeStamp) {
                        sts = (SignatureTimeStamp) o;
                        TimeStampModel tsm = new TimeStampModel();
                        tsm.setTime(sts.getTimeStampToken().getTime());
                        cert = sts.getTimeStampToken().getTSACertificate();
                        tsm.setSigner(new CertificateModel(cert));
                        // Only one time stamp fits in the model, so with several stamps the last
                        // one is kept.
                        model.setTimestamp(tsm);
                        model.setType("XAdES-T");
                    }
                }
                if (usp.getCounterSignatures() != null) {
                    List<?> counterSignatures = up.getUnsignedSignatureProperties().getCounterSignatures();
                    List<XAdESSignatureModel> counterSignatureModels = new ArrayList<>(counterSignatures.size());
                    for (Object o : counterSignatures) {
                        if (o instanceof CounterSignature) {
                            CounterSignature cs = (CounterSignature) o;
                            String id = cs.getSignature().getId();
                            // A counter-signature whose Id sigFile cannot resolve is skipped
                            // rather than reported as an error.
                            SignatureInstance sig = sigFile.getSignatureByID(xsecProvider, id);
                            if (sig != null) {
                                counterSignatureModels.add(sig.getSignatureInformation());
                            }
                        }
                    }
                    model.setCounterSignatures(counterSignatureModels);
                }

                // A single CertID, CRLRef or OCSPRef is enough to mark the signature as XAdES-C.
                CompleteCertificateRefs ccr = usp.getCompleteCertificateRefs();

                if (ccr != null) {
                    for (Object ccrObject : ccr.getCertRefs()) {
                        if (ccrObject instanceof CertID) {
                            CertID certRef = (CertID) ccrObject;
                            certRef.getURI();
                            certRef.getIssuerSerial();
                            certRef.getCertDigest().getDigestMethod();
                            certRef.getCertDigest().getDigestValue();
                            //TODO:add digest info to  ccr? - the digest method should be put in the signedproperties

                            model.setType("XAdES-C");

                        }
                    }
                }
                CompleteRevocationRefs crr = usp.getCompleteRevocationRefs();
                if (crr != null) {
                    for (Object crrObject : crr.getCRLRefs()) {
                        if (crrObject instanceof CRLRef) {
                            CRLRef crrRef = (CRLRef) crrObject;
                            crrRef.getCRLIdentifier();
                            //TODO:add digest info to  ccr? - the digest method should be put in the signedproperties
                            model.setType("XAdES-C");

                        }
                    }
                    for (Object crrObject : crr.getOCSPRefs()) {
                        if (crrObject instanceof OCSPRef) {
                            OCSPRef ocspRef = (OCSPRef) crrObject;
                            ocspRef.getOCSPIdentifier();
                            //TODO:add digest info to  ccr? - the digest method should be put in the signedproperties
                            model.setType("XAdES-C");

                        }
                    }
                }
            }

        }
        return model;
    }

    /**
     * Build XML signature with ESC form.
     *
     * @param key contains the key that will be used for signing.
     * @param parentNode
     * @return DOMSignContext sign context.
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     */
    public DOMSignContext sign(PrivateKey key, Node parentNode) throws OperationFailedException {
        // Requires prepareSignature to have run. The cacheReference property keeps the
        // dereferenced reference data available after signing. The returned context is what
        // addTimeStamp and addCompleteReferences expect.
        DOMSignContext context = new DOMSignContext(key, parentNode);
        context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);

        // Fixes the "ds" and "xades" prefixes on the elements written into parentNode.
        context.putNamespacePrefix(XMLSignature.XMLNS, "ds");
        context.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");

        // Declares the "Id" attribute of each element the context maps as an XML ID, so fragment
        // references like "#SignedProperties-..." resolve during signing.
        Iterator<Map.Entry<String, Element>> it = context.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Element> object = it.next();
            Element e = object.getValue();
            context.setIdAttributeNS(e, null, "Id");
        }

        try {
            signature.sign(context);
        } catch (XMLSignatureException | MarshalException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }
        return context;
    }

    public XAdESSignature getSignature() {
        return signature;
    }

    /**
     * Replaces the wrapped signature only. valContext, basicId and fileObjectIds stay as they
     * were.
     */
    public void setSignature(XAdESSignature signature) {
        this.signature = signature;
    }

    /**
     * Read the file into a Base64 encoded XML object to be embedded in the signature.
     *
     * @param sf
     * @param fileToSign one of the files given to prepareSignInfoEnveloping
     * @return
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     */
    public XMLStructure addFileObject(final SignatureFile sf, File fileToSign) throws OperationFailedException {
        // Reads the whole file into memory, Base64-encodes it as a text node of sf's document, and
        // wraps it in a ds:Object. The object's Id comes from fileObjectIds, so the file must
        // first go through prepareSignInfoEnveloping for the matching "#FileObject-..." reference
        // to resolve.
        FileInputStream fis = null;
        // Starts as an empty array so the variable is always assigned before the try block.
        byte[] buffer = new byte[0];

        try {
            fis = new FileInputStream(fileToSign);
            logger.debug("Total file size to read (in bytes) {}", fis.available());

            buffer = fis.readAllBytes();
        } catch (IOException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    logger.error("Not able to close file {}", fileToSign, ex);
                }
            }
        }

        Node text = sf.getDocument().createTextNode(new ByteArrayWrapper(buffer).asBase64());
        XMLStructure content = new DOMStructure(text);
        return sfac.newXMLObject(Collections.nCopies(1, content), fileObjectIds.get(fileToSign), null, "UTF-8");
    }

    /**
     * Put data already at hand, such as the document embedded in a signature file, into a Base64
     * encoded XML object to be embedded in the signature.
     *
     * @param sf
     * @param file the file given to prepareSignInfoEnveloping for this data
     * @param data
     * @return
     * @throws md.cts.pkcs11.cards.exceptions.OperationFailedException
     */
    public XMLStructure addDataObject(final SignatureFile sf, File file, byte[] data) throws OperationFailedException {
        // Same as addFileObject, but for bytes already in memory. file serves only to look up the
        // object Id assigned by prepareSignInfoEnveloping.
        Node text = sf.getDocument().createTextNode(new ByteArrayWrapper(data).asBase64());
        return sfac.newXMLObject(Collections.nCopies(1, new DOMStructure(text)), fileObjectIds.get(file), null, "UTF-8");
    }

    /**
     * Must be set before any prepare method runs, because the digest and signature URIs are read
     * while references and SignedInfo are built.
     */
    public void setSignAlgorithmName(String signAlgorithmName) {
        this.signAlgorithmName = signAlgorithmName;
    }
}
