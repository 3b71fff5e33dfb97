package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.UpdateServer;

class UpdaterTest {

    @Test
    void versionCheckFindsNewerServedVersion(@TempDir Path dir) throws Exception {
        System.setProperty("md.gov.stisc.updateBaseUrl", "http://127.0.0.1:" + UpdateServer.PORT + "/SetupFiles/");
        long served = SetupVersion.localTimeStamp + 1000;
        UpdateServer server = UpdateServer.start(dir, served, false);
        try {
            Single.init();
            Updater.startCheckVersion();
            for (int i = 0; i < 100 && SetupVersion.timestamp == 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            server.stop();
        }
        assertEquals(served, SetupVersion.timestamp);
        assertTrue(SetupVersion.timestamp > SetupVersion.localTimeStamp);
        assertEquals("MoldSign-setup-" + served + ".sh", SetupVersion.fileName);
    }
}
