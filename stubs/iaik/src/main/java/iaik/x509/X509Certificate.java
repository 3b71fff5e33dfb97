// Stand-in for IAIK-JCE iaik.x509.X509Certificate: an X.509 certificate parsed by the JDK, with its
// names as iaik Name and its extensions as iaik V3Extension objects (parsed with BouncyCastle).
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * Every certificate is parsed from DER by the JDK factory and wrapped, so this class can only read
 * a certificate. IAIK-JCE's X509Certificate can also be built through setters and signed, which
 * this stub cannot do.
 */
@SuppressWarnings("deprecation")
public class X509Certificate extends java.security.cert.X509Certificate {

    private final java.security.cert.X509Certificate cert;

    public X509Certificate(byte[] der) throws CertificateException {
        cert = (java.security.cert.X509Certificate) jdkFactory().generateCertificate(new ByteArrayInputStream(der));
    }

    public X509Certificate(InputStream in) throws IOException, CertificateException {
        cert = (java.security.cert.X509Certificate) jdkFactory().generateCertificate(in);
    }

    static CertificateFactory jdkFactory() throws CertificateException {
        try {
            return CertificateFactory.getInstance("X.509", "SUN");
        } catch (NoSuchProviderException ex) {
            return CertificateFactory.getInstance("X.509");
        }
    }

    /**
     * The extension with this OID as its specific class, or null when the certificate has none.
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        // Only CertificatePolicies, KeyUsage, CRLDistributionPoints, AuthorityInfoAccess and
        // SubjectKeyIdentifier come back as their own classes. Any other extension that is present
        // comes back as a bare V3Extension holding only its OID. That includes BasicConstraints
        // and SubjectAltName, which IAIK-JCE decodes into classes of their own.
        byte[] value = cert.getExtensionValue(oid.getID());
        if (value == null) {
            return null;
        }
        try {
            ASN1Primitive ext = JcaX509ExtensionUtils.parseExtensionValue(value);
            if (oid.equals(CertificatePolicies.oid)) {
                return new CertificatePolicies(ext);
            } else if (oid.equals(KeyUsage.oid)) {
                return new KeyUsage(ext);
            } else if (oid.equals(CRLDistributionPoints.oid)) {
                return new CRLDistributionPoints(ext);
            } else if (oid.equals(AuthorityInfoAccess.oid)) {
                return new AuthorityInfoAccess(ext);
            } else if (oid.equals(SubjectKeyIdentifier.oid)) {
                return new SubjectKeyIdentifier(ext);
            }
            return new V3Extension(oid);
        } catch (IOException | RuntimeException ex) {
            throw new X509ExtensionInitException("cannot parse extension " + oid + ": " + ex.getMessage());
        }
    }

    public String toString(boolean detailed) {
        return detailed ? cert.toString() : getSubjectDN().getName();
    }

    @Override
    public Name getSubjectDN() {
        return new Name(cert.getSubjectX500Principal());
    }

    @Override
    public Name getIssuerDN() {
        return new Name(cert.getIssuerX500Principal());
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        return cert.getSubjectX500Principal();
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return cert.getIssuerX500Principal();
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    @Override
    public int getVersion() {
        return cert.getVersion();
    }

    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    @Override
    public byte[] getSignature() {
        return cert.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    @Override
    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        return cert.getExtendedKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    @Override
    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        return cert.getSubjectAlternativeNames();
    }

    @Override
    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        return cert.getIssuerAlternativeNames();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    @Override
    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    @Override
    public void verify(PublicKey key, Provider sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        cert.verify(key, sigProvider);
    }

    @Override
    public String toString() {
        return cert.toString();
    }
}
