/*
 * Runs the Verify tab's clients and SignatureInfoPanel against a real ApiServer in this JVM,
 * backed by a SoftHSM token from TokenWriter, a TestPki served by PkiServer, and IAIK as JCE
 * provider. startAgent first writes the token, trust store, home directory and PKCS11 properties
 * and sets the system properties, then initialises Single and PropertiesLoader. It then registers
 * certificate providers, starts the card listeners and the agent, and waits until the test signing
 * certificate is listed. Each test signs a temp file through SignaturesClient, then reads,
 * verifies or deletes signatures, or drives the panel by finding Swing components and capturing
 * modal dialogs by title. The whole class is skipped on a headless JVM.
 */
package md.cts.moldsign.msccm.rest.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import iaik.security.provider.IAIK;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTree;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.JKSCacheCertificateProvider;
import md.cts.cryptography.providers.JKSTrustedCertificateProvider;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.ApiServer;
import md.cts.moldsign.msccm.TestPorts;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.panels.SignatureInfoPanel;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.pkcs11.cards.CardReaderManager;
import md.gov.stisc.Single;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.PkiServer;
import stubs.pki.TestPki;
import stubs.pki.TokenWriter;

/**
 * The Verify tab's REST calls (signature info, verify, delete) against the agent started in this
 * process with the SoftHSM card; the XAdES files are signed through the same clients.
 */
class VerifyTabClientsTest {

    /**
     * Static because one agent and card serve all tests, started once in startAgent.
     */
    private static ApiServer agent;
    private static PkiServer pkiServer;

    /**
     * A fresh directory per test, so each test's a.txt and a.txt.xades start from nothing.
     */
    @TempDir
    Path tmp;

