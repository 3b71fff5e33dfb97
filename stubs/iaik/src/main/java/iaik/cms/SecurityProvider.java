// Stand-in for IAIK-CMS iaik.cms.SecurityProvider: the process-wide choice of the JCA provider that
// CMS uses for private-key operations (key transport decryption). The default uses the JCA default
// providers; a subclass names a token's provider.
package iaik.cms;

import java.security.Provider;

public class SecurityProvider {

    private static SecurityProvider securityProvider = new SecurityProvider();

    public SecurityProvider() {
    }

    public static void setSecurityProvider(SecurityProvider provider) {
        securityProvider = provider;
    }

    public static SecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    /** The provider for operations with private keys; null means the JCA default providers. */
    public Provider getKeyProvider() {
        return null;
    }
}
