/*
 * Base for the signing back ends: subclasses supply the JCA provider, the key store and the
 * private keys, and this class adds digest calculation and XML-signature provider setup on top.
 * The algorithm set through setAlgorithm drives both calculateDigest and configureXsecProvider, so
 * it must be set before either is called to get SHA-1; any other value gives SHA-256. Both public
 * digest methods feed one private stream-reading method.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SecurityOperationProvider {

    public static final String SIGNATURE_SHA1 = "Signature.SHA1withRSA";
    public static final String SIGNATURE_SHA256 = "Signature.SHA256withRSA";
    private static final Logger logger = LoggerFactory.getLogger(SecurityOperationProvider.class);
    private String algorithm;

    public SecurityOperationProvider() {
        // Runs in every subclass constructor and registers the IAIK JCA provider with the global
        // Security list.
        IAIK.addAsProvider();
    }

    public abstract Provider getProvider();

    public abstract KeyStore getKeyStore(char[] password) throws OperationFailedException;

    public XSecProvider configureXsecProvider() {
        Provider certProvider = this.getProvider();
        XSecProvider xsecProvider = null;
        // drop every registered XMLDSig provider before installing the IAIK one
        Provider provider = Security.getProvider("XMLDSig");
        while (provider != null) {
            Security.removeProvider(provider.getName());
            provider = Security.getProvider("XMLDSig");
        }
        xsecProvider = new XSecProvider();
        // The new provider goes to the end of the global list; the delegation below then routes
        // the chosen RSA signature to the provider that holds the keys, found by its name.
        Security.addProvider(xsecProvider);
        String signatureAlgorithm;
        // Exact match, as in getDigestAlgorithm, so the signature and the digest agree.
        if ("SHA-1".equals(this.algorithm)) {
            signatureAlgorithm = SecurityOperationProvider.SIGNATURE_SHA1;
        } else {
            // A null algorithm or any other spelling, such as lowercase sha-1, lands here and
            // selects SHA256withRSA.
            signatureAlgorithm = SecurityOperationProvider.SIGNATURE_SHA256;
        }
        XSecProvider.setDelegationProvider(signatureAlgorithm, certProvider.getName());
        return xsecProvider;
    }

    public abstract PrivateKey getPrivateKey(String alias) throws OperationFailedException;

    public byte[] calculateDigest(String file) throws OperationFailedException {
        FileInputStream fis = null;
        try {
            // The stream is closed in finally, and any error from close is swallowed so it cannot
            // hide the digest result or the not-found error.
            fis = new FileInputStream(file);
            return this.calculateDigest(fis);
        } catch (FileNotFoundException ex) {
            SecurityOperationProvider.logger.error("", ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Throwable ex) {
            }
        }
    }

    public byte[] calculateDigest(byte[] bytes) throws OperationFailedException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        return this.calculateDigest(bis);
    }

    private byte[] calculateDigest(InputStream is) throws OperationFailedException {
        MessageDigest messageDigest = null;
        try {
            messageDigest = java.security.MessageDigest.getInstance(this.getDigestAlgorithm());
            // Input is read in 1024-byte chunks; a 2500-byte file gives updates of 1024, 1024 and
            // 452 bytes, and empty input gives the digest of no data.
            byte[] dataBytes = new byte[1024];
            int nread;
            while ((nread = is.read(dataBytes)) != -1) {
                messageDigest.update(dataBytes, 0, nread);
            }
        } catch (IOException ex) {
            SecurityOperationProvider.logger.error("", ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (NoSuchAlgorithmException ex) {
            SecurityOperationProvider.logger.error("", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        }
        if (messageDigest == null) {
            return null;
        }
        return messageDigest.digest();
    }

    private String getDigestAlgorithm() {
        if ("SHA-1".equals(this.algorithm)) {
            return "SHA-1";
        } else {
            return "SHA-256";
        }
    }

    /**
     * Nothing is checked here; getDigestAlgorithm and configureXsecProvider read the value anew on
     * each call.
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public abstract SecurityProvider getSecurityProvider();
}
