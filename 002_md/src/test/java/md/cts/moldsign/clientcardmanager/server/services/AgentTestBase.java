/*
 * Classes that extend this base share one agent, one card and one PKI per JVM, because the
 * synchronized startAgent returns early once server is set. Tests talk to the agent through a
 * single Jersey client. post creates a job, get reads the Location that post returned, and run
 * chains the two with status checks. Because the state is shared, certificates imported by one
 * test are visible to later ones.
 */
package md.cts.moldsign.clientcardmanager.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import iaik.security.provider.IAIK;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.ws.rs.core.MediaType;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.JKSCacheCertificateProvider;
import md.cts.cryptography.providers.JKSTrustedCertificateProvider;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.AllowedSites;
import md.cts.moldsign.clientcardmanager.server.ApiServer;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.CertificatesModel;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.gov.stisc.ConstStore;
import md.gov.stisc.Single;

import org.junit.jupiter.api.BeforeAll;

import stubs.pki.AllowedSitesServer;
import stubs.pki.PkiServer;
import stubs.pki.TestPki;
import stubs.pki.TokenWriter;
import stubs.pki.TsaServer;

/**
 * The agent as ClientCardManager starts it, without tray and updater: the SoftHSM card, the
 * certificate stores, the allowed-sites list and the API server, with the PKI, TSA and
 * allowed-sites stand-ins; started once for all REST tests and stopped when the JVM ends.
 */
abstract class AgentTestBase {

    /**
     * The card PIN sent in decrypt requests.
     */
    static final String PIN = "1111";
    /**
     * The only origin in the allowed-sites list served to the agent.
     */
    static final String ORIGIN = "http://127.0.0.1:8080";

    static Path dir;
    static TestPki pki;
    static TsaServer tsa;
    private static ApiServer server;
    private static final Client client = Client.create();

    static {
        // 120 000 ms, so a request waits up to two minutes for an answer.
        client.setReadTimeout(120_000);
    }

    @BeforeAll
    static synchronized void startAgent() throws Exception {
        // Later classes in the same JVM return here and reuse the running agent.
        if (server != null) {
            return;
        }
        dir = Paths.get(System.getProperty("softhsm.dir"));
        // The PKI is created in the parent folder of the path that TokenWriter.write returns.
        Path token = TokenWriter.write(Paths.get(System.getenv("SOFTHSM2_CONF")).getParent()).getParent();
        pki = TestPki.create(token);
        pki.writeTrustStore(Paths.get(AgentTestBase.class.getResource("/").toURI()));

        Path home = Files.createDirectories(dir.resolve("home"));
        Files.createDirectories(home.resolve("config"));
        Files.createDirectories(home.resolve("cache"));
        // A minimal PKCS11.properties that names only the test library as driver and sets
        // use_mscsp to false.
        Files.write(home.resolve("config/PKCS11.properties"),
                List.of("driver_lib=" + TokenWriter.LIBRARY, "use_mscsp=false"));
        // Both folders are set as system properties before Single.init and PropertiesLoader.init
        // are called.
        System.setProperty("md.cts.moldsign.home_dir", home.toString());
        System.setProperty("MoldSign.TempDir", Files.createDirectories(dir.resolve("tmp")).toString());
        Single.init();
        PropertiesLoader.init();

        PkiServer pkiServer = PkiServer.start(pki);
        tsa = TsaServer.start(pki);
        // The list is a jar signed with the codesign entry and holding only ORIGIN.
        AllowedSitesServer sites = AllowedSitesServer.start(AllowedSitesServer.accessList(pki.entry("codesign"), ORIGIN));

        IAIK.addAsProvider(false);
        JKSCacheCertificateProvider cacheProvider = new JKSCacheCertificateProvider(home.resolve("cache/cache.jks").toString());
        // The cache store is registered both as a provider, with false, and as the cache provider;
        // the trusted JKS provider is registered with true.
        GlobalCertificateProvider.get().registerProvider(cacheProvider, false);
        GlobalCertificateProvider.get().setCacheProvider(cacheProvider);
        GlobalCertificateProvider.get().registerProvider(new JKSTrustedCertificateProvider(), true);
        // The driver list is read back through PropertiesLoader from the file written above.
        CardReaderManager.get().loadDriverLibList(PropertiesLoader.readDrivers());
        CardReaderManager.get().startListeners();
        AllowedSites.startDownloadAllowedUrl();

        server = new ApiServer();
        server.start();
        // No @AfterAll stops the agent, so a shutdown hook stops the API server first, then the
        // listeners and the local servers.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            CardReaderManager.get().stopListening();
            sites.stop();
            tsa.stop();
            pkiServer.stop();
        }));

        // Waits up to 300 × 100 ms = 30 seconds until the allowed list exists and at least two
        // certificates with private keys are listed; after that it returns anyway and tests fail
        // later.
        for (int i = 0; i < 300 && (AllowedSites.getAllowedUrlList() == null || certificates(true).size() < 2); i++) {
            Thread.sleep(100);
        }
    }

    static List<CertificateModel> certificates(boolean onlyWithPrivateKey) {
        return client.resource(ConstStore.localBaseUrl).path("certificates").queryParam("onlyWithPrivateKey", String.valueOf(onlyWithPrivateKey))
                .accept(MediaType.APPLICATION_XML).get(CertificatesModel.class).getCertificateModel();
    }

    /**
     * The card certificate whose subject CN is the test PKI entry name.
     */
    static CertificateModel card(String name) {
        for (CertificateModel cert : certificates(true)) {
            // contains matches substrings, so a name that is the start of another, such as sign in
            // signer, returns whichever certificate comes first.
            if (cert.getSubjectDN().contains("CN=Test " + name)) {
                return cert;
            }
        }
        throw new AssertionError("no card certificate " + name);
    }

    /**
     * Returns the raw response so callers can check statuses and headers themselves.
     */
    static ClientResponse post(String path, Object input) {
        return client.resource(ConstStore.localBaseUrl).path(path).type(MediaType.APPLICATION_XML)
                .accept(MediaType.APPLICATION_XML).post(ClientResponse.class, input);
    }

    static ClientResponse get(URI location) {
        // A missing Location fails here rather than handing null to the client.
        assertNotNull(location);
        return client.resource(location).accept(MediaType.APPLICATION_XML).get(ClientResponse.class);
    }

    /**
     * POST, then GET of the Location, expecting 201 and 200.
     */
    static <T> T run(String path, Object input, Class<T> resultType) {
        ClientResponse created = post(path, input);
        // 201 means the job was accepted; its result is only read through the Location.
        assertEquals(201, created.getStatus());
        ClientResponse result = get(created.getLocation());
        // The message is built only on failure and shows the error header the agent set.
        assertEquals(200, result.getStatus(), () -> "error: " + result.getHeaders().getFirst("error"));
        return result.getEntity(resultType);
    }

    /**
     * Closes the PIN dialog the card asks with after a wrong PIN, once it shows.
     */
    static void cancelPinDialog() throws InterruptedException {
        // Checks all windows every 100 ms for up to 30 seconds; the WINDOW_CLOSING event closes
        // the dialog as the window's close button would.
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof EnterPinDialog && window.isVisible()) {
                    window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no PIN dialog");
    }
}
