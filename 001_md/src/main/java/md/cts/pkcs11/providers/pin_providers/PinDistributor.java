/*
 * Process-wide registry that maps session names to PIN providers and to the PINs that logged in
 * under those names. A session without its own provider falls back to the provider stored under a
 * reserved name, which starts as an EmptyPinProvider. The provider map is a plain HashMap, while
 * the PIN map is synchronized.
 */
package md.cts.pkcs11.providers.pin_providers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PinDistributor {

    private static final String DEFAULT_PROVIDER_NAME = "default provider session";

    private static PinDistributor instance;

    private final Map<String, PinProvider> sessionPinProviders = new HashMap<>();
    private final Map<String, char[]> sessionPins = Collections.synchronizedMap(new HashMap<>());

    private PinDistributor() {
        this(new EmptyPinProvider());
    }

    private PinDistributor(PinProvider pinProvider) {
        setDefaultPinProvider(pinProvider);
    }

    public static PinDistributor get() {
        if (instance == null) {
            instance = new PinDistributor();
        }
        return instance;
    }

    private PinProvider getDefault() {
        return getPinProvider(DEFAULT_PROVIDER_NAME);
    }

    private void setDefaultPinProvider(PinProvider pinProvider) {
        sessionPinProviders.put(DEFAULT_PROVIDER_NAME, pinProvider);
    }

    public void setPinProviderForSession(String sessionName, PinProvider pinProvider) {

        // The reserved name holds the fallback provider, so this method refuses to replace it.
        if (DEFAULT_PROVIDER_NAME.equals(sessionName)) {
            throw new IllegalArgumentException(String.format("\"%s\" is rezerved session name. Session with that name cannot be created", sessionName));
        }

        sessionPinProviders.put(sessionName, pinProvider);
    }

    /**
     * An unregistered name, for example "s1", gets the provider stored under the reserved name.
     */
    private PinProvider getPinProvider(String sessionName) {
        PinProvider pinProvider = sessionPinProviders.get(sessionName);

        if (pinProvider == null) {
            return sessionPinProviders.get(DEFAULT_PROVIDER_NAME);
        }

        return pinProvider;
    }

    /**
     * Clears the default provider's PIN rather than the session's own, then drops both map entries
     * for the name.
     */
    public void clearPinSession(String sessionName) {
        getDefault().clearPin();
        sessionPinProviders.remove(sessionName);
        sessionPins.remove(sessionName);
    }

    public void setPinForSession(String sessionName, char[] pin) {
        sessionPins.put(sessionName, pin);
    }

    public char[] getPinForSession(String sessionName) {
        return sessionPins.get(sessionName);
    }

}
