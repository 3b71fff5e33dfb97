package md.cts.cryptography.providers;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.x509.X509Certificate;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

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

    private static final int SIGNING = 1;

    @TempDir
    static Path dir;
    static TestPki pki;

    @BeforeAll
    static void trustThePki() throws Exception {
        pki = TestPki.create(dir);
        pki.writeTrustStore(Paths.get(GlobalCertificateProviderTest.class.getResource("/").toURI()));
        GlobalCertificateProvider.get().registerProvider(new JKSTrustedCertificateProvider(), true);
    }

    private static CertificateModel model(String name) throws Exception {
        CertificateModel model = new CertificateModel();
        model.setCertificate(new X509Certificate(pki.entry(name).getCertificate().getEncoded()));
        return model;
    }

    private static String refusal(String name) {
        return assertThrows(OperationFailedException.class,
                () -> GlobalCertificateProvider.get().validateCertificate(model(name), SIGNING)).getMessage();
    }

    @Test
    void checksPolicyChainAndStatusPerOcsp() throws Exception {
        PkiServer server = PkiServer.start(pki);
        try {
            assertDoesNotThrow(() -> GlobalCertificateProvider.get().validateCertificate(model("sign"), SIGNING));
            assertEquals("exception.certificate.not_valid_for_operation", refusal("encrypt"));
            assertEquals("exception.certificate.not_trusted", refusal("untrusted"));
            assertEquals("exception.certificate.revoked", refusal("revoked"));
        } finally {
            server.stop();
        }
    }

    @Test
    void fallsBackToTheCrlAndRefusesWithoutAnyStatus() throws Exception {
        // Only the CRL is served: the OCSP request gets 404
        byte[] crl = Files.readAllBytes(pki.dir().resolve("ca.crl"));
        HttpServer crlOnly = HttpServer.create(new InetSocketAddress("127.0.0.1", PkiServer.PORT), 0);
        crlOnly.createContext("/ca.crl", ex -> {
            ex.sendResponseHeaders(200, crl.length);
            ex.getResponseBody().write(crl);
            ex.close();
        });
        crlOnly.start();
        try {
            assertEquals("exception.certificate.revoked", refusal("revoked"));
        } finally {
            crlOnly.stop(0);
        }
        assertEquals("exception.certificate.status_unavailable", refusal("sign"));
    }
}
