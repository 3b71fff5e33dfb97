/*
 * Starts an ApiServer and checks that /hello answers hello over plain HTTP and over HTTPS with the
 * key shipped as localhost.p12. It also checks that ClientCardManager's private checkDuplicate
 * reports true only while the server holds its ports, calling it by reflection before, during and
 * after the server's life. stop is called twice in the finally block, so a second stop must not
 * throw.
 */
package md.cts.moldsign.clientcardmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.gov.stisc.ConstStore;

import org.junit.jupiter.api.Test;

class ApiServerTest {

    @Test
    void answersHelloOnBothPortsAndAStartSeesThemTaken() throws Exception {
        // Reflection reaches the private static method; invoke takes null because there is no
        // instance.
        Method checkDuplicate = ClientCardManager.class.getDeclaredMethod("checkDuplicate");
        checkDuplicate.setAccessible(true);
        // Nothing may be listening before start, or the later true could come from another
        // process.
        assertFalse((Boolean) checkDuplicate.invoke(null));

        ApiServer server = new ApiServer();
        server.start();
        try {
            assertEquals("hello", read((HttpURLConnection) new URL("http://127.0.0.1:" + ConstStore.localHttpPort + "/hello").openConnection()));

            HttpsURLConnection https = (HttpsURLConnection) new URL("https://127.0.0.1:" + ConstStore.localHttpsPort + "/hello").openConnection();
            // The socket factory's trust managers hold only the shipped store's certificates, so
            // the handshake checks the server's key against that store.
            https.setSSLSocketFactory(trustingShippedKey().getSocketFactory());
            assertEquals("hello", read(https));

            assertTrue((Boolean) checkDuplicate.invoke(null));
        } finally {
            server.stop();
            server.stop();
        }
        assertFalse((Boolean) checkDuplicate.invoke(null));
    }

    private static String read(HttpURLConnection con) throws Exception {
        // Any status other than 200 fails before the body is read.
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static SSLContext trustingShippedKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = ApiServer.class.getResourceAsStream("/localhost.p12")) {
            // Opened with the store's fixed password; a missing resource passes null, which load
            // treats as a request for a new empty store.
            ks.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No key managers and the default random source: the context is only used to verify the
        // server.
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }
}
