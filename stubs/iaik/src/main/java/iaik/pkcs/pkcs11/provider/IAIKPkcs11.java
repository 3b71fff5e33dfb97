// Stand-in for the IAIK PKCS#11 JCA provider: a provider for one token that hands its Signature,
// Cipher and KeyStore services on to the JDK's SunPKCS11 configured for the same library and slot,
// logging the user in through its LoginManager before a private-key operation. A key read from the
// token's key store is read again by its alias at each such operation, since SunPKCS11's handle of
// a private object ends with the logout after the previous one. IAIK's
// "ExternalSHA1WithRSA" (hash in software, raw PKCS#1 on the token) is SunPKCS11's SHA1withRSA.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Token;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class IAIKPkcs11 extends Provider {

    private static final AtomicInteger count = new AtomicInteger();
    /**
     * Only Signature, Cipher and KeyStore services are taken over from SunPKCS11. The IAIK PKCS#11
     * provider also offers key generation on the token, which this stub lacks.
     */
    private static final List<String> TYPES = List.of("Signature", "Cipher", "KeyStore");
    private final Provider delegate;
    private final TokenManager tokenManager;
    /** The alias each key handed out by the token's key store was read under. */
    private final Map<Key, String> keyAliases = Collections.synchronizedMap(new IdentityHashMap<>());
    private volatile LoginManager loginManager;

    /**
     * A provider for the token, reached through the given library; its name is unique in the
     * process ("IAIKPkcs11-n"), for registering it in java.security.Security.
     */
    public IAIKPkcs11(String library, Token token) {
        super("IAIKPkcs11-" + count.incrementAndGet(), "1.0", "Stand-in IAIK PKCS#11 provider");
        delegate = Security.getProvider("SunPKCS11").configure("--name=" + getName() + "\nlibrary=" + library
                + "\nslot=" + token.getSlot().getSlotID() + "\n");
        tokenManager = new TokenManager(this, token);
        for (Service service : delegate.getServices()) {
            if (TYPES.contains(service.getType())) {
                List<String> aliases = service.getAlgorithm().equals("RSA/ECB/PKCS1Padding") ? List.of("RSA") : null;
                putService(new TokenService(service.getType(), service.getAlgorithm(), aliases, service));
            }
        }
        putService(new TokenService("Signature", "ExternalSHA1WithRSA", null, delegate.getService("Signature", "SHA1withRSA")));
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    /**
     * Each operation sets the login manager with its own PIN, so a login an earlier operation left
     * (one that failed before clearing the session pool) ends here and the new PIN is checked.
     */
    public void setLoginManager(LoginManager loginManager) {
        tokenManager.clearSessionPool(true);
        this.loginManager = loginManager;
    }

    LoginManager getLoginManager() {
        return loginManager;
    }

    Provider getDelegate() {
        return delegate;
    }

    void keyRead(String alias, Key key) {
        if (key != null) {
            keyAliases.put(key, alias);
        }
    }

    /** Logs the user in and gives the key as read again from the token under its alias. */
    private Key login(Key key) throws InvalidKeyException {
        if (!tokenManager.login(null)) {
            throw new InvalidKeyException("the user is not logged in to the token");
        }
        String alias = keyAliases.get(key);
        if (alias == null) {
            return key;
        }
        try {
            KeyStore store = KeyStore.getInstance("PKCS11", delegate);
            store.load(null, null);
            return store.getKey(alias, null);
        } catch (GeneralSecurityException | IOException ex) {
            throw new InvalidKeyException(ex);
        }
    }

    /** A SunPKCS11 service of the token, wrapped so that private-key operations log in first. */
    private final class TokenService extends Service {

        private final Service target;

        TokenService(String type, String algorithm, List<String> aliases, Service target) {
            super(IAIKPkcs11.this, type, algorithm, target.getClassName(), aliases, null);
            this.target = target;
        }

        @Override
        public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
            switch (getType()) {
                case "Signature":
                    return new TokenSignature(Signature.getInstance(target.getAlgorithm(), delegate));
                case "Cipher":
                    try {
                        return new TokenCipher(Cipher.getInstance(target.getAlgorithm(), delegate));
                    } catch (NoSuchPaddingException ex) {
                        throw new NoSuchAlgorithmException(ex);
                    }
                default:
                    return new TokenKeyStore.Spi(IAIKPkcs11.this);
            }
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            return target.supportsParameter(parameter);
        }
    }

    private final class TokenSignature extends SignatureSpi {

        private final Signature signature;

        TokenSignature(Signature signature) {
            this.signature = signature;
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            signature.initVerify(publicKey);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            signature.initSign((PrivateKey) login(privateKey));
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
            signature.initSign((PrivateKey) login(privateKey), random);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            signature.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            signature.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return signature.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return signature.verify(sigBytes);
        }

        @Override
        protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
            signature.setParameter(params);
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return signature.getParameters();
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException(param);
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new InvalidParameterException(param);
        }
    }

    private final class TokenCipher extends CipherSpi {

        private final Cipher cipher;

        TokenCipher(Cipher cipher) {
            this.cipher = cipher;
        }

        private Key login(Key key) throws InvalidKeyException {
            return key instanceof PrivateKey ? IAIKPkcs11.this.login(key) : key;
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            throw new NoSuchAlgorithmException(mode);
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            throw new NoSuchPaddingException(padding);
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, login(key), random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, login(key), params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, login(key), params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return cipher.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException {
            return cipher.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
            return cipher.wrap(key);
        }

        @Override
        protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
                throws InvalidKeyException, NoSuchAlgorithmException {
            return cipher.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
        }
    }
}
