// Stand-in for the smart card handed out with the certificates: a SoftHSM2 token (label MoldSign,
// PIN 1111, PUK = SO PIN 12345678) holding the test PKI's keys and certificates, written at
// run/test time into a folder. SoftHSM reads SOFTHSM2_CONF from the process environment, so the
// process writing the token (and every process using it) must have it point at <dir>/softhsm2.conf.
package stubs.pki;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.bouncycastle.asn1.ASN1Integer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TokenWriter {

    private static final Logger logger = LoggerFactory.getLogger(TokenWriter.class);

    public static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String LABEL = "MoldSign";
    public static final String PIN = "1111";
    public static final String PUK = "12345678";
    /** Key pairs of the PKI put on the card; the issuing CA's certificate goes on without a key. */
    private static final String[] KEYS = {"sign", "encrypt", "expiring"};
    private static final Set<Path> written = new HashSet<>();

    private TokenWriter() {
    }

    /**
     * Writes a fresh token into dir (with the PKI, made or reloaded there) and returns the
     * softhsm2.conf. SoftHSM reads its tokens when the library is initialised, so this must run
     * before the library is loaded in this process; later calls for the same folder return at once.
     */
    public static synchronized Path write(Path dir) throws Exception {
        dir = dir.toAbsolutePath().normalize();
        Path conf = dir.resolve("softhsm2.conf");
        if (written.contains(dir)) {
            return conf;
        }
        String env = System.getenv("SOFTHSM2_CONF");
        if (env == null || !Paths.get(env).toAbsolutePath().normalize().equals(conf)) {
            throw new IllegalStateException("set SOFTHSM2_CONF=" + conf + " in the environment first");
        }
        TestPki pki = TestPki.create(dir);
        Path tokens = dir.resolve("tokens");
        if (Files.exists(tokens)) {
            try (Stream<Path> old = Files.walk(tokens)) {
                for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
        Files.createDirectories(tokens);
        Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n"
                + "log.level = ERROR\nslots.removable = false\nslots.mechanisms = ALL\n");
        run("softhsm2-util", "--init-token", "--free", "--label", LABEL, "--so-pin", PUK, "--pin", PIN);

        Module module = Module.getInstance(LIBRARY);
        module.initialize(new DefaultInitializeArgs());
        Token token = null;
        for (Slot slot : module.getSlotList(true)) {
            if (LABEL.equals(slot.getToken().getTokenInfo().getLabel().trim())) {
                token = slot.getToken();
            }
        }
        if (token == null) {
            throw new IllegalStateException("token " + LABEL + " not seen: was " + LIBRARY + " loaded before?");
        }
        Session session = token.openSession(true, true, null, null);
        try {
            session.login(true, PIN.toCharArray());
            for (String name : KEYS) {
                KeyStore.PrivateKeyEntry entry = pki.entry(name);
                X509Certificate cert = (X509Certificate) entry.getCertificate();
                byte[] id = id(cert);
                writeKeys(session, name, id, (RSAPrivateCrtKey) entry.getPrivateKey());
                writeCertificate(session, name, id, cert);
            }
            writeCertificate(session, "ca", id(pki.ca()), pki.ca());
            session.logout();
        } finally {
            // the module stays initialised: it is shared with every later user in this process
            session.closeSession();
        }
        written.add(dir);
        logger.info("token {} written in {}", LABEL, tokens);
        return conf;
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + out);
        }
    }

    /** CKA_ID shared by a key pair and its certificate: SHA-1 of the public key. */
    private static byte[] id(X509Certificate cert) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(cert.getPublicKey().getEncoded());
    }

    /**
     * The private key is not a private object: like the cards in use, the token lists it before
     * login, so certificates with a key can be shown; the agent asks for the PIN before using it.
     */
    private static void writeKeys(Session session, String label, byte[] id, RSAPrivateCrtKey key) throws Exception {
        RSAPrivateKey priv = new RSAPrivateKey();
        priv.getToken().setBooleanValue(true);
        priv.getPrivate().setBooleanValue(false);
        priv.getSensitive().setBooleanValue(true);
        priv.getSign().setBooleanValue(true);
        priv.getDecrypt().setBooleanValue(true);
        priv.getUnwrap().setBooleanValue(true);
        priv.getId().setByteArrayValue(id);
        priv.getLabel().setCharArrayValue(label.toCharArray());
        priv.getModulus().setByteArrayValue(unsigned(key.getModulus()));
        priv.getPublicExponent().setByteArrayValue(unsigned(key.getPublicExponent()));
        priv.getPrivateExponent().setByteArrayValue(unsigned(key.getPrivateExponent()));
        priv.getPrime1().setByteArrayValue(unsigned(key.getPrimeP()));
        priv.getPrime2().setByteArrayValue(unsigned(key.getPrimeQ()));
        priv.getExponent1().setByteArrayValue(unsigned(key.getPrimeExponentP()));
        priv.getExponent2().setByteArrayValue(unsigned(key.getPrimeExponentQ()));
        priv.getCoefficient().setByteArrayValue(unsigned(key.getCrtCoefficient()));
        session.createObject(priv);

        RSAPublicKey pub = new RSAPublicKey();
        pub.getToken().setBooleanValue(true);
        pub.getVerify().setBooleanValue(true);
        pub.getEncrypt().setBooleanValue(true);
        pub.getId().setByteArrayValue(id);
        pub.getLabel().setCharArrayValue(label.toCharArray());
        pub.getModulus().setByteArrayValue(unsigned(key.getModulus()));
        pub.getPublicExponent().setByteArrayValue(unsigned(key.getPublicExponent()));
        session.createObject(pub);
    }

    /** The certificate's CKA_LABEL is its key store alias. */
    private static void writeCertificate(Session session, String label, byte[] id, X509Certificate cert) throws Exception {
        X509PublicKeyCertificate obj = new X509PublicKeyCertificate();
        obj.getToken().setBooleanValue(true);
        obj.getPrivate().setBooleanValue(false);
        obj.getId().setByteArrayValue(id);
        obj.getLabel().setCharArrayValue(label.toCharArray());
        obj.getSubject().setByteArrayValue(cert.getSubjectX500Principal().getEncoded());
        obj.getIssuer().setByteArrayValue(cert.getIssuerX500Principal().getEncoded());
        obj.getSerialNumber().setByteArrayValue(new ASN1Integer(cert.getSerialNumber()).getEncoded());
        obj.getValue().setByteArrayValue(cert.getEncoded());
        session.createObject(obj);
    }

    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /** Writes the token into the folder given as the first argument (SOFTHSM2_CONF set to its softhsm2.conf). */
    public static void main(String[] args) throws Exception {
        Path conf = write(Paths.get(args[0]));
        System.out.println("Token " + LABEL + " (PIN " + PIN + ", PUK " + PUK + ") in " + conf.getParent().resolve("tokens")
                + "; library " + LIBRARY + ", SOFTHSM2_CONF=" + conf);
    }
}
