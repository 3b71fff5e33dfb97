// Stand-in for the IAIK PKCS#11 provider's token key store: the JDK SunPKCS11 key store of the
// same token (aliases = the certificates' CKA_LABEL), loaded after logging in on demand.
package iaik.pkcs.pkcs11.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class TokenKeyStore extends KeyStore {

    TokenKeyStore(IAIKPkcs11 provider) {
        super(new Spi(provider), provider, "PKCS11");
    }

    /** Hands every call on to the SunPKCS11 key store; load logs the user in first. */
    static final class Spi extends KeyStoreSpi {

        private final IAIKPkcs11 provider;
        private final KeyStore store;

        Spi(IAIKPkcs11 provider) {
            this.provider = provider;
            try {
                store = KeyStore.getInstance("PKCS11", provider.getDelegate());
            } catch (KeyStoreException ex) {
                throw new ProviderException(ex);
            }
        }

        private interface Call<T> {
            T run() throws KeyStoreException;
        }

        private static <T> T call(Call<T> call) {
            try {
                return call.run();
            } catch (KeyStoreException ex) {
                throw new ProviderException(ex);
            }
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            if (!provider.getTokenManager().login(password)) {
                throw new IOException("the user is not logged in to the token");
            }
            store.load(null, null);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                Key key = store.getKey(alias, password);
                provider.keyRead(alias, key);
                return key;
            } catch (KeyStoreException ex) {
                throw new ProviderException(ex);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store.getCreationDate(alias));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            store.setKeyEntry(alias, key, password, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            store.setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            store.setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            store.deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(store::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(store::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store.getCertificateAlias(cert));
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                store.store(stream, password);
            } catch (KeyStoreException ex) {
                throw new ProviderException(ex);
            }
        }
    }
}
