/*
 * Software-side X.509 and RSA helpers built on the Bouncy Castle provider "BC", which must be
 * registered; a missing provider shows up as a logged error and a null or false result.
 * certFromDer() does the parsing for isValid() and checkNew(). keyFromBytes() and verify() let a
 * signature from DartModule.sign() be checked against a public key's modulus and exponent.
 */
package cargo;

import melvebex.DNParser;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DartPki {

    private static final Logger logger = LoggerFactory.getLogger(DartPki.class);

    /**
     * Returns null for null or unparsable DER; errors are logged, not thrown.
     */
    public static X509Certificate certFromDer(byte[] cert_der) {
        if (cert_der == null) {
            return null;
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            ByteArrayInputStream in = new ByteArrayInputStream(cert_der);
            return (X509Certificate) cf.generateCertificate(in);
        } catch (GeneralSecurityException ex) {
            logger.error("", ex);
            return null;
        }
    }

    /**
     * Rejects certificates that fail to parse, whose issuer CN is exactly "MDQSign_T", or that are
     * outside their validity period at this moment; DartModule.delete() destroys certificates this
     * rejects.
     */
    public static boolean isValid(byte[] cert_der) {
        X509Certificate cert = certFromDer(cert_der);
        if (cert == null) {
            return false;
        }
        String name = cert.getIssuerX500Principal().getName(); // RFC 2253
        DNParser dn = new DNParser(name);
        String cn = dn.get("CN");
        if ("MDQSign_T".equals(cn)) {
            return false;
        }
        try {
            cert.checkValidity();  // throws
        } catch (CertificateException ex) {
            logger.error("", ex);
            return false;
        }
        return true;
    }

    public static RSAPublicKey keyFromBytes(byte[] modulus_bytes, byte[] exponent_bytes) {
        if (modulus_bytes == null || exponent_bytes == null) {
            return null;
        }
        // Signum 1 reads the bytes as unsigned big-endian, so a modulus starting with 0x80 stays
        // positive; exponent bytes 01 00 01 give 65537.
        BigInteger modulus = new BigInteger(1, modulus_bytes);
        BigInteger exponent = new BigInteger(1, exponent_bytes);
        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA", "BC");
            return (RSAPublicKey)factory.generatePublic(spec);
        } catch (GeneralSecurityException ex) {
            logger.error("", ex);
            return null;
        }
    }

    /**
     * Hashes data first and verifies the signature over that hash with SHA256withRSA, matching
     * what DartModule.sign() hands to the token. A mismatch returns false, and provider or key
     * errors are logged and also give false.
     */
    public static boolean verify(RSAPublicKey key, byte[] signature_bytes, byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256", "BC");
            digest.update(data);
            byte[] hash = digest.digest();

            Signature sign = Signature.getInstance("SHA256withRSA", "BC");
            sign.initVerify(key);
            sign.update(hash);

            return sign.verify(signature_bytes);
        } catch (GeneralSecurityException ex) {
            logger.error("", ex);
            return false;
        }
    }

    /**
     * Both arguments are Base64 DER; invalid Base64 throws IllegalArgumentException from the
     * decoder rather than returning false.
     */
    public static boolean checkNew(String new_certificate, String issuer_certificate) {
        byte[] new_der = Base64.getDecoder().decode(new_certificate);
        X509Certificate new_cer = certFromDer(new_der);
        if (new_cer == null || issuer_certificate == null) {
            return false;
        }

        // the new certificate must be issued and signed by the issuer certificate
        byte[] issuer_der = Base64.getDecoder().decode(issuer_certificate);
        X509Certificate issuer_cer = certFromDer(issuer_der);
        if (issuer_cer == null) {
            return false;
        }
        if (!new_cer.getIssuerX500Principal().equals(issuer_cer.getSubjectX500Principal())) {
            logger.error("checkNew() issuer name mismatch");
            return false;
        }
        try {
            new_cer.verify(issuer_cer.getPublicKey());
        } catch (GeneralSecurityException ex) {
            logger.error("", ex);
            return false;
        }

        // accept certificates up to one hour before notBefore
        Instant now = Instant.now();
        Instant notBefore = new_cer.getNotBefore().toInstant();
        Instant notAfter = new_cer.getNotAfter().toInstant();
        Duration window = Duration.ofHours(1);
        // With notBefore at 12:00, a check at 11:30 passes and one at 10:59 fails; notAfter itself
        // is already rejected because isBefore is strict.
        if (now.isAfter(notBefore.minus(window)) && now.isBefore(notAfter)) {
            return true;
        } else {
            return false;
        }
    }
}
