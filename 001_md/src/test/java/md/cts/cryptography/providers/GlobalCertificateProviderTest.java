/*
 * Exercises GlobalCertificateProvider.validateCertificate on certificates of a TestPki whose root
 * is written as a trust store into the test classes folder. Each case either passes or is refused
 * with an OperationFailedException whose message is a translation key. Revocation status comes
 * from PkiServer's OCSP, from a CRL served alone on the same port, or from nothing at all.
 */
package md.cts.cryptography.providers;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.x509.X509Certificate;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import com.sun.net.httpserver.HttpServer;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.PkiServer;
import stubs.pki.TestPki;

/**
 * The rules of validateCertificate against the test PKI, its root reaching the trusted store
 * through a /trusted.jks in test-classes.
 */
class GlobalCertificateProviderTest {

    @TempDir
    static Path dir;
    static TestPki pki;

    @BeforeAll
    static void trustThePki() throws Exception {
        pki = TestPki.create(dir);
        // getResource("/") resolves to the test classes folder, so the store is written at the
        // root of the classpath.
        pki.writeTrustStore(Paths.get(GlobalCertificateProviderTest.class.getResource("/").toURI()));
        GlobalCertificateProvider.get().registerProvider(new JKSTrustedCertificateProvider(), true);
    }

    private static CertificateModel model(String name) throws Exception {
        CertificateModel model = new CertificateModel();
        model.setCertificate(new X509Certificate(pki.entry(name).getCertificate().getEncoded()));
        return model;
    }

    /**
     * Runs the validation for signing and returns the refusal message. The test fails if nothing
     * is thrown.
     */
    private static String refusal(String name) {
        return assertThrows(OperationFailedException.class,
                () -> GlobalCertificateProvider.get().validateCertificate(model(name), CertificateModel.VALID_FOR_SIGNING)).getMessage();
    }

    @Test
    void checksPolicyChainAndStatusPerOcsp() throws Exception {
        PkiServer server = PkiServer.start(pki);
        try {
            assertDoesNotThrow(() -> GlobalCertificateProvider.get().validateCertificate(model("sign"), CertificateModel.VALID_FOR_SIGNING));
            // encrypt is refused for its purpose, untrusted for its chain and revoked for its OCSP
            // status.
            assertEquals("exception.certificate.not_valid_for_operation", refusal("encrypt"));
            assertEquals("exception.certificate.not_trusted", refusal("untrusted"));
            assertEquals("exception.certificate.revoked", refusal("revoked"));
        } finally {
            server.stop();
        }
    }

    /**
     * The refusal of name while only the given CRL is served: the OCSP request gets 404.
     */
    private static String refusalByCrl(String name, byte[] crl) throws Exception {
        // This binds the port that PkiServer uses, so it cannot run while a PkiServer is up.
        HttpServer crlOnly = HttpServer.create(new InetSocketAddress("127.0.0.1", PkiServer.PORT), 0);
        crlOnly.createContext("/ca.crl", ex -> {
            // The content length is the exact CRL size, and closing the exchange ends the
            // response.
            ex.sendResponseHeaders(200, crl.length);
            ex.getResponseBody().write(crl);
            ex.close();
        });
        crlOnly.start();
        try {
            return refusal(name);
        } finally {
            crlOnly.stop(0);
        }
    }

    @Test
    void fallsBackToTheCrlAndRefusesWithoutAnyStatus() throws Exception {
        assertEquals("exception.certificate.revoked", refusalByCrl("revoked", Files.readAllBytes(pki.dir().resolve("ca.crl"))));
        // With nothing on the port, neither OCSP nor the CRL answers, so even a good certificate
        // is refused as status_unavailable.
        assertEquals("exception.certificate.status_unavailable", refusal("sign"));
    }

    @Test
    void staleCrlGivesNoStatus() throws Exception {
        // the CA's CRL from before the revocation, its next update past
        long day = 24L * 3600 * 1000;
        X509v2CRLBuilder stale = new X509v2CRLBuilder(X500Name.getInstance(pki.ca().getSubjectX500Principal().getEncoded()),
                new Date(System.currentTimeMillis() - 60 * day));
        stale.setNextUpdate(new Date(System.currentTimeMillis() - 30 * day));
        byte[] crl = stale.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.caKey())).getEncoded();
        // A CRL that is out of date is not read as "not revoked": the revoked certificate gets
        // status_unavailable instead of passing.
        assertEquals("exception.certificate.status_unavailable", refusalByCrl("revoked", crl));
    }
}
