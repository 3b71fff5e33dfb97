/*
 * Carries an X.509 certificate, held as an IAIK object, together with its store identifiers and
 * status flags for XML binding and Java serialization. Each path that installs a certificate goes
 * through setCertificate: the three certificate constructors, the copy constructor and
 * setCertificateBase64. setCertificate fills the cached subject DN, issuer DN, first policy OID
 * and CA flag. Because the certificate property is @XmlTransient, XML carries it as
 * certificateBase64 and rebuilds it through that setter. The field is also transient, so Java
 * serialization keeps only the cached strings and flags. Equality and hashing use the provider id
 * and the certificate together.
 */
package md.cts.moldsign.transferobjects.models;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;

import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@SuppressWarnings("deprecation")
public final class CertificateModel implements Serializable, WorkResult {

    /**
     * Status codes held in verified. A new model starts at VERIFICATION_NOT_CHECKED, and
     * setVerified stores any int without checking it against this set.
     */
    public static final int VERIFICATION_NOT_CHECKED = -1;
    public static final int VERIFICATION_OK = 0;
    public static final int VERIFICATION_EXPIRED = 1;
    public static final int VERIFICATION_REVOKED = 2;
    public static final int VERIFICATION_REVOKATION_NOT_AVAILABLE = 3;
    public static final int VERIFICATION_NOT_TRUSTED = 4;

    public static final int VALID_FOR_NONE = 0;
    public static final int VALID_FOR_SIGNING = 1;
    public static final int VALID_FOR_ENCRYPTION = 2;

    private static final Logger logger = LoggerFactory.getLogger(CertificateModel.class);

    private String certificateId;
    private String label;
    private String providerId;
    private String policy;
    private String certificateName;

    private String subjectDN;
    private String issuerDN;

    private boolean authority;
    private boolean trusted;

    private transient X509Certificate certificate;

    private int verified = VERIFICATION_NOT_CHECKED;
    private boolean privateKeyPresent;

    public CertificateModel() {
    }

    public CertificateModel(X509Certificate certificate) {
        setCertificate(certificate);
    }

    /**
     * Converts a JDK certificate to the IAIK type by parsing its DER encoding into a new object,
     * so the model never holds the caller's instance.
     */
    public CertificateModel(java.security.cert.X509Certificate certificate) {
        X509Certificate cert = null;
        try {
            cert = new X509Certificate(certificate.getEncoded());
        } catch (CertificateException ex) {
            logger.error("CertificateModel", ex);
        }

        setCertificate(cert);
    }

    public CertificateModel(String certificateId, String label, String providerId, X509Certificate certificate,
                            boolean privateKeyPresent) {
        this.certificateId = certificateId;
        this.label = label;
        this.providerId = providerId;
        setCertificate(certificate);
        this.privateKeyPresent = privateKeyPresent;
    }

    /**
     * Copies the identity fields and shares the same certificate object, then derives the cached
     * values again. verified, trusted and certificateName are not copied, so the copy starts
     * unchecked, untrusted and unnamed.
     */
    public CertificateModel(CertificateModel cm) {
        this(cm.certificateId, cm.label, cm.providerId, cm.certificate, cm.privateKeyPresent);
    }

    public String getCertificateBase64() {
        String base64 = null;

        try {
            base64 = DatatypeConverter.printBase64Binary(certificate.getEncoded());
        } catch (CertificateEncodingException ex) {
            logger.error("getCertificateBase64", ex);
        }

        return base64;
    }

    /**
     * Inverse of getCertificateBase64: decodes and parses, then rebuilds every cached value. If
     * parsing fails, the error is logged and the previous certificate and cached values stay as
     * they were.
     */
    public void setCertificateBase64(String certificate) {
        byte[] data = DatatypeConverter.parseBase64Binary(certificate);
        try {
            setCertificate(new X509Certificate(data));
        } catch (CertificateException ex) {
            logger.error("setCertificateBase64", ex);
        }
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    @XmlTransient
    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
        subjectDN = certificate.getSubjectDN().getName();
        issuerDN = certificate.getIssuerDN().getName();
        policy = getPolicyOid();
        authority = certificate.getBasicConstraints() >= 0;
    }

    @XmlTransient
    public List<CertificateDetailsModel> getCertificateDetails() {
        List<CertificateDetailsModel> cdm = new ArrayList<>();
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

        cdm.add(new CertificateDetailsModel("Version", "cdm.version",
                "V" + certificate.getVersion(), "V" + certificate.getVersion()));
        cdm.add(new CertificateDetailsModel("Serial Number", "cdm.serialNumber",
                DatatypeConverter.printHexBinary(certificate.getSerialNumber().toByteArray()),
                DatatypeConverter.printHexBinary(certificate.getSerialNumber().toByteArray())));

        cdm.add(new CertificateDetailsModel("Valid from", "cdm.validFrom", df.format(certificate.getNotBefore()),
                df.format(certificate.getNotBefore())));

        return cdm;
    }

    public String getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(String certificateId) {
        this.certificateId = certificateId;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    /**
     * Overwrites only the cached string, not the certificate; the next setCertificate replaces
     * this value again. setSubjectDN behaves the same way.
     */
    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public boolean isPrivateKeyPresent() {
        return privateKeyPresent;
    }

    public void setPrivateKeyPresent(boolean privateKeyPresent) {
        this.privateKeyPresent = privateKeyPresent;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    public int getVerified() {
        return verified;
    }

    public void setVerified(int verified) {
        this.verified = verified;
    }

    /**
     * Has no setter, so after XML unmarshalling this flag comes back only when
     * setCertificateBase64 rebuilds the certificate.
     */
    public boolean isAuthority() {
        return authority;
    }

    @XmlTransient
    public String getPolicyOid() {
        String policyId = null;
        try {
            V3Extension policyExtension = certificate.getExtension(CertificatePolicies.oid);
            if (policyExtension instanceof CertificatePolicies) {
                CertificatePolicies policies = (CertificatePolicies) policyExtension;
                if (policies.getPolicyInformation().length > 0) {
                    PolicyInformation policyInformation = policies.getPolicyInformation()[0];

                    policyId = policyInformation.getPolicyIdentifier().getName();
                }
            }
        } catch (X509ExtensionInitException ex) {
            logger.error("getPolicyOid", ex);
        }
        return policyId;
    }

    @Override
    public boolean equals(Object obj) {
        // Needs the exact same class and compares providerId and certificate with Objects.equals,
        // so nulls match nulls. hashCode mixes the same two fields, which keeps the two methods
        // consistent.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final CertificateModel other = (CertificateModel) obj;
        if (!Objects.equals(this.providerId, other.providerId)) {
            return false;
        }

        return Objects.equals(this.certificate, other.certificate);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 47 * hash + (this.providerId != null ? this.providerId.hashCode() : 0);
        hash = 47 * hash + (this.certificate != null ? this.certificate.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder resultBuilder = new StringBuilder();
        Name n = (Name) certificate.getSubjectDN();
        String name = n.getRDN(ObjectID.commonName);
        if (name == null || name.isEmpty()) {
            name = n.getRDN(ObjectID.organization);
        } else {
            name += " (" + n.getRDN(ObjectID.organization) + ")";
        }

        resultBuilder.append(name);
        if (getPolicy() != null) {
            resultBuilder.append(" (").append(getPolicy()).append(")");
        }
        return resultBuilder.toString();
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public String getCertificateName() {
        return certificateName;
    }

    public void setCertificateName(String certificateName) {
        this.certificateName = certificateName;
    }
}
