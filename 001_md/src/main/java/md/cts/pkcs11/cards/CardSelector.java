package md.cts.pkcs11.cards;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import md.cts.pkcs11.cards.exceptions.PKCS11InitializationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One loaded PKCS#11 driver and its readers (slots). The module is initialised once and never
 * finalised: the token providers (SunPKCS11) and the renewal code use the same library in this
 * process.
 */
public final class CardSelector {

    private static final Logger logger = LoggerFactory.getLogger(CardSelector.class);
    private final String library;
    private final Module module;
    /**
     * Keyed by slot id.
     */
    private final Map<Long, CardReader> readers = new LinkedHashMap<>();

    CardSelector(String library) throws PKCS11InitializationException {
        this.library = library;
        try {
            module = Module.getInstance(library);
            // OS locking: the module is used by the polling, the workers and the renewal threads
            module.initialize(new DefaultInitializeArgs());
        } catch (IOException | TokenException ex) {
            throw new PKCS11InitializationException("Cannot load the PKCS#11 driver " + library, ex);
        }
    }

    public String getPkcs11ModuleName() {
        return library;
    }

    public String getPkcs11ModuleInfo() {
        try {
            return module.getInfo().toString();
        } catch (TokenException ex) {
            // The error text stands in for the info so callers always get a string.
            logger.error("", ex);
            return ex.getMessage();
        }
    }

    Module getModule() {
        return module;
    }

    Collection<CardReader> getReaders() {
        return readers.values();
    }

    /**
     * Reads the slot list and reports to the manager the cards that came or went since the last
     * call. A slot gone from the list takes its reader with it.
     */
    void refresh(CardReaderManager manager) {
        Slot[] slots;
        try {
            // false lists every slot, card or not, so a reader stays known while empty. If the
            // list cannot be read, readers and cards stay as they were until the next call.
            slots = module.getSlotList(false);
        } catch (TokenException ex) {
            logger.error("", ex);
            return;
        }
        Set<Long> slotIds = new HashSet<>();
        for (Slot slot : slots) {
            slotIds.add(slot.getSlotID());
            // A slot seen for the first time takes a new global id; a slot that stays keeps its
            // reader and id across calls.
            CardReader reader = readers.computeIfAbsent(slot.getSlotID(),
                    id -> new CardReader(library, slot, manager.nextGlobalId()));
            boolean present = reader.isTokenPresent();
            // Only a change between the token's presence and the reader's card is reported, so a
            // call with nothing changed reports nothing.
            if (present && reader.getCard() == null) {
                manager.cardInserted(reader);
            } else if (!present && reader.getCard() != null) {
                manager.cardRemoved(reader);
            }
        }
        // Removed through the iterator so the map can shrink while walked. The card is reported
        // removed before its reader is dropped.
        for (Iterator<CardReader> it = readers.values().iterator(); it.hasNext();) {
            CardReader reader = it.next();
            if (!slotIds.contains(reader.getSlotId())) {
                if (reader.getCard() != null) {
                    manager.cardRemoved(reader);
                }
                it.remove();
            }
        }
    }

    /**
     * Reports every card as removed and forgets the readers.
     */
    void close(CardReaderManager manager) {
        // The module is not finalised here; see the class comment.
        for (CardReader reader : readers.values()) {
            if (reader.getCard() != null) {
                manager.cardRemoved(reader);
            }
        }
        readers.clear();
    }
}
