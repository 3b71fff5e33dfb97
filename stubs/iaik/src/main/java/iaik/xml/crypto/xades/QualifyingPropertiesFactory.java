// Stand-in for IAIK XAdES iaik.xml.crypto.xades.QualifyingPropertiesFactory: makes the XAdES
// qualifying properties of a new signature.
package iaik.xml.crypto.xades;

import java.security.Provider;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;

import iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesFactoryImpl;

public abstract class QualifyingPropertiesFactory {

    /**
     * This stub ignores the provider argument and builds its own DOM factory whatever provider is
     * passed. The JSR 105-style getInstance it mirrors looks the mechanism up in the provider it
     * is given.
     */
    public static QualifyingPropertiesFactory getInstance(String mechanismType, Provider provider) {
        if (!"DOM".equals(mechanismType)) {
            throw new NoSuchMechanismException(mechanismType);
        }
        return new QualifyingPropertiesFactoryImpl();
    }

    public abstract QualifyingProperties newQualifyingProperties(SignedProperties signedProperties, String target, String id);

    public abstract SignedProperties newSignedProperties(SignedSignatureProperties signedSignatureProperties,
            SignedDataObjectProperties signedDataObjectProperties, String id);

    public abstract SignedSignatureProperties newSignedSignatureProperties(SigningTime signingTime,
            SigningCertificate signingCertificate, XMLStructure signaturePolicyIdentifier,
            XMLStructure signatureProductionPlace, XMLStructure signerRole, String id);

    public abstract SigningTime newSigningTime();

    public abstract SigningCertificate newSigningCertificate(List<CertID> certIDs);

    public abstract CertID newCertID(String uri, X509Certificate certificate, DigestMethod digestMethod);

    public abstract SignedDataObjectProperties newSignedDataObjectProperties(List<DataObjectFormat> dataObjectFormats,
            List commitmentTypeIndications, List allDataObjectsTimeStamps, List individualDataObjectsTimeStamps,
            String id);

    public abstract DataObjectFormat newDataObjectFormat(String description, XMLStructure objectIdentifier,
            String mimeType, String encoding, String objectReference);

    public abstract CounterSignature newCounterSignature(XMLSignature signature);

    public abstract SignatureTimeStamp newSignatureTimeStamp(CanonicalizationMethod canonicalizationMethod, String id,
            String encoding);

    public abstract CRLRef newCRLRef(X509CRL crl, DigestMethod digestMethod, String uri);

    public abstract OCSPRef newOCSPRef(byte[] ocspResponse, DigestMethod digestMethod, String uri);

    public abstract CompleteCertificateRefs newCompleteCertificateRefs(List<CertID> certIDs, String id);

    public abstract CompleteRevocationRefs newCompleteRevocationRefs(List<CRLRef> crlRefs, List<OCSPRef> ocspRefs,
            List otherRefs, String id);
}
