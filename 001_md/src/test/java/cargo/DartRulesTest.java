/*
 * Checks the rules that DartCertificate and DartPki apply to renewal, without using a token.
 * Certificates come from a TestPki built in a temporary folder. dart wraps a certificate in a
 * PKCS#11 certificate object and decodes it. issue makes new certificates under the CA's name,
 * with a chosen validity and a chosen signing key, so each rule can be hit on its own.
 */
package cargo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.TestPki;

class DartRulesTest {

    /**
     * HOUR is one hour in milliseconds, and it is long. That keeps 365 * 24 * HOUR, which is
     * 31,536,000,000, from overflowing int.
     */
    private static final long HOUR = 3600 * 1000L;

    @TempDir
    static Path dir;
    static TestPki pki;

    @BeforeAll
    static void makePki() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        pki = TestPki.create(dir);
    }

    /**
     * Builds a certificate object with id 1 and the DER value, and asserts that decode accepts it.
     * The DartCertificate is created with a null constructor argument.
     */
    private static DartCertificate dart(X509Certificate cert) throws Exception {
        X509PublicKeyCertificate pkcsCert = new X509PublicKeyCertificate();
        pkcsCert.getId().setByteArrayValue(new byte[] {1});
        pkcsCert.getValue().setByteArrayValue(cert.getEncoded());
        DartCertificate dart = new DartCertificate(null);
        assertTrue(dart.decode(pkcsCert));
        return dart;
    }

    private static X509Certificate cert(String name) {
        return (X509Certificate) pki.entry(name).getCertificate();
    }

    /** A certificate of the given subject, issued under the CA's name but signed by signer. */
    private static X509Certificate issue(X509Certificate subjectOf, long notBefore, long notAfter, PrivateKey signer)
            throws Exception {
        // A fresh 2048-bit RSA key becomes the subject key. The serial number reuses the notBefore
        // value.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                X500Name.getInstance(pki.ca().getSubjectX500Principal().getEncoded()), BigInteger.valueOf(notBefore),
                new Date(notBefore), new Date(notAfter),
                X500Name.getInstance(subjectOf.getSubjectX500Principal().getEncoded()), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    private static String b64(X509Certificate cert) throws Exception {
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    @Test
    void renewalCandidateRules() throws Exception {
        DartCertificate expiring = dart(cert("expiring"));
        // expiring is under the specific issuer and near its end. sign is not near its end, and
        // untrusted does not have the specific issuer.
        assertTrue(expiring.hasSpecificIssuer());
        assertTrue(expiring.isNearingExpiration());
        assertFalse(dart(cert("sign")).isNearingExpiration());
        assertFalse(dart(cert("untrusted")).hasSpecificIssuer());

        long now = System.currentTimeMillis();
        X509Certificate renewed = issue(cert("expiring"), now - HOUR, now + 365 * 24 * HOUR, pki.caKey());
        // isAlReady accepts a certificate for the same subject that the CA key issued later. It
        // refuses the expiring certificate itself and the sign certificate.
        assertTrue(expiring.isAlReady(renewed));
        assertFalse(expiring.isAlReady(cert("expiring")));
        assertFalse(expiring.isAlReady(cert("sign")));
    }

    @Test
    void checkNewRules() throws Exception {
        long now = System.currentTimeMillis();
        long year = 365 * 24 * HOUR;
        X509Certificate good = issue(cert("expiring"), now - HOUR, now + year, pki.caKey());
        // A certificate is accepted with the CA as its issuer. It is refused with the root as its
        // issuer, because its issuer name is the CA's.
        assertTrue(DartPki.checkNew(b64(good), b64(pki.ca())));
        assertFalse(DartPki.checkNew(b64(good), b64(pki.root())), "issuer mismatch");
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // This one has the same names and dates as good but is signed with an unrelated key, so
        // only the signature check can refuse it.
        X509Certificate forged = issue(cert("expiring"), now - HOUR, now + year, other.getPrivate());
        assertFalse(DartPki.checkNew(b64(forged), b64(pki.ca())), "bad signature");
        // A start half an hour ahead is still accepted, while a start two hours ahead is refused.
        // checkNew therefore tolerates a future start somewhere between 30 and 120 minutes.
        assertTrue(DartPki.checkNew(b64(issue(cert("expiring"), now + HOUR / 2, now + year, pki.caKey())), b64(pki.ca())));
        assertFalse(DartPki.checkNew(b64(issue(cert("expiring"), now + 2 * HOUR, now + year, pki.caKey())), b64(pki.ca())));
    }
}
