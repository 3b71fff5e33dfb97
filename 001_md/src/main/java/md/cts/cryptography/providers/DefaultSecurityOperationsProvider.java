/*
 * Supplies the IAIK JCA provider as the default SecurityOperationProvider. Only getProvider
 * returns a value; the key store, CMS security provider and private key lookups each throw
 * UnsupportedOperationException, so callers can use this class only to obtain the provider.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.security.provider.IAIK;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public final class DefaultSecurityOperationsProvider extends SecurityOperationProvider {

    @Override
    public Provider getProvider() {
        return IAIK.getInstance();
    }

    @Override
    public KeyStore getKeyStore(final char[] password) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SecurityProvider getSecurityProvider() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) throws OperationFailedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
