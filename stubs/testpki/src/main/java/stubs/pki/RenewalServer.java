// Stand-in for the certificate renewal server (ConstStore.renewalUrl) on 127.0.0.1:18603, speaking
// the JSON that cargo.DartApi posts: CheckDeclarationSubjectPerson confirms the organizations it
// knows, CheckRenewalPossibility confirms a certificate issued by the test PKI's issuing CA, and
// IssueNewCertificate checks both proof-of-possession signatures and issues a real one-year
// certificate for the posted public key from that CA.
package stubs.pki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RenewalServer {

    private static final Logger logger = LoggerFactory.getLogger(RenewalServer.class);

    public static final int PORT = 18603;
    private static final long YEAR = 365L * 24 * 3600 * 1000;

    private final HttpServer server;
    private final TestPki pki;
    private final Set<String> organizations;
    private final JsonAdapter<Map> json = new Moshi.Builder().build().adapter(Map.class);

    private RenewalServer(TestPki pki, Set<String> organizations) throws IOException {
        this.pki = pki;
        this.organizations = organizations;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/renewal/", this::handle);
        server.start();
    }

    /** @param organizations the organizations whose declaration the server confirms */
    public static RenewalServer start(TestPki pki, Set<String> organizations) throws IOException {
        return new RenewalServer(pki, organizations);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String api = exchange.getRequestURI().getPath().substring("/renewal/".length());
        Map<String, Object> answer = null;
        try {
            Map<?, ?> req = json.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (api) {
            case "CheckDeclarationSubjectPerson":
                answer = checkDeclaration(req);
                break;
            case "CheckRenewalPossibility":
                answer = checkRenewal(req);
                break;
            case "IssueNewCertificate":
                answer = issue(req);
                break;
            default:
            }
        } catch (Exception ex) {
            logger.error("{} refused", api, ex);
        }
        logger.info("{} -> {}", api, answer == null ? "refused" : "answered");
        byte[] body = answer == null ? new byte[0] : json.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 403 : 200, answer == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> checkDeclaration(Map<?, ?> req) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : (List<?>) req.get("checklist")) {
            Map<?, ?> subject = (Map<?, ?>) o;
            Map<String, Object> org = new HashMap<>();
            org.put("id", ((Number) subject.get("id")).longValue());
            org.put("confirm", organizations.contains(subject.get("organization")));
            list.add(org);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("checklist", list);
        return answer;
    }

    private Map<String, Object> checkRenewal(Map<?, ?> req) throws GeneralSecurityException {
        X509Certificate cert = certificate((String) req.get("certificate"));
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", true);
        answer.put("confirm", issuedByCa(cert));
        return answer;
    }

    private Map<String, Object> issue(Map<?, ?> req) throws Exception {
        Base64.Decoder b64 = Base64.getDecoder();
        byte[] nonce = b64.decode((String) req.get("client_nonce"));
        byte[] keyId = b64.decode((String) req.get("key_id"));
        byte[] certDer = b64.decode((String) req.get("certificate"));
        byte[] keyDer = b64.decode((String) req.get("public_key"));
        byte[] signature1 = b64.decode((String) req.get("signature1"));
        byte[] signature2 = b64.decode((String) req.get("signature2"));
        X509Certificate cert = certificate((String) req.get("certificate"));
        PublicKey newKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyDer));
        if (!issuedByCa(cert)) {
            return null;
        }
        byte[] data1 = concat(nonce, keyId, certDer, keyDer);
        // the token signs the SHA-256 of the data with CKM_SHA256_RSA_PKCS
        if (!verify(newKey, signature1, data1) || !verify(cert.getPublicKey(), signature2, concat(data1, signature1))) {
            logger.error("IssueNewCertificate: proof of possession failed");
            return null;
        }
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(pki.ca(),
                new BigInteger(64, new SecureRandom()), new Date(now - 60000), new Date(now + YEAR),
                cert.getSubjectX500Principal(), newKey);
        X509CertificateHolder old = new JcaX509CertificateHolder(cert);
        for (Object oid : old.getExtensionOIDs()) {
            if (!Extension.subjectKeyIdentifier.equals(oid) && !Extension.authorityKeyIdentifier.equals(oid)) {
                builder.copyAndAddExtension((ASN1ObjectIdentifier) oid, old.getExtension((ASN1ObjectIdentifier) oid).isCritical(), old);
            }
        }
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(newKey));
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(pki.ca()));
        X509Certificate issued = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.caKey())));

        Map<String, Object> answer = new HashMap<>();
        answer.put("key_id", req.get("key_id"));
        answer.put("client_nonce", req.get("client_nonce"));
        answer.put("new_certificate", Base64.getEncoder().encodeToString(issued.getEncoded()));
        answer.put("issuer_certificate", Base64.getEncoder().encodeToString(pki.ca().getEncoded()));
        return answer;
    }

    private boolean issuedByCa(X509Certificate cert) {
        try {
            cert.verify(pki.ca().getPublicKey());
            return cert.getIssuerX500Principal().equals(pki.ca().getSubjectX500Principal());
        } catch (GeneralSecurityException ex) {
            return false;
        }
    }

    private static boolean verify(PublicKey key, byte[] signature, byte[] data) throws GeneralSecurityException {
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(key);
        sig.update(MessageDigest.getInstance("SHA-256").digest(data));
        return sig.verify(signature);
    }

    private static X509Certificate certificate(String b64) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    /** RenewalServer &lt;pki dir&gt; [organization ...] (default: the test PKI's organization) */
    public static void main(String[] args) throws Exception {
        Set<String> orgs = args.length > 1 ? new HashSet<>(Arrays.asList(args).subList(1, args.length)) : Set.of("MoldSign Test");
        start(TestPki.create(Paths.get(args[0])), orgs);
        System.out.println("Renewal server on http://127.0.0.1:" + PORT + "/renewal/");
    }
}
