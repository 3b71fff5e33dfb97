package cargo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.observers.CardReaderEvent;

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

    @BeforeAll
    static void insertCard() throws Exception {
        dir = Paths.get(System.getenv("SOFTHSM2_CONF")).getParent();
        TokenWriter.write(dir);
        BlockingQueue<CardReaderEvent> events = new LinkedBlockingQueue<>();
        CardReaderManager.get().registerCardActionObserver(events::add);
        assertTrue(CardReaderManager.get().loadDriver(TokenWriter.LIBRARY));
        CardReaderManager.get().startListeners();
        assertEquals(CardReaderEvent.Action.INSERTED, events.poll(20, TimeUnit.SECONDS).getAction());
    }

    @AfterAll
    static void removeCard() {
        CardReaderManager.get().stopListening();
        CardReaderManager.get().removeAllDrivers();
    }

    @Test
    void expiringCertificateIsRenewedUnderTheNewKey() throws Exception {
        BlockingQueue<DartCallback.Code> codes = new LinkedBlockingQueue<>();
        RenewalServer server = RenewalServer.start(TestPki.create(dir), Set.of("MoldSign Test"));
        try {
            DartBoss.startCheckCertificate(codes::add);
            assertEquals(DartCallback.Code.OK, codes.poll(30, TimeUnit.SECONDS));
            Map<Long, DartCertificate> list = DartBoss.getDartCertificateList();
            assertEquals(1, list.size());
            long id = list.keySet().iterator().next();
            assertTrue(list.get(id).isNearingExpiration());

            DartBoss.startRenewalPossibility(id, codes::add);
            assertEquals(DartCallback.Code.OK, codes.poll(30, TimeUnit.SECONDS));
            DartBoss.startGenerate(id, TokenWriter.PIN.toCharArray(), codes::add);
            assertEquals(DartCallback.Code.OK, codes.poll(60, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }

        Module module = CardReaderManager.get().getAllModules().get(0);
        try (DartModule dart = new DartModule(null)) {
            dart.bridge(module);
            dart.scanTokens();
            DartCertificate renewed = dart.scanCertificates().values().stream()
                    .filter(c -> c.getCert().getNotAfter().toInstant().isAfter(Instant.now().plus(Duration.ofDays(300))))
                    .filter(c -> c.getCert().getSubjectX500Principal().getName().contains("CN=Test expiring"))
                    .findFirst().orElseThrow();
            Token token = renewed.getToken();
            Session session = token.openSession(true, false, null, null);
            try {
                session.login(true, TokenWriter.PIN.toCharArray());
                RSAPrivateKey template = new RSAPrivateKey();
                template.getId().setByteArrayValue(renewed.getId());
                session.findObjectsInit(template);
                assertEquals(1, session.findObjects(2).length, "one private key under " + Arrays.toString(renewed.getId()));
                session.findObjectsFinal();
                session.logout();
            } finally {
                session.closeSession();
            }
        }
    }
}
