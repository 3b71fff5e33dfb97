/*
 * Checks that AllowedSites accepts a downloaded list only from a jar signed by the certificate in
 * the written trust store. Each case starts a local server for one jar, runs the download, stops
 * the server and reads the list back. An unsigned jar and a jar signed by the untrusted entry both
 * leave the list null. With the codesign signer, the comment line and the empty line are dropped
 * and the two patterns are kept in order.
 */
package md.cts.moldsign.clientcardmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import iaik.security.provider.IAIK;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import md.gov.stisc.Single;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.AllowedSitesServer;
import stubs.pki.TestPki;

class AllowedSitesTest {

    /**
     * A regular expression for https origins under gov.md, used as a line of the list.
     */
    private static final String PATTERN = "https://([a-z0-9-]+\\.)*gov\\.md";

    @TempDir
    Path home;

    @Test
    void takesTheListOnlyFromAJarSignedByATrustedCertificate() throws Exception {
        TestPki pki = TestPki.create(Paths.get(System.getProperty("softhsm.dir"), "pki"));
        // The trust store is written into the root of the test classpath.
        pki.writeTrustStore(Paths.get(AllowedSitesTest.class.getResource("/").toURI()));
        IAIK.addAsProvider(false);
        // Points the agent's data folder at a fresh temporary directory, so no list from an
        // earlier run is present.
        Single.appDataDirectory = home.toString();

        assertNull(download(AllowedSitesServer.accessList(null, PATTERN)));
        assertNull(download(AllowedSitesServer.accessList(pki.entry("untrusted"), PATTERN)));
        assertEquals(List.of(PATTERN, "http://127\\.0\\.0\\.1:8080"),
                download(AllowedSitesServer.accessList(pki.entry("codesign"), "# web sites", PATTERN, "", "http://127\\.0\\.0\\.1:8080")));
    }

    private static List<String> download(byte[] jar) throws Exception {
        AllowedSitesServer server = AllowedSitesServer.start(jar);
        try {
            AllowedSites.downloadAllowedUrl();
        } finally {
            // Stopped even when the download throws, so the next case can start its own server.
            server.stop();
        }
        // Read after the server has stopped, so the result is whatever the download left.
        return AllowedSites.getAllowedUrlList();
    }
}
