/*
 * Supplies signing keys from a PKCS#11 token through the IAIK provider that a CardReader hands
 * over. getKeyStore opens the token's key store, and getPrivateKey looks keys up in it by alias.
 * Each key found is kept in a per-instance table, so later lookups for that alias skip the token.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenKeyStore;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Dictionary;
import java.util.Hashtable;

import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PKCS11SecurityProvider extends SecurityOperationProvider {

    private static final Logger logger = LoggerFactory.getLogger(PKCS11SecurityProvider.class);
    private final Provider provider;
    private Dictionary<String, PrivateKey> pKeys;

    public PKCS11SecurityProvider(CardReader reader) {
        this.provider = reader.getPkcsProvider();
        this.pKeys = new Hashtable<String, PrivateKey>();
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    public KeyStore getKeyStore(char[] password) {
        TokenKeyStore tokenKeyStore = null;
        try {
            tokenKeyStore = ((IAIKPkcs11) provider).getTokenManager().getKeyStore();
            // Load failures are logged rather than thrown, so callers may get a store that failed
            // to load, or null if the provider cast or token access throws.
            tokenKeyStore.load(null, password);
        } catch (IOException | NoSuchAlgorithmException | CertificateException ex) {
            PKCS11SecurityProvider.logger.warn("", ex);
        } catch (Throwable ex) {
            PKCS11SecurityProvider.logger.error("", ex);
        }
        return tokenKeyStore;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws OperationFailedException {
        // Only keys that were found are cached; a missing alias returns null and is looked up on
        // the token again on every call.
        PrivateKey key = pKeys.get(alias);
        if (key != null) {
            return key;
        }
        try {
            KeyStore store = this.getKeyStore(null);
            // getKeyStore reports failures by returning null, which ends here with a null key.
            if (store != null) {
                key = (PrivateKey) store.getKey(alias, null);
                if (key != null) {
                    if (pKeys == null) {
                        pKeys = new Hashtable<String, PrivateKey>();
                    }
                    pKeys.put(alias, key);
                }
            }
            return key;
        } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException ex) {
            throw new OperationFailedException("exception.certificate.no_private_key", ex);
        }
    }

    @Override
    public SecurityProvider getSecurityProvider() {
        Provider tempProvider = this.getProvider();
        // Only an IAIK PKCS#11 provider gets the wrapper built around the token provider; any
        // other provider falls back to a default CMS SecurityProvider.
        if (tempProvider instanceof IAIKPkcs11) {
            return new IaikPkcs11SecurityProvider((IAIKPkcs11) tempProvider);
        } else {
            return new SecurityProvider();
        }
    }
}
