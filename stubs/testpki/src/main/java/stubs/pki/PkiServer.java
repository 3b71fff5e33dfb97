// Stand-in for the issuing CA's CRL distribution point and OCSP responder: serves the test PKI's
// CRL at http://127.0.0.1:18601/ca.crl and answers OCSP requests (RFC 6960, BouncyCastle) at
// http://127.0.0.1:18601/ocsp, signed by the issuing CA, with each certificate's status per the CRL.
package stubs.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.security.cert.X509CRLEntry;
import java.util.Date;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PkiServer {

    private static final Logger logger = LoggerFactory.getLogger(PkiServer.class);

    public static final int PORT = 18601;

    private final HttpServer server;
    private final TestPki pki;

    private PkiServer(HttpServer server, TestPki pki) {
        this.server = server;
        this.pki = pki;
    }

    public static PkiServer start(TestPki pki) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        PkiServer handle = new PkiServer(server, pki);
        server.createContext("/ca.crl", ex -> handle.reply(ex, "application/pkix-crl", crlBytes(pki)));
        server.createContext("/ocsp", handle::ocsp);
        server.start();
        logger.info("CRL and OCSP stand-in on http://127.0.0.1:{}/", PORT);
        return handle;
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] crlBytes(TestPki pki) throws IOException {
        try {
            return pki.crl().getEncoded();
        } catch (java.security.cert.CRLException ex) {
            throw new IOException(ex);
        }
    }

    private void ocsp(HttpExchange ex) throws IOException {
        byte[] answer;
        try (InputStream in = ex.getRequestBody()) {
            answer = answer(new OCSPReq(in.readAllBytes()));
        } catch (Exception e) {
            logger.error("OCSP request failed", e);
            answer = null;
        }
        if (answer == null) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        reply(ex, "application/ocsp-response", answer);
    }

    /** One single response per requested certificate: revoked when on the CRL, good when issued by the CA, else unknown. */
    private byte[] answer(OCSPReq request) throws Exception {
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        X509CertificateHolder caHolder = new JcaX509CertificateHolder(pki.ca());
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(caHolder.getSubject()));
        for (Req req : request.getRequestList()) {
            CertificateID id = req.getCertID();
            CertificateStatus status = new UnknownStatus();
            if (id.matchesIssuer(caHolder, digests)) {
                X509CRLEntry entry = pki.crl().getRevokedCertificate(id.getSerialNumber());
                status = entry == null ? CertificateStatus.GOOD
                        : new RevokedStatus(entry.getRevocationDate(), CRLReason.keyCompromise);
            }
            logger.info("OCSP serial {} -> {}", hex(id.getSerialNumber()), status == CertificateStatus.GOOD ? "good"
                    : status.getClass().getSimpleName());
            builder.addResponse(id, status);
        }
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            builder.setResponseExtensions(new Extensions(nonce));
        }
        BasicOCSPResp basic = builder.build(TestPki.signer(pki.caKey()), new X509CertificateHolder[] {caHolder}, new Date());
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
    }

    private static String hex(BigInteger serial) {
        return serial.toString(16);
    }

    private void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in for the PKI in the folder given as the first argument (made when missing). */
    public static void main(String[] args) throws Exception {
        start(TestPki.create(Paths.get(args[0])));
    }
}
