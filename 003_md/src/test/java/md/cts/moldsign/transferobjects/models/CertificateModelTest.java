/*
 * Tests CertificateModel against real X.509 certificates built once with Bouncy Castle. The tests
 * check the names, policy and CA flag read from a certificate, the details list, a JAXB round
 * trip, that a bad base64 value is ignored, and that equality uses only the provider id and the
 * certificate. A single RSA key pair signs both certificates, and both name the same issuer. The
 * tests only read the static certificates, so they do not depend on the order in which they run.
 */
package md.cts.moldsign.transferobjects.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.x509.X509Certificate;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertificateModelTest {

    /**
     * This is the first policy OID put in the signer certificate. The tests expect getPolicy to
     * return it and not the second OID.
     */
    private static final String SIGN_POLICY = "1.3.6.1.4.1.99999.1.2";
    /**
     * A fixed start of validity keeps the expected date in detailsShowVersionSerialAndValidity
     * stable from run to run.
     */
    private static final Date NOT_BEFORE = new Date(1_700_000_000_000L);

    private static KeyPair keys;
    private static X509Certificate ca;
    private static X509Certificate signer;

    /**
     * Runs once before all tests. Both certificates are self-issued with the same key, so no chain
     * is built or checked.
     */
    @BeforeAll
    static void makeCertificates() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        ca = certificate("C=MD,CN=MoldSign QCA 3A", true);
        signer = certificate("CN=Ion Popescu,SERIALNUMBER=2001234567890,O=Test Org,C=MD", false, SIGN_POLICY,
                "1.3.6.1.4.1.99999.1.3");
    }

    /**
     * The builder always uses the same issuer name and serial number, and validity of 365 days:
     * 86,400,000 ms per day times 365 after NOT_BEFORE. Only the subject and extensions differ
     * between the two certificates.
     */
    private static X509Certificate certificate(String subject, boolean authority, String... policies) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("C=MD,CN=MoldSign QCA 3A"),
                BigInteger.valueOf(0x1234), NOT_BEFORE, new Date(NOT_BEFORE.getTime() + 86_400_000L * 365),
                new X500Name(subject), keys.getPublic());
        // With no policies given, no certificatePolicies extension is added at all. That is why
        // the CA model reports a null policy.
        if (policies.length > 0) {
            PolicyInformation[] infos = new PolicyInformation[policies.length];
            for (int i = 0; i < policies.length; i++) {
                infos[i] = new PolicyInformation(new ASN1ObjectIdentifier(policies[i]));
            }
            builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(infos));
        }
        // A critical basicConstraints extension with path length 0 marks the certificate as a CA.
        // The test expects isAuthority to be true for it.
        if (authority) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
        }
        java.security.cert.X509Certificate jdk = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        // The JDK certificate is re-encoded into the IAIK X509Certificate type that
        // CertificateModel's constructor takes.
        return new X509Certificate(jdk.getEncoded());
    }

    @Test
    void readsNamesPolicyAndAuthorityFromTheCertificate() {
        // The arguments are "id", the label "sign", provider id "reader0", the certificate, and a
        // flag. The tests use the label and provider id.
        CertificateModel model = new CertificateModel("id", "sign", "reader0", signer, true);

        assertEquals("CN=Ion Popescu,SERIALNUMBER=2001234567890,O=Test Org,C=MD", model.getSubjectDN());
        assertEquals("C=MD,CN=MoldSign QCA 3A", model.getIssuerDN());
        // The signer carries two policy OIDs, and getPolicy reports only the first one in
        // extension order.
        assertEquals(SIGN_POLICY, model.getPolicy(), "the first policy counts");
        assertFalse(model.isAuthority());
        assertEquals("Ion Popescu (Test Org) (" + SIGN_POLICY + ")", model.toString());

        CertificateModel authority = new CertificateModel(ca);
        assertTrue(authority.isAuthority());
        assertNull(authority.getPolicy(), "no policy extension");
        // With no O attribute and no policy, toString puts "null" where the organization or policy
        // would go. It gives "<CN> (null)", not two parenthesized parts.
        assertEquals("MoldSign QCA 3A (null)", authority.toString());
    }

    @Test
    void detailsShowVersionSerialAndValidity() {
        List<CertificateDetailsModel> details = new CertificateModel(signer).getCertificateDetails();

        assertEquals("V3", details.get(0).getValue());
        // The serial was built as BigInteger 0x1234, and the details show "1234", so the serial is
        // shown as hexadecimal digits.
        assertEquals("1234", details.get(1).getValue());
        // The expected value is formatted in the JVM's default time zone, just as the model's own
        // formatting is expected to be.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(NOT_BEFORE), details.get(2).getValue());
    }

    @Test
    void travelsAsBase64InXml() throws Exception {
        CertificateModel model = new CertificateModel("id", "sign", "reader0", signer, true);
        JAXBContext context = JAXBContext.newInstance(CertificateModel.class);
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(model, xml);

        // The copy has only what was marshalled. Its certificate and derived fields are rebuilt
        // from the base64 text, so the subject and policy assertions check that rebuilding.
        CertificateModel copy = (CertificateModel) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));

        assertEquals(signer, copy.getCertificate());
        assertEquals(model, copy);
        assertEquals(model.getSubjectDN(), copy.getSubjectDN());
        assertEquals(SIGN_POLICY, copy.getPolicy());
        assertEquals("sign", copy.getLabel());
    }

    @Test
    void badBase64KeepsTheEarlierCertificate() {
        CertificateModel model = new CertificateModel(signer);

        // The setter is given a value that does not yield a certificate. The test expects the same
        // certificate instance and its policy to survive.
        model.setCertificateBase64("bm90IGEgY2VydGlmaWNhdGU=");

        assertSame(signer, model.getCertificate());
        assertEquals(SIGN_POLICY, model.getPolicy());
    }

    @Test
    void equalityIsProviderAndCertificateOnly() {
        CertificateModel model = new CertificateModel("id", "sign", "reader0", signer, true);
        // The id, label and flag differ here, yet equals and hashCode still match, because only
        // the provider and certificate take part.
        CertificateModel relabelled = new CertificateModel("other", "label", "reader0", signer, false);
        // Casting to the JDK type picks the other constructor, which sets no provider id. Setting
        // "reader0" afterwards makes it equal to model.
        CertificateModel fromJdkType = new CertificateModel((java.security.cert.X509Certificate) signer);
        fromJdkType.setProviderId("reader0");

        assertEquals(model, relabelled);
        assertEquals(model.hashCode(), relabelled.hashCode());
        assertEquals(model, fromJdkType);
        // Changing only the provider id, or only the certificate, is enough to break equality.
        assertNotEquals(model, new CertificateModel("id", "sign", "reader1", signer, true));
        assertNotEquals(model, new CertificateModel("id", "sign", "reader0", ca, true));
    }
}
