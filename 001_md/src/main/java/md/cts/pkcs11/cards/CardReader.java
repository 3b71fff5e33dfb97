package md.cts.pkcs11.cards;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.security.Provider;
import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One slot of a loaded PKCS#11 driver. While a token is in it, the reader holds its Card and its
 * IAIK PKCS#11 provider, registered in java.security.Security under the provider's name.
 */
public final class CardReader {

    private static final Logger logger = LoggerFactory.getLogger(CardReader.class);
    private final String library;
    private final Slot slot;
    private final Long globalId;
    /**
     * volatile because open and close set these on the thread that reports insertion and removal,
     * while other threads read them.
     */
    private volatile Card card;
    private volatile IAIKPkcs11 pkcsProvider;

    CardReader(String library, Slot slot, Long globalId) {
        this.library = library;
        this.slot = slot;
        this.globalId = globalId;
    }

    /**
     * Unique across all loaded drivers; the slot id of the card events.
     */
    public Long getGlobalId() {
        return globalId;
    }

    /**
     * The provider id of the card's certificates, under which its PKCS11SecurityProvider is
     * registered too.
     */
    public String getId() {
        // globalId 3 gives "PKCS11-3".
        return "PKCS11-" + globalId;
    }

    /**
     * The reader's name as the driver gives it (the slot description).
     */
    public String getName() {
        try {
            return slot.getSlotInfo().getSlotDescription().trim();
        } catch (TokenException ex) {
            logger.error("", ex);
            return "";
        }
    }

    /**
     * Null when no card is in the reader.
     */
    public Card getCard() {
        return card;
    }

    public Provider getPkcsProvider() {
        return pkcsProvider;
    }

    public Token getToken() throws TokenException {
        return slot.getToken();
    }

    long getSlotId() {
        return slot.getSlotID();
    }

    /**
     * A token counts as present once it is initialised.
     */
    boolean isTokenPresent() {
        try {
            // Both must hold. An uninitialised token or a driver error counts as no card.
            return slot.getSlotInfo().isTokenPresent() && slot.getToken().getTokenInfo().isTokenInitialized();
        } catch (TokenException ex) {
            logger.debug("", ex);
            return false;
        }
    }

    void open() throws TokenException {
        Token token = slot.getToken();
        pkcsProvider = new IAIKPkcs11(library, token);
        // addProvider appends at the lowest priority, so JCA lookups that name no provider still
        // pick the other installed providers first.
        Security.addProvider(pkcsProvider);
        card = new Card(library, token);
    }

    void close() {
        if (pkcsProvider != null) {
            // Pooled token sessions are cleared before the provider leaves Security.
            pkcsProvider.getTokenManager().clearSessionPool(true);
            Security.removeProvider(pkcsProvider.getName());
        }
        // Cleared even when open failed partway, so getCard then reports no card.
        pkcsProvider = null;
        card = null;
    }
}
