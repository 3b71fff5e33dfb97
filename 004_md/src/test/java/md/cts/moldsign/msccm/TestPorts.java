package md.cts.moldsign.msccm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

/**
 * Free ports for the agent the tests start (in-process agent or a stand-in), set as the
 * ConstStore settings before ConstStore is read: every test class touches HTTP first.
 */
public final class TestPorts {

    /**
     * Each port is free when probed and released at once, so another process could take it before
     * the agent binds.
     */
    public static final int HTTP = freePort();
    public static final int HTTPS = freePort();

    static {
        // HTTP is not a compile-time constant, so any read of it loads this class and runs this
        // block first.
        System.setProperty("md.gov.stisc.localBaseUrl", "http://127.0.0.1:" + HTTP);
        System.setProperty("md.gov.stisc.localHttpPort", Integer.toString(HTTP));
        System.setProperty("md.gov.stisc.localHttpsPort", Integer.toString(HTTPS));
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
