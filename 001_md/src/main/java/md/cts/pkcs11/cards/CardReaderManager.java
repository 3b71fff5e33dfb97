/*
 * Keeps one CardSelector per loaded PKCS#11 library and a daemon poller that asks each selector to
 * refresh once a second while holding the manager's lock. The same lock guards driver loading and
 * removal, lookups and global id allocation, so none of them overlaps a poll. cardInserted and
 * cardRemoved open or close a reader, register or drop its security and certificate providers
 * under the reader id, and then notify observers.
 */
package md.cts.pkcs11.cards;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.PKCS11SecurityProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.PKCS11InitializationException;
import md.cts.pkcs11.cards.observers.CardActionObserver;
import md.cts.pkcs11.cards.observers.CardReaderEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the PKCS#11 drivers, polls their readers and tells the observers when a card is inserted
 * or removed. While a card is present, its PKCS11SecurityProvider and its certificates
 * (CardObjectManipulation) are registered under the reader's id.
 */
public final class CardReaderManager {

    private static final Logger logger = LoggerFactory.getLogger(CardReaderManager.class);
    private static final long POLL_INTERVAL_MS = 1000;
    private static final CardReaderManager instance = new CardReaderManager();
    /**
     * Keyed by library path.
     */
    private final Map<String, CardSelector> selectors = new LinkedHashMap<>();
    /**
     * Copy-on-write lets fire iterate while another thread registers an observer, with no locking
     * and no ConcurrentModificationException.
     */
    private final List<CardActionObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Incremented before use, so the first global id is 1 and each later id is one higher.
     */
    private long lastGlobalId;
    private ScheduledExecutorService poller;

    private CardReaderManager() {
    }

    public static CardReaderManager get() {
        return instance;
    }

    public void registerCardActionObserver(CardActionObserver observer) {
        observers.add(observer);
    }

    public synchronized void loadDriverLibList(Collection<String> driverLibs) {
        for (String driverLib : driverLibs) {
            loadDriver(driverLib);
        }
    }

    /**
     * A driver already loaded is kept. Returns false, after logging why, when it cannot be loaded.
     */
    public synchronized boolean loadDriver(String absPath) {
        if (selectors.containsKey(absPath)) {
            return true;
        }
        try {
            // The entry is added only if the CardSelector constructor succeeds, so a failed load
            // leaves no entry and a later call tries again.
            selectors.put(absPath, new CardSelector(absPath));
            logger.info("driver loaded {}", absPath);
            return true;
        } catch (PKCS11InitializationException ex) {
            logger.error("", ex);
            return false;
        }
    }

    /**
     * The driver's cards are reported removed.
     */
    public synchronized void removeDriver(String absPath) {
        CardSelector selector = selectors.remove(absPath);
        if (selector != null) {
            selector.close(this);
        }
    }

    public synchronized void removeAllDrivers() {
        for (CardSelector selector : selectors.values()) {
            selector.close(this);
        }
        selectors.clear();
    }

    /**
     * Polls the readers of every loaded driver each second; the first poll reports the cards
     * already present.
     */
    public synchronized void startListeners() {
        if (poller != null) {
            return;
        }
        // A daemon thread, so the poller does not keep the JVM running at exit.
        poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "card readers");
            thread.setDaemon(true);
            return thread;
        });
        // Fixed delay with no initial delay: the first poll starts at once and each next one a
        // second after the previous ends, so polls never overlap.
        poller.scheduleWithFixedDelay(this::poll, 0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopListening() {
        if (poller != null) {
            // shutdown lets a running poll finish; clearing the field lets startListeners create a
            // new poller later.
            poller.shutdown();
            poller = null;
        }
    }

    public synchronized Collection<CardSelector> getAllSelector() {
        // A copy, so callers can iterate after the lock is released even while drivers change.
        return new ArrayList<>(selectors.values());
    }

    /**
     * Null when no reader has that id.
     */
    public synchronized CardReader getSlotByGlobalId(Long globalId) {
        for (CardSelector selector : selectors.values()) {
            for (CardReader reader : selector.getReaders()) {
                // Boxed Long ids are compared with equals, since == would compare objects; a null
                // argument matches no reader.
                if (reader.getGlobalId().equals(globalId)) {
                    return reader;
                }
            }
        }
        return null;
    }

    /**
     * The card holding the certificate, or null.
     */
    public synchronized Card getCardByCertificate(X509Certificate certificate) {
        for (CardSelector selector : selectors.values()) {
            for (CardReader reader : selector.getReaders()) {
                // A reader without a card has no certificates to search.
                if (reader.getCard() == null) {
                    continue;
                }
                for (CertificateFull certificateFull : CardObjectManipulation.getInstance(reader).getPKCS11Certificates()) {
                    // X509Certificate equality compares the encoded forms, so an equal copy of the
                    // certificate also matches.
                    if (certificate.equals(certificateFull.getCert())) {
                        return reader.getCard();
                    }
                }
            }
        }
        return null;
    }

    public synchronized List<Module> getAllModules() {
        List<Module> modules = new ArrayList<>();
        for (CardSelector selector : selectors.values()) {
            modules.add(selector.getModule());
        }
        return modules;
    }

    synchronized Long nextGlobalId() {
        return ++lastGlobalId;
    }

    /**
     * A card came into the reader: its signing provider and its certificates are registered under
     * the reader's id before the observers hear of it.
     */
    void cardInserted(CardReader reader) {
        try {
            // If the token cannot be opened, nothing is registered and no event fires, so
            // observers never hear of a card whose providers are missing.
            reader.open();
        } catch (TokenException ex) {
            logger.error("", ex);
            return;
        }
        logger.info("card inserted in {} ({})", reader.getName(), reader.getId());
        SecurityOperationsProviderManager.registerProvider(reader.getId(), new PKCS11SecurityProvider(reader));
        GlobalCertificateProvider.get().registerProvider(CardObjectManipulation.getInstance(reader), false);
        fire(new CardReaderEvent(reader.getGlobalId(), CardReaderEvent.Action.INSERTED));
    }

    void cardRemoved(CardReader reader) {
        logger.info("card removed from {} ({})", reader.getName(), reader.getId());
        // Both providers are dropped before CardObjectManipulation and the reader are closed, and
        // observers are told last.
        GlobalCertificateProvider.get().removeProvider(reader.getId());
        SecurityOperationsProviderManager.removeProvider(reader.getId());
        CardObjectManipulation.closeCardReader(reader);
        reader.close();
        fire(new CardReaderEvent(reader.getGlobalId(), CardReaderEvent.Action.REMOVED));
    }

    private synchronized void poll() {
        // Holding the manager lock for the whole poll keeps drivers from being added or removed
        // while selectors are iterated. A RuntimeException escaping the task would make the
        // executor cancel all later runs.
        try {
            for (CardSelector selector : selectors.values()) {
                selector.refresh(this);
            }
        } catch (RuntimeException ex) {
            // a failed poll must not end the polling
            logger.error("", ex);
        }
    }

    private void fire(CardReaderEvent event) {
        for (CardActionObserver observer : observers) {
            // Observers run on the thread that called cardInserted or cardRemoved, one after
            // another, so a slow observer delays that thread.
            observer.onCardAction(event);
        }
    }
}
