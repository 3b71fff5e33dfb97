/*
 * Checks how the Encrypt/decrypt and Safe delete panels take a command-line operation and file
 * through setSelectedFile, with no agent involved. Each encryption operation becomes the panel
 * mode with the file stored as an absolute path, and the delete panel lists a file given twice
 * only once.
 */
package md.cts.moldsign.msccm.panels.tabs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The command-line operations of the Encrypt/decrypt and Safe delete tabs.
 */
class TabsPresetTest {

    @Test
    void encryptDecryptOperationsSelectTheirModeAndFile() {
        final EncryptionDecryptionPanel panel = new EncryptionDecryptionPanel();
        // One panel is reused, so each call must replace the mode and file left by the previous
        // operation.
        for (String operation : Arrays.asList("-decr_cert", "-encr_cert", "-decr_pass", "-encr_pass")) {
            panel.setSelectedFile(operation, operation + ".bin");

            assertEquals(operation, panel.getMode());
            assertEquals(new File(operation + ".bin").getAbsolutePath(), panel.getFile());
        }
    }

    @Test
    void deleteOperationOnlyListsTheFile() {
        final File file = new File("secret.txt");
        final SafeDeletePanel panel = new SafeDeletePanel();

        panel.setSelectedFile("-delete", file.getPath());
        // The repeated call with the same path checks that a duplicate is not added.
        panel.setSelectedFile("-delete", file.getPath());

        assertEquals(Arrays.asList(file.getAbsolutePath()), panel.getFiles());
    }
}
