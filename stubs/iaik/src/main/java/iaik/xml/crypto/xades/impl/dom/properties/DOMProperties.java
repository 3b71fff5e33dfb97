// Stand-in for the DOM property classes of the IAIK XAdES library: each XAdES property type as a
// thin view of its element, so a property reads the same whether just made or parsed from a file.
package iaik.xml.crypto.xades.impl.dom.properties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Element;

import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.impl.dom.XAdESSignatureFactory;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

public final class DOMProperties {

    private DOMProperties() {
    }

    private static XMLStructure structure(Element e) {
        return e == null ? null : new DOMStructure(e);
    }

    public static class QualifyingPropertiesImpl extends DOMProperty implements QualifyingProperties {

        public QualifyingPropertiesImpl(Element e) {
            super(e);
        }

        @Override
        public SignedProperties getSignedProperties() {
            Element sp = child(element, "SignedProperties");
            return new SignedPropertiesImpl(sp != null ? sp : xades(element.getOwnerDocument(), "SignedProperties"));
        }

        @Override
        public UnsignedProperties getUnsignedProperties() {
            Element up = child(element, "UnsignedProperties");
            return up == null ? null : new UnsignedPropertiesImpl(up);
        }
    }

    public static class SignedPropertiesImpl extends DOMProperty implements SignedProperties {

        public SignedPropertiesImpl(Element e) {
            super(e);
        }

        @Override
        public SignedSignatureProperties getSignedSignatureProperties() {
            Element ssp = child(element, "SignedSignatureProperties");
            return ssp == null ? null : new SignedSignaturePropertiesImpl(ssp);
        }
    }

    public static class SignedSignaturePropertiesImpl extends DOMProperty implements SignedSignatureProperties {

        public SignedSignaturePropertiesImpl(Element e) {
            super(e);
        }

        @Override
        public SigningTime getSigningTime() {
            Element st = child(element, "SigningTime");
            return st == null ? null : new SigningTimeImpl(st);
        }
    }

    public static class SigningTimeImpl extends DOMProperty implements SigningTime {

        public SigningTimeImpl(Element e) {
            super(e);
        }

        @Override
        public Date getDate() {
            try {
                return DatatypeFactory.newInstance().newXMLGregorianCalendar(element.getTextContent().trim())
                        .toGregorianCalendar().getTime();
            } catch (DatatypeConfigurationException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    public static class SigningCertificateImpl extends DOMProperty implements SigningCertificate {

        public SigningCertificateImpl(Element e) {
            super(e);
        }
    }

    public static class SignedDataObjectPropertiesImpl extends DOMProperty implements SignedDataObjectProperties {

        public SignedDataObjectPropertiesImpl(Element e) {
            super(e);
        }
    }

    public static class DataObjectFormatImpl extends DOMProperty implements DataObjectFormat {

        public DataObjectFormatImpl(Element e) {
            super(e);
        }
    }

    public static class UnsignedPropertiesImpl extends DOMProperty implements UnsignedProperties {

        public UnsignedPropertiesImpl(Element e) {
            super(e);
        }

        @Override
        public UnsignedSignatureProperties getUnsignedSignatureProperties() {
            Element usp = child(element, "UnsignedSignatureProperties");
            return usp == null ? null : new UnsignedSignaturePropertiesImpl(usp);
        }
    }

    public static class UnsignedSignaturePropertiesImpl extends DOMProperty implements UnsignedSignatureProperties {

        public UnsignedSignaturePropertiesImpl(Element e) {
            super(e);
        }

        @Override
        public List getSignatureTimeStamps() {
            return wrap(element, "SignatureTimeStamp", SignatureTimeStampImpl::new);
        }

        @Override
        public List getCounterSignatures() {
            return wrap(element, "CounterSignature", CounterSignatureImpl::new);
        }

        @Override
        public CompleteCertificateRefs getCompleteCertificateRefs() {
            Element ccr = child(element, "CompleteCertificateRefs");
            return ccr == null ? null : new CompleteCertificateRefsImpl(ccr);
        }

        @Override
        public CompleteRevocationRefs getCompleteRevocationRefs() {
            Element crr = child(element, "CompleteRevocationRefs");
            return crr == null ? null : new CompleteRevocationRefsImpl(crr);
        }
    }

    public static class SignatureTimeStampImpl extends DOMProperty implements SignatureTimeStamp {

        public SignatureTimeStampImpl(Element e) {
            super(e);
        }

        @Override
        public TimeStampToken getTimeStampToken() {
            try {
                return new TSPTimeStampTokenImpl(base64(child(element, "EncapsulatedTimeStamp")));
            } catch (IOException ex) {
                throw new IllegalArgumentException("Malformed xades:EncapsulatedTimeStamp", ex);
            }
        }
    }

    public static class CompleteCertificateRefsImpl extends DOMProperty implements CompleteCertificateRefs {

        public CompleteCertificateRefsImpl(Element e) {
            super(e);
        }

        @Override
        public List getCertRefs() {
            return wrap(child(element, "CertRefs"), "Cert", CertIDImpl::new);
        }
    }

    public static class CompleteRevocationRefsImpl extends DOMProperty implements CompleteRevocationRefs {

        public CompleteRevocationRefsImpl(Element e) {
            super(e);
        }

        @Override
        public List getCRLRefs() {
            return wrap(child(element, "CRLRefs"), "CRLRef", CRLRefImpl::new);
        }

        @Override
        public List getOCSPRefs() {
            return wrap(child(element, "OCSPRefs"), "OCSPRef", OCSPRefImpl::new);
        }
    }

    public static class CertIDImpl extends DOMProperty implements CertID {

        public CertIDImpl(Element e) {
            super(e);
        }

        @Override
        public String getURI() {
            return element.hasAttributeNS(null, "URI") ? element.getAttributeNS(null, "URI") : null;
        }

        @Override
        public XMLStructure getIssuerSerial() {
            return structure(child(element, "IssuerSerial"));
        }

        @Override
        public DigestAlgAndValue getCertDigest() {
            return new DigestAlgAndValueImpl(child(element, "CertDigest"));
        }
    }

    public static class DigestAlgAndValueImpl extends DOMProperty implements DigestAlgAndValue {

        public DigestAlgAndValueImpl(Element e) {
            super(e);
        }

        @Override
        public DigestMethod getDigestMethod() {
            try {
                return XAdESSignatureFactory.dsigFactory().newDigestMethod(
                        child(element, "DigestMethod").getAttributeNS(null, "Algorithm"), null);
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
                throw new IllegalArgumentException(ex);
            }
        }

        @Override
        public byte[] getDigestValue() {
            return base64(child(element, "DigestValue"));
        }
    }

    public static class CRLRefImpl extends DOMProperty implements CRLRef {

        public CRLRefImpl(Element e) {
            super(e);
        }

        @Override
        public XMLStructure getCRLIdentifier() {
            return structure(child(element, "CRLIdentifier"));
        }
    }

    public static class OCSPRefImpl extends DOMProperty implements OCSPRef {

        public OCSPRefImpl(Element e) {
            super(e);
        }

        @Override
        public XMLStructure getOCSPIdentifier() {
            return structure(child(element, "OCSPIdentifier"));
        }
    }
}
