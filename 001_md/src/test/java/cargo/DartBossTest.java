/*
 * Drives certificate renewal end to end against a SoftHSM token and a local renewal server.
 * insertCard writes the token, loads the driver and waits for the INSERTED event to find the
 * reader. The test then runs DartBoss's check, renewal-possibility and generate steps in that
 * order, and each step reports one code through the callback queue. Finally it rereads the card
 * and signs with the renewed certificate's key. The reader and the manager are static and shared,
 * and removeCard stops the polling and unloads every driver.
 */
package cargo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.providers.pin_providers.SingleTimePinProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.pki.RenewalServer;
import stubs.pki.TestPki;
import stubs.pki.TokenWriter;

/**
 * The renewal of the token's expiring certificate against stubs.pki.RenewalServer.
 */
class DartBossTest {

    private static Path dir;
    private static CardReader reader;

    @BeforeAll
    static void insertCard() throws Exception {
        // The token is written next to the SoftHSM config named by SOFTHSM2_CONF, so that variable
        // must be set. The same folder is later handed to TestPki.
        dir = Paths.get(System.getenv("SOFTHSM2_CONF")).getParent();
        TokenWriter.write(dir);
        BlockingQueue<CardReaderEvent> events = new LinkedBlockingQueue<>();
        // The observer is registered before the listeners start, so the event for the newly
        // written token reaches this queue.
        CardReaderManager.get().registerCardActionObserver(events::add);
        assertTrue(CardReaderManager.get().loadDriver(TokenWriter.LIBRARY));
        CardReaderManager.get().startListeners();
        // Waits up to 20 seconds for the polling thread to report the token. poll gives null if
        // nothing arrives in that time.
        CardReaderEvent event = events.poll(20, TimeUnit.SECONDS);
        assertEquals(CardReaderEvent.Action.INSERTED, event.getAction());
        reader = CardReaderManager.get().getSlotByGlobalId(event.getSlotGlobalId());
    }

    @AfterAll
    static void removeCard() {
        CardReaderManager.get().stopListening();
        CardReaderManager.get().removeAllDrivers();
    }

    @Test
    void expiringCertificateIsRenewedUnderTheNewKey() throws Exception {
        BlockingQueue<DartCallback.Code> codes = new LinkedBlockingQueue<>();
        // The renewal server is built over the PKI files in the token folder.
        RenewalServer server = RenewalServer.start(TestPki.create(dir), Set.of("MoldSign Test"));
        try {
            // Each start call reports a single code through the callback. A timed-out poll gives
            // null, which fails the comparison with OK.
            DartBoss.startCheckCertificate(codes::add);
            assertEquals(DartCallback.Code.OK, codes.poll(30, TimeUnit.SECONDS));
            Map<Long, DartCertificate> list = DartBoss.getDartCertificateList();
            // The token holds exactly one renewal candidate, the expiring certificate.
            assertEquals(1, list.size());
            long id = list.keySet().iterator().next();
            assertTrue(list.get(id).isNearingExpiration());

            // The possibility check comes first. Generation then takes the token PIN and puts the
            // renewed certificate on the token, as the lookup below depends on.
            DartBoss.startRenewalPossibility(id, codes::add);
            assertEquals(DartCallback.Code.OK, codes.poll(30, TimeUnit.SECONDS));
            DartBoss.startGenerate(id, TokenWriter.PIN.toCharArray(), codes::add);
            assertEquals(DartCallback.Code.OK, codes.poll(60, TimeUnit.SECONDS));
        } finally {
            // Stopping the server in finally keeps a failed step from leaving it running.
            server.stop();
        }

        // the card window rereads the card's certificates; the renewed one is offered and signs
        CardObjectManipulation.getInstance(reader).refreshCertificates();
        // The renewed certificate is told apart from the old one by a validity end more than 300
        // days ahead. A one-year certificate issued today passes this filter, while the expiring
        // one does not.
        CertificateModel renewed = GlobalCertificateProvider.get().getCertificateModels(true, reader.getId()).stream()
                .filter(c -> c.getCertificate().getNotAfter().toInstant().isAfter(Instant.now().plus(Duration.ofDays(300))))
                .filter(c -> c.getSubjectDN().contains("CN=Test expiring"))
                .findFirst().orElseThrow();
        // twice, as two operations of the agent: each with its own login manager, so a logout
        // between them, and the key from the provider's cache the second time
        SecurityOperationProvider secProvider = SecurityOperationsProviderManager.getProvider(renewed.getProviderId());
        IAIKPkcs11 provider = (IAIKPkcs11) secProvider.getProvider();
        for (int i = 0; i < 2; i++) {
            // Each round gets a new login manager with a single-use PIN provider, so each round
            // must log in for itself.
            provider.setLoginManager(new PKCS11PinProvider(null, new SingleTimePinProvider(TokenWriter.PIN), "test"));
            Signature signature = Signature.getInstance("ExternalSHA1WithRSA", provider);
            signature.initSign(secProvider.getPrivateKey(renewed.getLabel()));
            signature.update("data".getBytes());
            // Verification uses the default provider and the certificate's public key, so it shows
            // that the token key matches the renewed certificate.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(renewed.getCertificate().getPublicKey());
            verifier.update("data".getBytes());
            assertTrue(verifier.verify(signature.sign()));
        }
    }
}
