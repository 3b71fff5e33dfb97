// Stand-in for the certification authority behind the cards: a test PKI made with BouncyCastle
// (root CA, issuing CA "C=MD, CN=MoldSign QCA 3A", end-entity keys and certificates, CRL).
// Generated at run/test time into a folder, reloaded from there when already made.
package stubs.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TestPki {

    private static final Logger logger = LoggerFactory.getLogger(TestPki.class);

    public static final String PASSWORD = "1234";
    public static final String CRL_URL = "http://127.0.0.1:18601/ca.crl";
    public static final String OCSP_URL = "http://127.0.0.1:18601/ocsp";
    /** Policy OIDs, as listed in 001_md's oids.xml: signing, encryption, service (TSA, code signing). */
    public static final String OID_SIGN = "2.999.1.1";
    public static final String OID_ENCRYPT = "2.999.1.2";
    public static final String OID_SERVICE = "2.999.1.3";
    /** Password of the project's trusted store (JKSTrustedCertificateProvider). */
    public static final String TRUST_PASSWORD = "KEYSTORE_PASSWORD";

    private static final long DAY = 24L * 3600 * 1000;
    private static final String[] NAMES = {"sign", "encrypt", "revoked", "expiring", "tsa", "codesign", "untrusted"};
    private static final SecureRandom random = new SecureRandom();

    private final Path dir;
    private final Map<String, KeyStore.PrivateKeyEntry> entries = new LinkedHashMap<>();
    private X509Certificate root;
    private X509Certificate ca;
    private PrivateKey caKey;
    private X509CRL crl;

    private TestPki(Path dir) {
        this.dir = dir;
    }

    /** Makes the PKI in dir, or loads it when dir already holds one. */
    public static TestPki create(Path dir) throws IOException, GeneralSecurityException {
        TestPki pki = new TestPki(dir);
        if (Files.exists(dir.resolve("ca.crl"))) {
            pki.load();
        } else {
            Files.createDirectories(dir);
            pki.make();
        }
        return pki;
    }

    public X509Certificate root() {
        return root;
    }

    public X509Certificate ca() {
        return ca;
    }

    public PrivateKey caKey() {
        return caKey;
    }

    public X509CRL crl() {
        return crl;
    }

    public Path dir() {
        return dir;
    }

    public KeyStore.PrivateKeyEntry entry(String name) {
        return entries.get(name);
    }

    /**
     * Writes the root and issuing CA into a JKS named trusted.jks in folder, as the project's
     * classpath resource /trusted.jks: a folder put on the classpath before 001_md's classes.
     */
    public Path writeTrustStore(Path folder) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry("root", root);
        ks.setCertificateEntry("ca", ca);
        Files.createDirectories(folder);
        Path file = folder.resolve("trusted.jks");
        try (OutputStream out = Files.newOutputStream(file)) {
            ks.store(out, TRUST_PASSWORD.toCharArray());
        }
        return file;
    }

    private void make() throws IOException, GeneralSecurityException {
        long now = System.currentTimeMillis();
        KeyPair rootKeys = keyPair();
        X500Name rootName = new X500Name("C=MD, O=MoldSign Test, CN=MoldSign Test Root CA");
        root = build(new JcaX509v3CertificateBuilder(rootName, serial(), new Date(now - DAY),
                new Date(now + 3650 * DAY), rootName, rootKeys.getPublic()), rootKeys.getPrivate(),
                caExtensions(rootKeys.getPublic(), null));

        KeyPair caKeys = keyPair();
        caKey = caKeys.getPrivate();
        ca = build(new JcaX509v3CertificateBuilder(root, serial(), new Date(now - DAY), new Date(now + 1825 * DAY),
                new X500Name("C=MD, CN=MoldSign QCA 3A"), caKeys.getPublic()), rootKeys.getPrivate(),
                caExtensions(caKeys.getPublic(), root));
        writePem(dir.resolve("root.crt"), root);
        writePem(dir.resolve("ca.crt"), ca);
        store(dir.resolve("ca.p12"), "ca", caKey, ca, root);

        int i = 0;
        for (String name : NAMES) {
            i++;
            KeyPair keys = keyPair();
            X500Name subject = new X500Name("C=MD, O=MoldSign Test, SERIALNUMBER=200000000000" + i + ", CN=Test " + name);
            Date notBefore = new Date(now - DAY);
            Date notAfter = new Date(now + 730 * DAY);
            if ("expiring".equals(name)) {
                notBefore = new Date(now - 710 * DAY);
                notAfter = new Date(now + 20 * DAY);
            }
            boolean selfSigned = "untrusted".equals(name);
            JcaX509v3CertificateBuilder builder = selfSigned
                    ? new JcaX509v3CertificateBuilder(subject, serial(), notBefore, notAfter, subject, keys.getPublic())
                    : new JcaX509v3CertificateBuilder(ca, serial(), notBefore, notAfter, subject, keys.getPublic());
            endEntityExtensions(builder, name, keys.getPublic(), selfSigned ? null : ca);
            X509Certificate cert = build(builder, selfSigned ? keys.getPrivate() : caKey, null);
            if (selfSigned) {
                store(dir.resolve(name + ".p12"), name, keys.getPrivate(), cert);
            } else {
                store(dir.resolve(name + ".p12"), name, keys.getPrivate(), cert, ca, root);
            }
        }
        load();

        X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
                new Date(now - 3600 * 1000));
        crlBuilder.setNextUpdate(new Date(now + 30 * DAY));
        crlBuilder.addCRLEntry(((X509Certificate) entry("revoked").getCertificate()).getSerialNumber(),
                new Date(now - DAY), CRLReason.keyCompromise);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        crlBuilder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(ca));
        crlBuilder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.ONE));
        X509CRLHolder holder = crlBuilder.build(signer(caKey));
        Files.write(dir.resolve("ca.crl"), holder.getEncoded());
        crl = new JcaX509CRLConverter().getCRL(holder);
        logger.info("Test PKI made in {}", dir.toAbsolutePath());
    }

    private void load() throws IOException, GeneralSecurityException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try (InputStream in = Files.newInputStream(dir.resolve("root.crt"))) {
            root = (X509Certificate) cf.generateCertificate(in);
        }
        KeyStore.PrivateKeyEntry caEntry = readEntry("ca");
        ca = (X509Certificate) caEntry.getCertificate();
        caKey = caEntry.getPrivateKey();
        for (String name : NAMES) {
            entries.put(name, readEntry(name));
        }
        if (Files.exists(dir.resolve("ca.crl"))) {
            try (InputStream in = Files.newInputStream(dir.resolve("ca.crl"))) {
                crl = (X509CRL) cf.generateCRL(in);
            }
        }
    }

    private KeyStore.PrivateKeyEntry readEntry(String name) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve(name + ".p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return (KeyStore.PrivateKeyEntry) ks.getEntry(name, new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
    }

    private static KeyPair keyPair() throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    private static BigInteger serial() {
        return new BigInteger(63, random).add(BigInteger.ONE);
    }

    private static Extension[] caExtensions(PublicKey key, X509Certificate issuer) throws GeneralSecurityException, IOException {
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        return new Extension[] {
            new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()),
            new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign).getEncoded()),
            new Extension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key).getEncoded()),
            new Extension(Extension.authorityKeyIdentifier, false, (issuer == null
                    ? utils.createAuthorityKeyIdentifier(key) : utils.createAuthorityKeyIdentifier(issuer)).getEncoded())
        };
    }

    private static void endEntityExtensions(X509v3CertificateBuilder builder, String name, PublicKey key,
            X509Certificate issuer) throws IOException, GeneralSecurityException {
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        int usage;
        String policy;
        KeyPurposeId purpose = null;
        switch (name) {
            case "encrypt":
                usage = KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;
                policy = OID_ENCRYPT;
                break;
            case "tsa":
                usage = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
                policy = OID_SERVICE;
                purpose = KeyPurposeId.id_kp_timeStamping;
                break;
            case "codesign":
                usage = KeyUsage.digitalSignature;
                policy = OID_SERVICE;
                purpose = KeyPurposeId.id_kp_codeSigning;
                break;
            default:
                usage = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
                policy = OID_SIGN;
        }
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        if (purpose != null) {
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
        }
        builder.addExtension(Extension.certificatePolicies, false,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
        if (issuer != null) {
            builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer));
            GeneralName crlName = new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(CRL_URL));
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(crlName)), null, null)}));
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    new AccessDescription(AccessDescription.id_ad_ocsp,
                            new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(OCSP_URL)))));
        }
    }

    private static X509Certificate build(X509v3CertificateBuilder builder, PrivateKey signKey, Extension[] extensions)
            throws IOException, GeneralSecurityException {
        if (extensions != null) {
            for (Extension ext : extensions) {
                builder.addExtension(ext);
            }
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(signKey)));
    }

    static ContentSigner signer(PrivateKey key) throws GeneralSecurityException {
        try {
            return new JcaContentSignerBuilder("SHA256withRSA").build(key);
        } catch (OperatorCreationException ex) {
            throw new GeneralSecurityException(ex);
        }
    }

    private static void writePem(Path file, X509Certificate cert) throws IOException {
        StringWriter sw = new StringWriter();
        try (JcaPEMWriter pem = new JcaPEMWriter(sw)) {
            pem.writeObject(cert);
        }
        Files.write(file, sw.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static void store(Path file, String alias, PrivateKey key, X509Certificate... chain)
            throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry(alias, key, PASSWORD.toCharArray(), chain);
        try (OutputStream out = Files.newOutputStream(file)) {
            ks.store(out, PASSWORD.toCharArray());
        }
    }

    /**
     * Writes the PKI files into the folder given as the first argument, and its trusted.jks into
     * the folder's "trust" subfolder (to be put on the classpath before 001_md's classes).
     */
    public static void main(String[] args) throws Exception {
        TestPki pki = create(Paths.get(args[0]));
        pki.writeTrustStore(pki.dir.resolve("trust"));
        System.out.println("Test PKI in " + pki.dir.toAbsolutePath() + ", issuing CA " + pki.ca.getSubjectX500Principal());
    }
}
