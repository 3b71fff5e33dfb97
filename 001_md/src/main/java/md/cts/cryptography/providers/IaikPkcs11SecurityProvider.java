package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.security.Provider;

/**
 * CMS security provider for a smart card: the private-key operations of CMS (decrypting the
 * content-encryption key) run on the token through its IAIK PKCS#11 provider.
 */
public final class IaikPkcs11SecurityProvider extends SecurityProvider {

    private final IAIKPkcs11 provider;

    public IaikPkcs11SecurityProvider(IAIKPkcs11 provider) {
        this.provider = provider;
    }

    /**
     * Only the key provider is redirected to the token. Everything else keeps the base
     * SecurityProvider's behaviour.
     */
    @Override
    public Provider getKeyProvider() {
        return provider;
    }
}
