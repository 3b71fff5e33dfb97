// Stand-in for the time-stamp authority (ConstStore.timeStampUrl): RFC 3161 over HTTP on 127.0.0.1,
// answering every path under /timestamp/ with tokens signed by the "tsa" entry of the test PKI.
// A request that cannot be parsed or asks for an unknown hash gets a refusal with failure bits.
package stubs.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public final class TsaServer {

    public static final int PORT = 18602;

    /** TSA policy of the tokens (a test arc). */
    private static final String POLICY = "1.3.6.1.4.1.99999.3161.1";

    private final HttpServer server;

    private TsaServer(HttpServer server) {
        this.server = server;
    }

    public static TsaServer start(TestPki pki) throws Exception {
        KeyStore.PrivateKeyEntry tsa = pki.entry("tsa");
        X509Certificate cert = (X509Certificate) tsa.getCertificate();
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256with" + tsa.getPrivateKey().getAlgorithm(), tsa.getPrivateKey(), cert),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier(POLICY));
        // the TSA certificate alone answers certReq and keeps the token small
        tokenGenerator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        TimeStampResponseGenerator responseGenerator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
        AtomicLong serial = new AtomicLong(System.currentTimeMillis());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/timestamp/", exchange -> {
            byte[] reply;
            try (InputStream in = exchange.getRequestBody()) {
                byte[] query = in.readAllBytes();
                TimeStampRequest request;
                try {
                    request = new TimeStampRequest(query);
                } catch (IOException | RuntimeException ex) {
                    request = null;
                }
                // generate() itself refuses unknown hashes and wrong imprint lengths
                reply = request == null
                        ? responseGenerator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "malformed request").getEncoded()
                        : responseGenerator.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
            } catch (Exception ex) {
                send(exchange, 500, "text/plain", String.valueOf(ex).getBytes());
                return;
            }
            send(exchange, 200, "application/timestamp-reply", reply);
        });
        server.start();
        return new TsaServer(server);
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }

    /** TsaServer &lt;pki dir&gt; */
    public static void main(String[] args) throws Exception {
        start(TestPki.create(Paths.get(args[0])));
        System.out.println("Time-stamp authority on http://127.0.0.1:" + PORT + "/timestamp/ signing with " + args[0] + "/tsa.p12");
    }
}
