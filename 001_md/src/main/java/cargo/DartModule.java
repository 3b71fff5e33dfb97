/*
 * Drives a PKCS#11 module through the IAIK wrapper: it loads or adopts a module, lists initialized
 * tokens, collects their X.509 certificates, generates RSA key pairs, signs data, stores
 * certificates and prunes unpaired or invalid objects. init() or bridge() must run first, and
 * scanTokens() must run before scanCertificates(); the other operations take a Token directly.
 * Each method that works on token objects opens its own session. generate(), sign(), delete() and
 * putCertificate() log in with the stored PIN when there is one, and in finally they log out and
 * close the session, logging cleanup errors without rethrowing them. Key pairs and certificates
 * are tied together by a shared CKA_ID, and generate(), putCertificate(), sign() and delete() all
 * rely on it.
 */
package cargo;

import cargo.model.TokenInformation;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one module at a time; close() finalizes it only when init() created it.
 */
public final class DartModule implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(DartModule.class);

    /**
     * Shared by all instances, so certificate keys from scanCertificates() are unique across every
     * instance and call in the JVM, starting at 1 and never reused.
     */
    private static final AtomicLong counter = new AtomicLong(1);

    /**
     * PIN used to log in; when it is null, no login is attempted in any session.
     */
    private final char[] password;
    private Module module = null;
    /**
     * True when the module came from bridge(); close() then leaves finalization to the module's
     * owner.
     */
    private boolean isExternal = false;
    /**
     * Null until scanTokens() runs, and scanCertificates() returns null while it is.
     */
    private List<Token> tokenList = null;

    /**
     * Stores the caller's array itself, so changes the caller later makes to it affect later
     * logins.
     */
    DartModule(char[] pin) {
        this.password = pin;
    }

    /**
     * Hands out 1, 2, 3 and so on; the counter is atomic, so concurrent scans never get the same
     * key.
     */
    private static long atomicLongKey() {
        return counter.getAndIncrement();
    }

    /**
     * Loads the named native PKCS#11 library and initializes it; scanTokens() does nothing until
     * this or bridge() has set a module.
     */
    public void init(String library) throws IOException, TokenException {
        module = Module.getInstance(library);
        module.initialize(null);
    }

    @Override
    public void close() throws Exception {
        if (module != null && !isExternal) {
            try {
                module.finalize(null);
            } catch (Throwable ex) {
                logger.error("", ex);
                throw ex;
            }
        }
    }

    /**
     * Adopts a module initialized elsewhere; marking it external keeps close() from finalizing it.
     */
    public void bridge(Module module) {
        this.module = module;
        isExternal = true;
    }

    /**
     * Returns null when the token info cannot be read. Trimming is needed because PKCS#11
     * token-info strings are fixed-width and padded with blanks.
     */
    public TokenInformation getTokenInformation(Token token) {
        TokenInfo info;
        try {
            info = token.getTokenInfo();
        } catch (TokenException ex) {
            logger.error("", ex);
            return null;
        }
        return new TokenInformation(
                info.getLabel().trim(),
                info.getManufacturerID().trim(),
                info.getModel().trim(),
                info.getSerialNumber().trim(),
                token.getSlot().getSlotID(),
                token.getSlot().getModule().toString().trim()
        );
    }

    /**
     * Only slots with an initialized token are listed. Each call rebuilds the list, so tokens that
     * were removed drop out.
     */
    public void scanTokens() throws TokenException {
        // Without a module there is nothing to scan, and tokenList keeps its previous value.
        if (module == null) {
            return;
        }
        tokenList = new ArrayList<>();
        // The argument true limits the list to slots that have a token present.
        Slot[] slots = module.getSlotList(true);
        for (Slot slot : slots) {
            Token token = slot.getToken();
            if (token.getTokenInfo().isTokenInitialized()) {
                tokenList.add(token);
            }
        }
    }

    /**
     * Gathers decodable certificates from every scanned token into one map, each under a fresh
     * counter key, so a rescan gives new keys to the same certificates. Returns null until both a
     * module and a token list exist.
     */
    public Map<Long, DartCertificate> scanCertificates() throws TokenException {
        if (module == null || tokenList == null) {
            return null;
        }
        Map<Long, DartCertificate> certList = new HashMap<>();
        for (Token token : tokenList) {
            searchCertificates(token, certList);
        }
        return certList;
    }

    /**
     * Uses a read-only session without logging in, so it reports only the certificate objects
     * visible in that state. Certificates whose decode() reports failure are skipped.
     */
    private void searchCertificates(Token token, Map<Long, DartCertificate> certList) throws TokenException {
        Session session = null;
        try {
            session = token.openSession(true, false, null, null);
            X509PublicKeyCertificate template = new X509PublicKeyCertificate();
            session.findObjectsInit(template);
            try {
                while (true) {
                    // Fetches one object at a time until an empty array marks the end of the
                    // search.
                    iaik.pkcs.pkcs11.objects.PKCS11Object[] arr = session.findObjects(1);
                    if (arr.length == 0) {
                        break;
                    }
                    iaik.pkcs.pkcs11.objects.PKCS11Object pkcsObj = arr[0];
                    if (pkcsObj instanceof X509PublicKeyCertificate) {
                        DartCertificate dart = new DartCertificate(token);
                        boolean ok = dart.decode((X509PublicKeyCertificate) pkcsObj);
                        if (ok) {
                            certList.put(atomicLongKey(), dart);
                        }
                    }
                }
            } finally {
                try {
                    // Ends the search even when decoding throws; PKCS#11 allows only one active
                    // search per session.
                    session.findObjectsFinal();
                } catch (Throwable ex) {
                    logger.error("", ex);
                }
            }
        } finally {
            if (session != null) {
                try {
                    session.closeSession();
                } catch (Throwable ex) {
                    logger.error("", ex);
                }
            }
        }
    }

    /**
     * Creates a persistent 2048-bit RSA pair in a read-write session. Both halves get the same 32
     * random bytes as CKA_ID, which putCertificate(), sign() and delete() later use to find and
     * pair them. Returns null when the public key is not RSA or cannot be decoded; the pair stays
     * on the token in that case.
     */
    public DartKey generate(Token token) throws TokenException {
        Session session = null;
        boolean logedin = false;
        try {
            session = token.openSession(true, true, null, null);
            if (password != null) {
                session.login(true, password);
                logedin = true;
            }

            byte[] id = session.generateRandom(32);
            logger.info("generate() new key_id: {}", Rust.bytesToHex(id));

            char[] label = "Moldova".toCharArray();
            Date date = new Date();

            Mechanism mechanism = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);

            RSAPublicKey publicKeyTemplate = new RSAPublicKey();
            RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();

            // A token attribute of true makes the object persist on the token after the session
            // closes.
            publicKeyTemplate.getToken().setBooleanValue(true);
            publicKeyTemplate.getId().setByteArrayValue(id);
            publicKeyTemplate.getModulusBits().setLongValue(2048L);
            publicKeyTemplate.getLabel().setCharArrayValue(label);
            publicKeyTemplate.getStartDate().setDateValue(date);

            privateKeyTemplate.getToken().setBooleanValue(true);
            privateKeyTemplate.getId().setByteArrayValue(id);
            privateKeyTemplate.getLabel().setCharArrayValue(label);

            KeyPair key = session.generateKeyPair(mechanism, publicKeyTemplate, privateKeyTemplate);
            PublicKey pubKey = key.getPublicKey();
            if (!(pubKey instanceof RSAPublicKey)) {
                return null;
            }

            DartKey gen = new DartKey(id);
            boolean ok = gen.decode((RSAPublicKey) pubKey);
            if (!ok) {
                return null;
            }
            return gen;
        } finally {
            // Logout follows only a successful login; cleanup failures are logged so they do not
            // replace an exception thrown by the body.
            if (logedin) {
                try {
                    session.logout();
                } catch (Throwable ex) {
                    logger.error("", ex);
                }
            }
            if (session != null) {
                try {
                    session.closeSession();
                } catch (Throwable ex) {
                    logger.error("", ex);
                }
            }
        }
    }

    /**
     * Digests data with SHA-256 on the token, then signs that 32-byte hash with
     * CKM_SHA256_RSA_PKCS, which hashes its input again; DartPki.verify() mirrors this by hashing
     * data before using SHA256withRSA. Returns null when no private key carries key_id or when the
     * token returns no signature.
     */
    public DartSignature sign(Token token, byte[] key_id, byte[] data) throws TokenException {
        Session session = null;
        boolean logedin = false;
        try {
            session = token.openSession(true, false, null, null);
            if (password != null) {
                session.login(true, password);
                logedin = true;
            }

            // digest (CKM_SHA256)
            Mechanism mechanism1 = new Mechanism(PKCS11Constants.CKM_SHA256);
            session.digestInit(mechanism1);
            // 32 bytes is the SHA-256 output length.
            byte[] hash = new byte[32];
            session.digest(data, 0, data.length, hash, 0, hash.length);
            logger.info("sign() hash: {}", Base64.getEncoder().encodeToString(hash));

            // sign
            RSAPrivateKey key = searchPrivateKey(session, key_id);
            if (key == null) {
                logger.error("sign() private key not found");
                return null;
            }

            // CKM_SHA256_RSA_PKCS
            Mechanism mechanism2 = new Mechanism(PKCS11Constants.CKM_SHA256_RSA_PKCS);
            session.signInit(mechanism2, key);

            byte[] signature = session.sign(hash);
            if (signature == null) {
                return null;
            }
            return new DartSignature(signature);
        } finally {
            if (logedin) {
                try {
                    session.logout();
                } catch (Throwable ex) {
                    logger.error("", ex);
                }
            }
            if (session != null) {
                try {
                    session.closeSession();
                } catch (Throwable ex) {
                    logger.error("", ex);
                }
            }
        }
    }

    /**
     * Searches by CKA_ID and re-checks the class and id of each match, returning the first RSA
     * private key or null. The caller's session must have no search in progress, and this search
     * is ended in finally.
     */
    private RSAPrivateKey searchPrivateKey(Session session, byte[] key_id) throws TokenException {
        logger.info("searchPrivateKey: {}", Rust.bytesToHex(key_id));
        RSAPrivateKey privateKey = null;
        RSAPrivateKey searchTemplate = new RSAPrivateKey();
        searchTemplate.getId().setByteArrayValue(key_id);
        session.findObjectsInit(searchTemplate);
        try {
            while (true) {
                iaik.pkcs.pkcs11.objects.PKCS11Object[] arr = session.findObjects(1);
                if (arr.length == 0) {
                    break;
                }
                iaik.pkcs.pkcs11.objects.PKCS11Object pkcsObj = arr[0];
                if (pkcsObj instanceof RSAPrivateKey) {
                    RSAPrivateKey key = (RSAPrivateKey) pkcsObj;
                    if (Arrays.equals(key_id, key.getId().getByteArrayValue())) {
                        privateKey = key;
                        break;
                    }
                }
            }
        } finally {
            session.findObjectsFinal();
        }
        return privateKey;
    }

    /**
     * Cleans the token in a read-write session. It keeps only complete sets of certificate, public
     * key and private key that share one CKA_ID and whose certificate passes DartPki.isValid(). It
     * destroys everything else it finds, including objects of any other class.
     */
    public void delete(Token token) throws TokenException {
        Session session = null;
        boolean logedin = false;
        try {
            session = token.openSession(true, true, null, null);
            if (password != null) {
                session.login(true, password);
                logedin = true;
            }

            // things to destroy if they don't have a proper pair
            Map<String,X509PublicKeyCertificate> certificate = new HashMap<>();
            Map<String,RSAPublicKey> publicKey = new HashMap<>();
            Map<String,RSAPrivateKey> privateKey = new HashMap<>();
            Set<iaik.pkcs.pkcs11.objects.PKCS11Object> unknown = new HashSet<>();

            // A null template sets no attribute restriction, so the search returns every object
            // the session can see.
            session.findObjectsInit(null);
            try {
                while (true) {
                    iaik.pkcs.pkcs11.objects.PKCS11Object[] arr = session.findObjects(1);
                    if (arr.length == 0) {
                        break;
                    }
                    System.out.println("--");
                    iaik.pkcs.pkcs11.objects.PKCS11Object pkcsObj = arr[0];
                    System.out.println(iaik.pkcs.pkcs11.objects.PKCS11Object.getObjectClassName(pkcsObj.getObjectClass().getLongValue()));
                    if (pkcsObj instanceof X509PublicKeyCertificate) {
                        X509PublicKeyCertificate cert = (X509PublicKeyCertificate) pkcsObj;
                        certificate.put(Rust.bytesToHex(cert.getId().getByteArrayValue()), cert);
                        System.out.println(Rust.bytesToHex(cert.getId().getByteArrayValue()));
                        System.out.println(new String(cert.getLabel().getCharArrayValue()));
                    } else if (pkcsObj instanceof RSAPublicKey) {
                        RSAPublicKey key = (RSAPublicKey) pkcsObj;
                        publicKey.put(Rust.bytesToHex(key.getId().getByteArrayValue()), key);
                        System.out.println(Rust.bytesToHex(key.getId().getByteArrayValue()));
                    } else if (pkcsObj instanceof RSAPrivateKey) {
                        RSAPrivateKey key = (RSAPrivateKey) pkcsObj;
                        privateKey.put(Rust.bytesToHex(key.getId().getByteArrayValue()), key);
                        System.out.println(Rust.bytesToHex(key.getId().getByteArrayValue()));
                    } else {
                        unknown.add(pkcsObj);
                    }
                }
            } finally {
                session.findObjectsFinal();
            }

            logger.info("delete() found {} {} {} {}",
                    certificate.size(), publicKey.size(), privateKey.size(), unknown.size());

            // need a pair
            Set<String> drop = new HashSet<>();
            // Example: cert A with both keys and a valid certificate survives. Cert B with only a
            // public key is destroyed here, and because B then leaves the map, its public key is
            // destroyed in the next loop.
            for (String k : certificate.keySet()) {
                if (!publicKey.containsKey(k) || !privateKey.containsKey(k)) {
                    logger.info("delete certificate {}", k);
                    session.destroyObject(certificate.get(k));
                    drop.add(k);
                } else {
                    X509PublicKeyCertificate cert = certificate.get(k);
                    byte[] cert_der = cert.getValue().getByteArrayValue();
                    if (!DartPki.isValid(cert_der)) {
                        logger.info("delete expired certificate {}", k);
                        session.destroyObject(certificate.get(k));
                        drop.add(k);
                    }
                }
            }
            // Removing the destroyed ids makes the key loops below treat those keys as having no
            // certificate, so they are destroyed too.
            certificate.keySet().removeAll(drop);

            // drop if no cert
            for (String k : publicKey.keySet()) {
                if (!certificate.containsKey(k)) {
                    logger.info("delete publicKey {}", k);
                    session.destroyObject(publicKey.get(k));
                }
            }
            for (String k : privateKey.keySet()) {
                if (!certificate.containsKey(k)) {
                    logger.info("delete privateKey {}", k);
                    session.destroyObject(privateKey.get(k));
                }
            }
            for (iaik.pkcs.pkcs11.objects.PKCS11Object k : unknown) {
                logger.info("delete unknown");
                session.destroyObject(k);
            }

        } finally {
            if (logedin) {
                try {
                    session.logout();
                } catch (Throwable ex) {
                    logger.error("", ex);
                }
            }
            if (session != null) {
                try {
                    session.closeSession();
                } catch (Throwable ex) {
                    logger.error("", ex);
                }
            }
        }
    }

    /**
     * Stores cert_der as a persistent certificate object whose CKA_ID is key_id, so it pairs with
     * a key pair from generate() and survives delete(). Returns false for null or unparsable
     * input, for a serial that cannot be encoded, or for a null created object; token errors
     * propagate as TokenException.
     */
    public boolean putCertificate(Token token, byte[] cert_der, byte[] key_id) throws TokenException {
        if (cert_der == null) {
            return false;
        }
        X509Certificate x509Certificate;
        try {
            x509Certificate = new X509Certificate(cert_der);
        } catch (CertificateException ex) {
            logger.error("decode certificate", ex);
            return false;
        }

        Name issuerDN = (Name) (x509Certificate.getIssuerDN());
        Name subjectDN = (Name) (x509Certificate.getSubjectDN());
        BigInteger serialNumber = x509Certificate.getSerialNumber();

        // CKA_SERIAL_NUMBER holds the DER encoding of the serial INTEGER, not the raw number, so
        // the BigInteger is wrapped and encoded first.
        INTEGER asn1Integer = new INTEGER(serialNumber);
        byte[] serial;
        Session session;
        boolean logedin;

        try {
            serial = new ASN1(asn1Integer).toByteArray();
            session = null;
            logedin = false;
        } catch (CodingException ex) {
            logger.error("decode certificate", ex);
            return false;
        }

        try {
            session = token.openSession(true, true, null, null);
            if (password != null) {
                session.login(true, password);
                logedin = true;
            }

            char[] label = "Moldova".toCharArray();
            Date date = new Date();

            X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();

            certificateTemplate.getToken().setBooleanValue(true);
            certificateTemplate.getId().setByteArrayValue(key_id);
            certificateTemplate.getLabel().setCharArrayValue(label);
            certificateTemplate.getStartDate().setDateValue(date);
            certificateTemplate.getValue().setByteArrayValue(cert_der);
            certificateTemplate.getSerialNumber().setByteArrayValue(serial);
            // Issuer and subject are stored as DER-encoded names, matching the attributes PKCS#11
            // defines for X.509 certificates.
            certificateTemplate.getIssuer().setByteArrayValue(issuerDN.getEncoded());
            certificateTemplate.getSubject().setByteArrayValue(subjectDN.getEncoded());

            iaik.pkcs.pkcs11.objects.PKCS11Object obj = session.createObject(certificateTemplate);
            if (obj == null) {
                return false;
            }
        } finally {
            if (logedin) {
                try {
                    session.logout();
                } catch (Throwable ex) {
                    logger.error("", ex);
                }
            }
            if (session != null) {
                try {
                    session.closeSession();
                } catch (Throwable ex) {
                    logger.error("", ex);
                }
            }
        }
        return true;
    }

}