    @BeforeAll
    static void startAgent() throws Exception {
        // the agent's signing worker builds its PIN dialog even when the PIN is given
        assumeFalse(GraphicsEnvironment.isHeadless(), "signing through the agent needs a display");
        // free ports for the agent, set before ConstStore is read
        assertTrue(TestPorts.HTTP > 0);
        // The softhsm.dir system property must be set; Paths.get throws NullPointerException when
        // it is missing.
        final Path dir = Paths.get(System.getProperty("softhsm.dir"));
        TokenWriter.write(dir);
        final TestPki pki = TestPki.create(dir);
        // getResource("/") gives the root of the test class path, so the trust store is written
        // there.
        pki.writeTrustStore(Paths.get(VerifyTabClientsTest.class.getResource("/").toURI()));
        // Creating home/config and taking its parent makes home point to dir/home with config
        // inside it.
        final Path home = Files.createDirectories(dir.resolve("home/config")).getParent();
        Files.createDirectories(home.resolve("cache"));
        // Points the PKCS#11 driver at the SoftHSM library and sets use_mscsp to false.
        Files.write(home.resolve("config/PKCS11.properties"), List.of("driver_lib=" + TokenWriter.LIBRARY, "use_mscsp=false"));
        // These properties are set before Single.init and PropertiesLoader.init run below.
        System.setProperty("md.cts.moldsign.home_dir", home.toString());
        System.setProperty("MoldSign.TempDir", Files.createDirectories(dir.resolve("tmp")).toString());
        Single.init();
        PropertiesLoader.init();

        pkiServer = PkiServer.start(pki);
        IAIK.addAsProvider(false);
        // The JKS cache lives in the cache folder created above, and the same object is both
        // registered and made the cache provider.
        final JKSCacheCertificateProvider cache = new JKSCacheCertificateProvider(home.resolve("cache/cache.jks").toString());
        GlobalCertificateProvider.get().registerProvider(cache, false);
        GlobalCertificateProvider.get().setCacheProvider(cache);
        GlobalCertificateProvider.get().registerProvider(new JKSTrustedCertificateProvider(), true);
        // Drivers are read only after PropertiesLoader.init, from the properties written above.
        CardReaderManager.get().loadDriverLibList(PropertiesLoader.readDrivers());
        CardReaderManager.get().startListeners();
        agent = new ApiServer();
        agent.start();
        // Polls at most 300 times, 100 ms apart (about 30 s), for the test card; if it never
        // appears, setup still ends and the tests then fail on their own.
        for (int i = 0; i < 300 && card() == null; i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopAgent() {
        // agent stays null when setup ended before creating it, such as on a headless display.
        if (agent == null) {
            return;
        }
        // The agent is stopped before the card listeners and the PKI server it relies on.
        agent.stop();
        CardReaderManager.get().stopListening();
        pkiServer.stop();
    }

    /**
     * Asks the agent for its certificates and returns the first whose subject contains CN=Test
     * sign, or null, which is the condition the startup loop waits on.
     */
    private static CertificateModel card() throws ServerException {
        for (CertificateModel cert : new CertificatesClient().getCertificates(true)) {
            if (cert.getSubjectDN().contains("CN=Test sign")) {
                return cert;
            }
        }
        return null;
    }

    /**
     * A detached signature of data into signatureFile, a co-signature when the file exists.
     */
    private static List<XAdESSignatureModel> sign(String data, Path signatureFile) throws ServerException {
        // A SHA-256 detached XAdES with the card's certificate and the token's PIN; the same path
        // is given for both file arguments.
        final SignFileInputModel input = new SignFileInputModel(List.of(data), signatureFile.toString(), signatureFile.toString(), null, card(),
                SignFileInputModel.XADES, TokenWriter.PIN, SignFileInputModel.DETACHED, SignFileInputModel.SHA256, false);
        final SignaturesClient sc = new SignaturesClient();
        // The POST's Location is fetched once with signFileResult to obtain the signatures.
        return sc.signFileResult(sc.signFile(input, null).getLocation(), false).getSignatures();
    }

    private static List<XAdESSignatureModel> info(Path signatureFile) throws ServerException {
        final SignaturesClient sc = new SignaturesClient();
        // Follows the same pattern: post the request, then read the result from its Location.
        return sc.signatureFileResult(sc.getSignatureInfo(new GetSignatureFileInputModel(signatureFile.toString())).getLocation()).getSignatures();
    }

    private static boolean verify(Path signatureFile, String data, String id) throws ServerException {
        final VerifyFileClient vfc = new VerifyFileClient();
        // The id selects which signature in the file is verified; only its validity flag is
        // returned.
        return vfc.verifySignedFileGet(vfc.verifySignedFilePost(new VerifySignedFileInputModel(List.of(data), signatureFile.toString(), id)).getLocation()).isValid();
    }

    @Test
    void infoVerifyAndDeleteOfASignedFile() throws Exception {
        final String data = Files.write(tmp.resolve("a.txt"), "content".getBytes(StandardCharsets.UTF_8)).toString();
        final Path signatureFile = tmp.resolve("a.txt.xades");
        sign(data, signatureFile);
        sign(data, signatureFile);

        final List<XAdESSignatureModel> both = info(signatureFile);
        // Signing twice into the same file gives two signatures.
        assertEquals(2, both.size());
        assertTrue(both.get(0).getSigner().getSubjectDN().contains("CN=Test sign"));
        // The reference holds only the file name as file:/a.txt, not the temp path.
        assertTrue(both.get(0).getReferences().stream().anyMatch(r -> "file:/a.txt".equals(r.getReference())));
        assertTrue(verify(signatureFile, data, both.get(0).getId()));

        final SignaturesClient sc = new SignaturesClient();
        // The source and destination are the same file, so the deletion rewrites it, and the
        // result lists the signatures left.
        final List<XAdESSignatureModel> left = sc.deleteSignatureResult(sc.deleteSignature(
                new DeleteSignatureInputModel(signatureFile.toString(), signatureFile.toString(), both.get(0).getId())).getLocation()).getSignatures();
        assertEquals(1, left.size());
        // Reading the file again shows the deletion was written to disk and that the second
        // signature is the one kept.
        assertEquals(both.get(1).getId(), info(signatureFile).get(0).getId());

        // Changing the data after signing must make verification return false rather than throw.
        Files.write(Paths.get(data), "changed".getBytes(StandardCharsets.UTF_8));
        assertFalse(verify(signatureFile, data, both.get(1).getId()));
    }

    @Test
    void refusedRequestGivesTheAgentsMessage() throws Exception {
        final String data = Files.write(tmp.resolve("a.txt"), "content".getBytes(StandardCharsets.UTF_8)).toString();
        final Path signatureFile = tmp.resolve("a.txt.xades");
        sign(data, signatureFile);

        // An unknown id is refused by the agent, and the client throws its message as a
        // ServerException.
        final ServerException ex = assertThrows(ServerException.class, () -> verify(signatureFile, data, "no-such-id"));
        assertEquals("Signature not found", ex.getMessage());
    }

    @Test
    void verifyTabCleanThenDeleteAsksForASignature() throws Exception {
        final String data = Files.write(tmp.resolve("a.txt"), "content".getBytes(StandardCharsets.UTF_8)).toString();
        final Path signatureFile = tmp.resolve("a.txt.xades");
        sign(data, signatureFile);
        final SignatureInfoPanel panel = new SignatureInfoPanel(null);
        // "-verify" loads the file's signatures into the panel's tree.
        panel.setSelectedFile("-verify", signatureFile.toString());
        // find searches depth-first and returns the first JTree.
        find(panel, JTree.class, null).setSelectionRow(0);

        // Buttons are found by their translated label, so the test follows the default locale's
        // translations bundle.
        find(panel, AbstractButton.class, text("btn.clean")).doClick();

        // After clean drops the selection, delete must show the "please select" dialog;
        // dialogTitle runs the click off the test thread because the dialog is modal.
        assertEquals(text("sign.err_msg.please_select_signature"), dialogTitle(find(panel, AbstractButton.class, text("btn.deletesignature"))::doClick));
    }

    @Test
    void verifyTabListsSignaturesOfAReferenceWithAHost() throws Exception {
        final String data = Files.write(tmp.resolve("a.txt"), "content".getBytes(StandardCharsets.UTF_8)).toString();
        final Path signatureFile = tmp.resolve("a.txt.xades");
        sign(data, signatureFile);
        Files.writeString(signatureFile, Files.readString(signatureFile).replace("\"file:/a.txt\"", "\"file://host/a.txt\""));
        final SignatureInfoPanel panel = new SignatureInfoPanel(null);

        panel.setSelectedFile("-verify", signatureFile.toString());

        // One visible row means the signature of the rewritten reference is still listed.
        assertEquals(1, find(panel, JTree.class, null).getRowCount());
    }

    @Test
    void verifyTabUnreadableFileShowsTheErrorAndDropsTheOldSignatures() throws Exception {
        final String data = Files.write(tmp.resolve("a.txt"), "content".getBytes(StandardCharsets.UTF_8)).toString();
        final Path signatureFile = tmp.resolve("a.txt.xades");
        sign(data, signatureFile);
        final Path bad = Files.write(tmp.resolve("b.xades"), "not xml".getBytes(StandardCharsets.UTF_8));
        final SignatureInfoPanel panel = new SignatureInfoPanel(null);
        panel.setSelectedFile("-verify", signatureFile.toString());

        // Selecting an unreadable file after a good one must show the failure dialog and then
        // empty the tree.
        assertEquals(text("sign.err_msg.sign_failed"), dialogTitle(() -> panel.setSelectedFile("-verify", bad.toString())));
        assertEquals(0, find(panel, JTree.class, null).getRowCount());
    }

    private static String text(String key) {
        // getBundle uses the default locale, as the panel's labels do.
        return ResourceBundle.getBundle("translations").getString(key);
    }

    /**
     * When text is given, every component of the type is cast to AbstractButton, so text must be
     * null for any other type or a ClassCastException follows.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            // Depth-first search: a match on this level is checked before descending, and the
            // first hit at any depth returns.
            final T found = component instanceof Container ? find((Container) component, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs the action, closes the message dialog it shows and gives that dialog's title (null when none shows).
     */
    private static String dialogTitle(Runnable action) throws Exception {
        // runAsync runs the action in the common pool, so the test thread can look for the dialog
        // while the modal call blocks.
        final CompletableFuture<Void> done = CompletableFuture.runAsync(action);
        while (!done.isDone()) {
            // Every 100 ms, the first showing JDialog is disposed, which lets the blocked modal
            // call return.
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    window.dispose();
                    // Waits up to 10 s for the action to finish; a failure in it is rethrown
                    // wrapped in ExecutionException.
                    done.get(10, TimeUnit.SECONDS);
                    return ((JDialog) window).getTitle();
                }
            }
            Thread.sleep(100);
        }
        // When no dialog appeared, get rethrows any failure of the action before null is returned.
        done.get();
        return null;
    }
}
