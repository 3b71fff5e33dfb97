/*
 * Keeps one certificate cache per card reader, keyed by the reader's global id, and exposes it
 * through the CertificateProvider contract. getInstance creates or reuses the cached object, and
 * closeCardReader drops it so the next getInstance starts again with an empty list.
 * refreshCertificates must run before the getters return anything, because certFullList starts
 * empty and only that method refills it from TokenSes. getCertificates converts the cached entries
 * into CertificateModel values, while getPKCS11Certificates hands back the raw entries.
 */
package md.cts.pkcs11.cards.certificates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import md.cts.cryptography.providers.CertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.TokenSes;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.util.ByteArrayWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CardObjectManipulation implements CertificateProvider {

    private static final Logger logger = LoggerFactory.getLogger(CardObjectManipulation.class);
    /**
     * Registry of instances keyed by CardReader.getGlobalId(); an entry stays here until
     * closeCardReader removes it.
     */
    private static final Map<Long, CardObjectManipulation> instances = new HashMap<>();
    private final CardReader cardReader;

    /**
     * Replaced as a whole by each refresh rather than merged; empty until the first refresh.
     */
    private List<CertificateFull> certFullList = new ArrayList<>();

    private CardObjectManipulation(CardReader cardReader) {
        this.cardReader = cardReader;
    }

    /**
     * For a global id already registered, the stored instance is returned even if a different
     * CardReader object is passed, so the first reader seen for that id stays in use.
     */
    public static CardObjectManipulation getInstance(CardReader cardReader) {
        if (!instances.containsKey(cardReader.getGlobalId())) {
            instances.put(cardReader.getGlobalId(), new CardObjectManipulation(cardReader));
        }
        return instances.get(cardReader.getGlobalId());
    }

    public static void closeCardReader(CardReader cardReader) {
        instances.remove(cardReader.getGlobalId());
    }

    @Override
    public String getId() {
        return cardReader.getId();
    }

    @Override
    public void refreshCertificates() throws OperationFailedException {
        logger.info("Refreshing list of certificates");
        try {
            // The field is assigned only when the call returns, so on an exception the previous
            // list stays in place; only InvalidPinException and ClassCastException are wrapped
            // into OperationFailedException.
            certFullList = TokenSes.refreshCertificates(cardReader);
            logger.info("found:{}", certFullList.size());
        } catch (InvalidPinException | ClassCastException ex) {
            logger.error("", ex);
            throw new OperationFailedException(ex);
        }
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean privateKeyExists) {
        Collection<CertificateModel> certificates = new HashSet<>();
        // Entries whose certificate is absent or fails to parse (getCert returns null) are
        // skipped; the id is rendered through ByteArrayWrapper.toString and the last constructor
        // argument is always true.
        for (CertificateFull cert : certFullList) {
            if (cert.getCert() != null) {
                certificates.add(new CertificateModel(new ByteArrayWrapper(cert.getId()).toString(), cert.getLabel(), getId(), cert.getCert(), true));
            }
        }
        return certificates;
    }

    /**
     * Get all PKCS#11 X509PublicKeyCertificate
     *
     * @return the certificates read from the card
     */
    public Collection<CertificateFull> getPKCS11Certificates() {
        logger.info("getPKCS11Certificates() count={}", certFullList.size());
        // Returns the internal list itself, not a copy; a later refresh swaps in a new list
        // instead of changing this one.
        return certFullList;
    }

}
