/*
 * Starts a child JVM whose main is this class's main; that main runs Updater.main against a
 * stubs.pki.UpdateServer offering a setup newer than SetupVersion.localTimeStamp. The child
 * presses Update, then exits with 1 when the download error label appears and 2 after about 30 s
 * without it. Exit 0 is what a setup that ran is expected to give. The good case must leave the
 * setup-ran marker; with a wrong hash the child must exit 1 and no marker may appear.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.UpdateServer;

/**
 * The updater as its main starts it, in its own JVM (a setup that ran ends it), against
 * stubs.pki.UpdateServer: the main of this class presses "Update" in the updater's window.
 */
class UpdaterTest {

    @Test
    void newerVersionIsDownloadedCheckedAndRunOnlyWithItsHash(@TempDir Path dir) throws Exception {
        assertEquals(0, install(dir.resolve("good"), false));
        Path marker = dir.resolve("good/setup-ran");
        // Waits up to 5 s (50 × 100 ms) because the setup may write its marker after the updater
        // has exited.
        for (int i = 0; i < 50 && !Files.exists(marker); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(marker), "setup did not run");

        assertEquals(1, install(dir.resolve("bad"), true));
        // A short grace period before checking that no setup wrote a marker.
        Thread.sleep(500);
        assertFalse(Files.exists(dir.resolve("bad/setup-ran")), "setup with a wrong hash ran");
    }

    private static int install(Path dir, boolean badHash) throws Exception {
        // Adding 1000 to the local timestamp makes the server's version newer, so the updater
        // offers it.
        UpdateServer server = UpdateServer.start(Files.createDirectories(dir), SetupVersion.localTimeStamp + 1000, badHash);
        try {
            // Uses the same java binary and class path; the base URL points at the stub server and
            // the temp dir keeps each case's download apart.
            Process updater = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dmd.gov.stisc.updateBaseUrl=http://127.0.0.1:" + UpdateServer.PORT + "/SetupFiles/",
                    "-DMoldSign.TempDir=" + dir, "-cp", System.getProperty("java.class.path"), UpdaterTest.class.getName())
                    .inheritIO().start();
            boolean ended = updater.waitFor(60, TimeUnit.SECONDS);
            // Forced destruction is harmless when the process has already ended.
            updater.destroyForcibly();
            // Asserted before exitValue, which throws IllegalThreadStateException for a process
            // that is still running.
            assertTrue(ended, "updater still running");
            return updater.exitValue();
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    /**
     * Starts the updater, presses "Update" and ends with 1 once the download error is shown.
     */
    public static void main(String[] args) throws Exception {
        // Updater.main must return for the polling below to run.
        Updater.main(args);
        AbstractButton update = null;
        // Polls up to 200 times, 100 ms apart; if no Update button appears, update stays null and
        // the method reference below throws NullPointerException.
        for (int i = 0; i < 200 && update == null; i++) {
            Thread.sleep(100);
            update = find(AbstractButton.class, b -> "Update".equals(b.getText()));
        }
        // The click runs on the event dispatch thread, and this thread waits for it.
        SwingUtilities.invokeAndWait(update::doClick);
        // Checks for the error label for about 30 s before giving up with 2.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(100);
            if (find(JLabel.class, l -> l.getText().contains("Error on downloading")) != null) {
                System.exit(1);
            }
        }
        System.exit(2);
    }

    private static <T extends Component> T find(Class<T> type, Predicate<T> match) {
        // Frames are searched in the order getFrames returns them, and the first match wins.
        for (Frame frame : Frame.getFrames()) {
            T found = find(frame, type, match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> match) {
        for (Component c : container.getComponents()) {
            // match only sees components already of the requested type.
            if (type.isInstance(c) && match.test(type.cast(c))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, match) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
