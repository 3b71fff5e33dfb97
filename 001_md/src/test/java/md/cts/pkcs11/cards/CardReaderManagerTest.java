/*
 * Runs the card path end to end on a SoftHSM token. insertCard writes the token, registers an
 * observer queue, loads the driver and waits for INSERTED to find the reader that every test
 * shares. The tests sign with the token key through the IAIK provider, check that logout closes
 * the login session, and change and reset the PIN, restoring the original PIN at the end.
 * removeCard stops polling, unloads the drivers, and expects a REMOVED event and the reader's
 * provider to be gone.
 */
package md.cts.pkcs11.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.PKCS11SecurityProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import md.cts.pkcs11.providers.pin_providers.EmptyPinProvider;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.providers.pin_providers.SingleTimePinProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.pki.TokenWriter;

/**
 * The card path with the SoftHSM token of stubs.pki.TokenWriter, written into the folder that
 * surefire's SOFTHSM2_CONF names.
 */
class CardReaderManagerTest {

    /**
     * This static queue is fed by the manager's polling thread. It outlives insertCard, so
     * removeCard can read the REMOVED event from it.
     */
    private static final BlockingQueue<CardReaderEvent> events = new LinkedBlockingQueue<>();
    private static CardReader reader;

    @BeforeAll
    static void insertCard() throws Exception {
        TokenWriter.write(Paths.get(System.getenv("SOFTHSM2_CONF")).getParent());
        CardReaderManager.get().registerCardActionObserver(events::add);
        assertTrue(CardReaderManager.get().loadDriver(TokenWriter.LIBRARY));
        CardReaderManager.get().startListeners();
        CardReaderEvent event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull(event, "no card event");
        assertEquals(CardReaderEvent.Action.INSERTED, event.getAction());
        // The reader's getId is also the provider id of its certificates, as the signing test
        // asserts.
        reader = CardReaderManager.get().getSlotByGlobalId(event.getSlotGlobalId());
    }

    @AfterAll
    static void removeCard() throws Exception {
        CardReaderManager.get().stopListening();
        CardReaderManager.get().removeAllDrivers();
        assertEquals(CardReaderEvent.Action.REMOVED, events.poll(5, TimeUnit.SECONDS).getAction());
        // Unloading the drivers also unregisters the reader's security provider.
        assertEquals(null, SecurityOperationsProviderManager.getProvider(reader.getId()));
    }

    /**
     * Maps certificates by label. toMap throws IllegalStateException if two certificates share a
     * label.
     */
    private static Map<String, CertificateModel> certificates(boolean privateKeyExists) {
        return GlobalCertificateProvider.get().getCertificateModels(privateKeyExists, reader.getId()).stream()
                .collect(Collectors.toMap(CertificateModel::getLabel, c -> c));
    }

    @Test
    void insertedCardSignsWithItsCertificateAfterThePin() throws Exception {
        CertificateModel certificate = certificates(true).get("sign");
        assertEquals(reader.getId(), certificate.getProviderId());
        SecurityOperationProvider secProvider = SecurityOperationsProviderManager.getProvider(certificate.getProviderId());
        assertTrue(secProvider instanceof PKCS11SecurityProvider);
        IAIKPkcs11 provider = (IAIKPkcs11) secProvider.getProvider();

        // no PIN, no key
        provider.setLoginManager(new PKCS11PinProvider(null, new EmptyPinProvider(), "test"));
        // When login gets no PIN, the failure surfaces as OperationFailedException rather than a
        // token exception.
        assertThrows(OperationFailedException.class, () -> secProvider.getPrivateKey(certificate.getLabel()));

        PKCS11PinProvider loginManager = new PKCS11PinProvider(null, new SingleTimePinProvider(TokenWriter.PIN), "test");
        provider.setLoginManager(loginManager);
        PrivateKey key = secProvider.getPrivateKey(certificate.getLabel());
        Signature signature = Signature.getInstance("ExternalSHA1WithRSA", provider);
        signature.initSign(key);
        signature.update("data".getBytes());
        byte[] signed = signature.sign();
        // Logging out and clearing the session pool come only after sign, because the key needs
        // the logged-in session until then. The verification below needs no token.
        loginManager.logout();
        provider.getTokenManager().clearSessionPool(true);

        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(certificate.getCertificate().getPublicKey());
        verifier.update("data".getBytes());
        assertTrue(verifier.verify(signed));
    }

    @Test
    void logoutClosesTheSessionTakenForTheLogin() throws Exception {
        TokenManager manager = ((IAIKPkcs11) SecurityOperationsProviderManager.getProvider(reader.getId()).getProvider()).getTokenManager();
        Session session = manager.getSession(true);
        PKCS11PinProvider loginManager = new PKCS11PinProvider(null, new SingleTimePinProvider(TokenWriter.PIN), "test");
        // After logout, the session obtained from the pool is closed, so any call on it throws
        // TokenException.
        loginManager.loginUser(manager, null, null);
        loginManager.logout();
        assertThrows(TokenException.class, session::getSessionInfo);
    }

    @Test
    void pinIsChangedWithTheOldPinAndResetWithThePuk() throws Exception {
        Card card = reader.getCard();
        // A wrong old PIN is refused with InvalidPinException. The right one sets the PIN to 2222,
        // which a fresh login then proves.
        assertThrows(InvalidPinException.class, () -> card.changePin("0000".toCharArray(), "2222".toCharArray()));
        card.changePin(TokenWriter.PIN.toCharArray(), "2222".toCharArray());
        login("2222");

        // Reset needs the PUK: a wrong PUK is refused, and the right one restores the original PIN
        // that the other tests log in with. The login and the lock check confirm it.
        assertThrows(InvalidPinException.class, () -> card.resetPin("87654321".toCharArray(), TokenWriter.PIN.toCharArray()));
        card.resetPin(TokenWriter.PUK.toCharArray(), TokenWriter.PIN.toCharArray());
        login(TokenWriter.PIN);
        assertFalse(card.isPinLocked());
    }

    /**
     * Checks a PIN directly with the token, on its own read-only session and outside the provider.
     * A wrong PIN makes session.login throw, and the session is closed in every case.
     */
    private static void login(String pin) throws Exception {
        Session session = reader.getToken().openSession(true, false, null, null);
        try {
            session.login(true, pin.toCharArray());
            session.logout();
        } finally {
            session.closeSession();
        }
    }
}
