/*
 * Serves the agent's JAX-RS resources through one Jersey container mounted on two JDK listeners,
 * both bound to the loopback address. One listener is plain HTTP and the other is HTTPS, using a
 * key loaded from the classpath. start and stop are synchronized and share the two server fields,
 * which are null while the servers are not running. Both listeners hand requests to the same
 * cached thread pool.
 */
package md.cts.moldsign.clientcardmanager.server;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import md.cts.moldsign.clientcardmanager.server.services.Certificates;
import md.cts.moldsign.clientcardmanager.server.services.Decrypt;
import md.cts.moldsign.clientcardmanager.server.services.Encrypt;
import md.cts.moldsign.clientcardmanager.server.services.SafeDelete;
import md.cts.moldsign.clientcardmanager.server.services.Signature;
import md.gov.stisc.ConstStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API of the agent: Jersey on the JDK HTTP server, mounted at "/", on the loopback address,
 * HTTP on ConstStore.localHttpPort and HTTPS on ConstStore.localHttpsPort.
 */
public final class ApiServer {

    private static final Logger logger = LoggerFactory.getLogger(ApiServer.class);

    /**
     * TLS key of the HTTPS listener, shipped as a resource.
     */
    private static final String keyStoreResource = "/localhost.p12";
    /**
     * This password opens both the PKCS12 file and the private key inside it.
     */
    private static final char[] keyStorePassword = "changeit".toCharArray();

    /**
     * The container is shared by both listeners, so both ports serve the same resources.
     */
    private final HttpHandler handler;
    private HttpServer httpServer = null;
    private HttpsServer httpsServer = null;
    // Result requests block until the worker ends, PIN typing included, so every request gets its
    // own thread.
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public ApiServer() {
        // Only the classes listed here become resources, so a new service class must be added to
        // this list.
        ResourceConfig config = new ClassNamesResourceConfig(Hello.class, Signature.class, Encrypt.class, Decrypt.class,
                SafeDelete.class, Certificates.class);
        // Turns off the generated WADL description of the API.
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
        // Lets Jersey map the model classes to and from JSON.
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
        handler = ContainerFactory.createContainer(HttpHandler.class, config);
    }

    public synchronized void start() throws IOException {
        // Binding to loopback makes the ports reachable only from this machine.
        InetAddress host = InetAddress.getLoopbackAddress();

        // A backlog of 0 lets the system choose the queue length. Creating the server already
        // binds the port, so a port in use throws here.
        httpServer = HttpServer.create(new InetSocketAddress(host, ConstStore.localHttpPort), 0);
        httpServer.createContext("/", handler);
        httpServer.setExecutor(executor);

        httpsServer = HttpsServer.create(new InetSocketAddress(host, ConstStore.localHttpsPort), 0);
        // The configurator uses the context's default TLS parameters.
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        httpsServer.createContext("/", handler);
        httpsServer.setExecutor(executor);

        // Neither listener accepts requests until both have been created and configured.
        httpServer.start();
        httpsServer.start();
        logger.info("API server on http://{}:{}/ and https://{}:{}/", host.getHostAddress(), ConstStore.localHttpPort,
                host.getHostAddress(), ConstStore.localHttpsPort);
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream(keyStoreResource)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, keyStorePassword);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, keyStorePassword);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source select the platform defaults, so only
            // the key managers are set here.
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException ex) {
            // Wrapping security errors in IOException lets start declare a single checked
            // exception.
            throw new IOException(ex);
        }
    }

    /**
     * Called on Exit and again by the shutdown hook; the second call finds nothing to stop.
     */
    public synchronized void stop() {
        if (httpServer != null) {
            // A delay of 0 closes the listener without waiting for exchanges still in progress.
            httpServer.stop(0);
            httpServer = null;
        }
        if (httpsServer != null) {
            httpsServer.stop(0);
            httpsServer = null;
        }
        // shutdownNow interrupts threads still serving requests, including ones waiting on a
        // worker's result.
        executor.shutdownNow();
        logger.info("API server stopped");
    }
}
