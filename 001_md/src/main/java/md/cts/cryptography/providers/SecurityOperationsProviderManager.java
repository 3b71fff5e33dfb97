/*
 * Keeps a process-wide map from names to SecurityOperationProvider instances behind static
 * methods, backed by one lazily created instance. Every static call except debug goes through
 * getInstance, which also makes sure a default provider is present under DEFAULT_PROVIDER.
 */
package md.cts.cryptography.providers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecurityOperationsProviderManager {

    public static final String DEFAULT_PROVIDER = "DEFAULT PROVIDER";
    private static final Logger logger
            = LoggerFactory.getLogger(SecurityOperationsProviderManager.class);
    private static SecurityOperationsProviderManager instance = null;
    private final Map<String, SecurityOperationProvider> providers
            = Collections.synchronizedMap(new HashMap<String, SecurityOperationProvider>());

    private static SecurityOperationsProviderManager getInstance() {
        if (instance == null) {
            instance = new SecurityOperationsProviderManager();
        }
        // the default provider is registered when absent, so its settings and a replacement stay
        instance.providers.computeIfAbsent(DEFAULT_PROVIDER, name -> new DefaultSecurityOperationsProvider());
        logger.debug("size={}", instance.providers.size());
        return instance;
    }

    public static void registerProvider(String name, SecurityOperationProvider provider) {
        // put replaces any provider already under the name, the default one included.
        getInstance().providers.put(name, provider);
    }

    public static SecurityOperationProvider getProvider(String name) {
        // Unknown names return null; the default name does not, because getInstance has just made
        // sure it is present.
        return getInstance().providers.get(name);
    }

    public static SecurityOperationProvider getDefault() {
        return getProvider(DEFAULT_PROVIDER);
    }

    public static void removeProvider(String name) {
        // Removing DEFAULT_PROVIDER lasts only until the next call: getInstance then installs a
        // fresh default, without settings such as the algorithm set on the old one.
        getInstance().providers.remove(name);
    }

    public static void debug() {
        StringBuilder b = new StringBuilder();
        b.append("---SecurityOperationsProviderManager---").append("\r\n");
        b.append("providers size = ");
        // debug does not go through getInstance, so before any other call it prints only the
        // header and footer.
        if (instance != null) {
            b.append(instance.providers.size()).append("\r\n");
            for (Map.Entry<String, SecurityOperationProvider> x : instance.providers.entrySet()) {
                b.append("name: ").append(x.getKey()).append("\r\n");
                b.append("class: ").append(x.getValue().toString()).append("\r\n");
            }
        }
        b.append("-----").append("\r\n");
        System.out.println(b);
    }
}
