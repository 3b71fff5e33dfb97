/*
 * Groups the PKCS#11 objects that belong to one entry, a certificate, a public key and a private
 * key, filled through the constructor and later addObject calls. The certificate object's stored
 * bytes are parsed into an IAIK X509Certificate anew on each getCert call, and getName,
 * getListOfPolicies, checkCertOidMatch and save all build on that parsed form. Equality compares
 * the id and all three PKCS#11 objects, while the hash uses only the id, so equal entries always
 * hash alike.
 */
package md.cts.pkcs11.cards.certificates;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import md.cts.pkcs11.util.ByteArrayWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CertificateFull {

    private static final Logger logger = LoggerFactory.getLogger(CertificateFull.class);
    /**
     * Set by whichever object was added last; nothing checks that the added objects share the same
     * id.
     */
    private byte[] id;
    private X509PublicKeyCertificate certificateObject = null;
    private PrivateKey privateKeyObject = null;
    private PublicKey publicKeyObject = null;
    private String label;

    public CertificateFull(PKCS11Object object) {
        addObject(object);
    }

    /**
     * Null is ignored. The three type checks are independent, so an object matching more than one
     * type sets each matching field, and the last match sets the id. The label is set only from a
     * certificate and stays null if only keys are added; adding a private key and then the
     * certificate leaves the certificate's id.
     */
    public void addObject(PKCS11Object object) {
        if (object == null) {
            return;
        }
        //build certificate list
        if (object instanceof X509PublicKeyCertificate) {
            X509PublicKeyCertificate certObj = (X509PublicKeyCertificate) object;
            setCertificateObject(certObj);
            label = certObj.getLabel() != null ? certObj.getLabel().toString() : "Unnamed";
            id = certObj.getId().getByteArrayValue();
        }
        if (object instanceof PublicKey) {
            PublicKey pubKeyObj = (PublicKey) object;
            setPublicKeyObject(pubKeyObj);
            id = pubKeyObj.getId().getByteArrayValue();
        }
        if (object instanceof PrivateKey) {
            PrivateKey privateKeyObj = (PrivateKey) object;
            setPrivateKeyObject(privateKeyObj);
            id = privateKeyObj.getId().getByteArrayValue();
        }
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns an empty string without a certificate; otherwise takes the first present value among
     * common name, organizational unit and organization of the subject, then appends the first
     * policy OID in parentheses. Example: common name "Signing" with first policy 1.2.3 gives
     * "Signing (1.2.3)". If none of the three names exists, StringBuilder appends the text "null".
     */
    public String getName() {
        X509Certificate certificate = getCert();
        StringBuilder name = new StringBuilder();
        if (certificate == null) {
            return "";
        }
        // try to get specific CA name
        Name n = (Name) certificate.getSubjectDN();
        String dn = n.getRDN(ObjectID.commonName);
        if (dn == null) {
            dn = n.getRDN(ObjectID.organizationalUnit);
        }
        if (dn == null) {
            dn = n.getRDN(ObjectID.organization);
        }
        name.append(dn);
        List<PolicyInformation> policyInfoList = getListOfPolicies();
        if (!policyInfoList.isEmpty()) {
            PolicyInformation policyInformation = policyInfoList.get(0);
            String oid = policyInformation.getPolicyIdentifier().getID();
            name.append(" (").append(oid).append(")");
        }
        return name.toString();
    }

    public byte[] getId() {
        return id;
    }

    /**
     * Returns a new mutable list that is empty when there is no certificate, no policies
     * extension, or the extension fails to initialize (logged).
     */
    public List<PolicyInformation> getListOfPolicies() {
        List<PolicyInformation> policyInfoList = new ArrayList<>(); //empty for default behaviour
        if (getCert() == null) {
            return policyInfoList;
        }
        try {
            V3Extension policyExtension = getCert().getExtension(CertificatePolicies.oid);
            if (policyExtension instanceof CertificatePolicies) {
                CertificatePolicies policies = (CertificatePolicies) policyExtension;
                // subList from 0 to the array length spans the whole array, so every policy entry
                // is copied in the certificate's order.
                policyInfoList.addAll(Arrays.asList(policies.getPolicyInformation()).subList(0, policies.getPolicyInformation().length));
            }
            return policyInfoList;
        } catch (X509ExtensionInitException ex) {
            logger.error("", ex);
            return policyInfoList;
        }
    }

    /**
     * A null oid yields false; otherwise a match means ObjectID.equals holds for some policy
     * identifier.
     */
    public boolean checkCertOidMatch(ObjectID oid) {
        List<PolicyInformation> policyInfoList = getListOfPolicies();
        if (oid == null) {
            return false;
        }
        for (PolicyInformation policyInformation : policyInfoList) {
            if (oid.equals(policyInformation.getPolicyIdentifier())) {
                return true;
            }
        }
        return false;
    }

    public boolean isPrivateKeyPresent() {
        return privateKeyObject != null;
    }

    /**
     * Parses on every call; returns null when there is no certificate object, no value bytes, or
     * parsing fails (logged), so callers have to handle null.
     */
    public X509Certificate getCert() {
        X509Certificate cert = null;
        if (certificateObject != null) {
            byte[] certBytes = certificateObject.getValue().getByteArrayValue();

            if (certBytes != null) {
                try {
                    cert = new X509Certificate(new ByteArrayInputStream(certBytes));
                } catch (IOException | CertificateException ex) {
                    logger.error("", ex);
                }
            }
        }
        return cert;
    }

    public void setCertificateObject(X509PublicKeyCertificate certificateObject) {
        this.certificateObject = certificateObject;
    }

    public void setPrivateKeyObject(PrivateKey privateKeyObject) {
        this.privateKeyObject = privateKeyObject;
    }

    public void setPublicKeyObject(PublicKey publicKeyObject) {
        this.publicKeyObject = publicKeyObject;
    }

    /**
     * The extension check ignores case: "cert.PEM" is written as PEM, "cert.cer" as DER.
     */
    public boolean save(String path) {
        if (path.toLowerCase().endsWith(".pem")) {
            return save(path, true);
        }
        return save(path, false);
    }

    /**
     * Returns false when encoding or writing throws; the stream is closed in finally whenever it
     * was opened, and a close failure is only logged. Files.newOutputStream with no options
     * creates the file or truncates an existing one. PEM output is the header line, the Base64
     * body, then the footer with no trailing newline.
     */
    public boolean save(String path, boolean asPEM) {
        OutputStream fos = null;
        ByteArrayWrapper baw;
        try {
            baw = new ByteArrayWrapper(getCert().getEncoded());
        } catch (CertificateEncodingException ex) {
            logger.error("", ex);
            return false;
        }

        try {
            fos = Files.newOutputStream(Paths.get(path));
            if (asPEM) {
                //save as PEM format
                fos.write("-----BEGIN CERTIFICATE-----\n".getBytes());
                baw.storeBase64(fos);
                fos.write("\n-----END CERTIFICATE-----".getBytes());
            } else {
                //save as DER format
                baw.store(fos);
            }
            return true;
        } catch (IOException ex) {
            logger.error("", ex);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex1) {
                    logger.error("", ex1);
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Keys and certificate objects take part here but not in hashCode; that stays consistent
        // because equal entries must have equal ids.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CertificateFull other = (CertificateFull) obj;
        if (!Arrays.equals(this.id, other.id)) {
            return false;
        }
        if (!Objects.equals(this.certificateObject, other.certificateObject)) {
            return false;
        }
        if (!Objects.equals(this.privateKeyObject, other.privateKeyObject)) {
            return false;
        }
        if (!Objects.equals(this.publicKeyObject, other.publicKeyObject)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // With id bytes hashing to h, the result is 55 + h; a null id gives 55.
        int hash = 5;
        hash = 11 * hash + Arrays.hashCode(this.id);
        return hash;
    }
}
