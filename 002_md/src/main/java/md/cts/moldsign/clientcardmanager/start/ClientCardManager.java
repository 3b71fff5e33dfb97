/*
 * Starts the desktop client. It sets up look and feel, proxy settings, properties and the default
 * locale. It then stops early if another instance already answers on the local HTTP or HTTPS port.
 * Otherwise it starts the version check and the system tray, registers security and certificate
 * providers, and starts card reader listening. Last, it launches the allowed-sites download and
 * the local API server, then adds a shutdown hook. The static server field links startApplication
 * with stopApplication, which the hook calls.
 */
package md.cts.moldsign.clientcardmanager.start;

import com.formdev.flatlaf.FlatLightLaf;

import iaik.security.provider.IAIK;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.JKSCacheCertificateProvider;
import md.cts.cryptography.providers.JKSTrustedCertificateProvider;
import md.cts.cryptography.providers.MSCSPSecurityProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.server.AllowedSites;
import md.cts.moldsign.clientcardmanager.server.ApiServer;
import md.cts.moldsign.clientcardmanager.ui.main.GnomeTray;
import md.cts.pkcs11.cards.CardReaderManager;
import md.gov.stisc.ConstStore;
import md.gov.stisc.Single;
import md.gov.stisc.Updater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientCardManager {

    /**
     * Loaded once when the class initializes. The REST services use it to turn exception message
     * keys into readable text.
     */
    public static final ResourceBundle exceptionBundle = ResourceBundle.getBundle("error_messages");
    private final static Logger logger = LoggerFactory.getLogger(ClientCardManager.class);

    private static ApiServer server;

    static {
        // Runs before main, so Single's state (platform flag, app data directory) is ready for the
        // startup steps.
        Single.init();
    }

    public static void main(final String[] args)
    {
        logger.info("main start");

        FlatLightLaf.setup();

        setupProxy();

        //set properties
        PropertiesLoader.init();

        // The locale code comes from the "Locale" properties, with an empty default when the key
        // is absent.
        final String locale = PropertiesLoader.getProperties("Locale").getProperty("Locale", "");
        Locale.setDefault(new Locale(locale));

        PropertiesLoader.setHttpProxy();

        //check for duplicate run
        if(checkDuplicate())
        {
            // A running instance was detected, so this one returns before showing a tray or
            // opening ports.
            logger.info("duplicate. main done");
            return;
        }

        //start version check
        Updater.startCheckVersion();

        // The tray is built on the Swing event thread, while the rest of startup continues on the
        // main thread.
        SwingUtilities.invokeLater(GnomeTray::showSystemTray);

        startApplication();
        logger.info("main done");
    }

    /**
     * Probes by connecting, with a 1 second timeout, first to the HTTP port and then to the HTTPS
     * port. A successful connect means something is listening, so it returns false at once. Any
     * exception counts as "free". The result is true only when both connects fail.
     */
    private static boolean checkPortsAvailable()
    {
        logger.info("Checking port availability");
        try {
            InetSocketAddress sockAddress = new InetSocketAddress(ConstStore.localHostServer, ConstStore.localHttpPort);
            // NO_PROXY makes the probe go straight to the local host, not through the system
            // proxies enabled in setupProxy.
            Socket tempSocket = new Socket(Proxy.NO_PROXY);
            tempSocket.connect(sockAddress, 1000);
            logger.info("NotOk. Port 18480 in use");
            tempSocket.close();
            return false;
        }
        catch(Exception ex)
        {
            logger.info("Ok. Port 18480 NOT in use");
        }
        try {
            InetSocketAddress sockAddress = new InetSocketAddress(ConstStore.localHostServer, ConstStore.localHttpsPort);
            Socket tempSocket = new Socket(Proxy.NO_PROXY);
            tempSocket.connect(sockAddress, 1000);
            logger.info("NotOk. Port 18443 in use");
            tempSocket.close();
            return false;
        }
        catch(Exception ex)
        {
            logger.info("Ok. Port 18443 NOT in use");
            return true;
        }
    }

    private static void setupProxy(){
        // Local addresses are excluded so traffic to the local server bypasses any system proxy.
        System.setProperty("http.nonProxyHosts", "127.0.0.1|localhost|" + ConstStore.localHostServer);
        System.setProperty("java.net.useSystemProxies", "true");

        try
        {
            // Resolves the proxies for one reference URL only to log them. For a direct connection
            // the address is null. Any failure is logged and startup continues.
            final List<Proxy>  list = ProxySelector.getDefault().select(new URI(ConstStore.proxySelectorUrl));
            for (Proxy proxy : list) {
                logger.info("proxy type: {}", proxy.type());

                final InetSocketAddress addr = (InetSocketAddress) proxy.address();
                if(addr == null)
                {
                    logger.info("No Proxy");
                }
                else
                {
                    logger.info("proxy hostname: {}", addr.getHostName());
                    logger.info("proxy port: {}", addr.getPort());
                }
            }
        }
        catch(Exception ex)
        {
            logger.error("", ex);
        }
    }

    /**
     * Reports a duplicate when either local port is already in use.
     */
    private static boolean checkDuplicate()
    {
        logger.info("checkDuplicate");
        if(checkPortsAvailable()) {
            // all good - ports are not in use
            return false;
        }
        else {
            return true;
        }
    }

    private static void startApplication() {
        logger.info("IAIK.addAsProvider()");
        IAIK.addAsProvider(false);

        // The MSCSP provider is used only on Windows when the properties enable it. It is
        // registered both for security operations and as a certificate source.
        if(Single.isWindows && PropertiesLoader.useMscsp())
        {
            MSCSPSecurityProvider msCspSecurityProvider = new MSCSPSecurityProvider();
            SecurityOperationsProviderManager.registerProvider("MSCSP", msCspSecurityProvider);
            GlobalCertificateProvider.get().registerProvider(msCspSecurityProvider, false);
        }

        // The keystore sits in the app data "cache" folder. The same instance is registered as a
        // certificate source and also set as the global cache provider.
        JKSCacheCertificateProvider cacheProvider =
                new JKSCacheCertificateProvider(Single.appDataDirectory.concat("/cache/cache.jks"));
        GlobalCertificateProvider.get().registerProvider(cacheProvider, false);
        GlobalCertificateProvider.get().setCacheProvider(cacheProvider);

        GlobalCertificateProvider.get().registerProvider(new JKSTrustedCertificateProvider(), true);

        CardManager cardManager = new CardManager();

        // The observer is registered before drivers load and listeners start, so it receives the
        // events produced once listening begins.
        CardReaderManager.get().registerCardActionObserver(cardManager);

        Collection<String> driverLibs = PropertiesLoader.readDrivers();
        CardReaderManager.get().loadDriverLibList(driverLibs);
        CardReaderManager.get().startListeners();

        //start allowed url download
        AllowedSites.startDownloadAllowedUrl();

        startApiServer();
        setupOnExitHandler();
    }

    private static void startApiServer(){
        try {
            // If start throws an IOException it is only logged. Startup still goes on to register
            // the shutdown hook.
            server = new ApiServer();
            server.start();
        }
        catch (IOException ex) {
            logger.error("", ex);
        }
    }

    /**
     * Stops card reader listening first, then the API server. It uses the server created in
     * startApiServer.
     */
    public static void stopApplication(){
        CardReaderManager.get().stopListening();
        server.stop();
    }

    private static void setupOnExitHandler()
    {
        // The hook runs stopApplication when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(ClientCardManager::stopApplication));
    }
}
