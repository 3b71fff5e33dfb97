/*
 * Checks that the options panels write their settings to the properties files under the
 * application data directory. Each test copies the default files it needs from the test resources
 * into a fresh temp home. It then points Single.appDataDirectory at that home and calls
 * PropertiesLoader.init, in that order. After that it drives the panels through the Swing
 * components that all finds, and reads the files back with read.
 */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.gov.stisc.Single;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptionsSaveTest {

    @TempDir
    Path home;

    @Test
    void savedLanguageAndProxyAreWhatTheNextStartReads() throws Exception {
        Path config = Files.createDirectories(home.resolve("config"));
        // Files.copy fails if a target already exists, so this relies on a fresh temp directory
        // for each test.
        for (String name : new String[] {"PKCS11", "Locale"}) {
            try (InputStream in = OptionsSaveTest.class.getResourceAsStream("/config/" + name + ".properties")) {
                Files.copy(in, config.resolve(name + ".properties"));
            }
        }
        // Set before init, so the loader reads the copied files.
        Single.appDataDirectory = home.toString();
        PropertiesLoader.init();

        LanguageConfigurationPanel language = new LanguageConfigurationPanel();
        // Index 1 is expected to be saved as the locale ro.
        all(language, JComboBox.class).get(0).setSelectedIndex(1);
        ProxyConfigurationPanel proxy = new ProxyConfigurationPanel();
        JCheckBox useProxy = all(proxy, JCheckBox.class).get(0);
        useProxy.setSelected(true);
        // The first text field is taken as the host and the second as the port, by their order in
        // the panel.
        all(proxy, JTextField.class).get(0).setText("proxy.test");
        all(proxy, JTextField.class).get(1).setText("3128");
        language.onSaveConfiguration();
        proxy.onSaveConfiguration();

        assertEquals("ro", read(config.resolve("Locale.properties")).getProperty("Locale"));
        Properties pkcs11 = read(config.resolve("PKCS11.properties"));
        assertEquals("true", pkcs11.getProperty("http_proxy_use"));
        assertEquals("proxy.test", pkcs11.getProperty("http_proxy_url"));
        assertEquals("3128", pkcs11.getProperty("http_proxy_port"));
        // The unrelated use_mscsp key is expected to stay false after the proxy save.
        assertEquals("false", pkcs11.getProperty("use_mscsp"));
        // Saving with the proxy on also sets the JVM-wide http.proxyHost property.
        assertEquals("proxy.test", System.getProperty("http.proxyHost"));

        useProxy.setSelected(false);
        proxy.onSaveConfiguration();
        assertEquals("false", read(config.resolve("PKCS11.properties")).getProperty("http_proxy_use"));
        // Unticking and saving again removes http.proxyHost from the system properties.
        assertNull(System.getProperty("http.proxyHost"));
    }

    @Test
    void okSavesTheLanguageWhenTheDriverFileIsMissing() throws Exception {
        Path config = Files.createDirectories(home.resolve("config"));
        // Only Locale.properties is copied, so PKCS11.properties is absent when OK is pressed.
        try (InputStream in = OptionsSaveTest.class.getResourceAsStream("/config/Locale.properties")) {
            Files.copy(in, config.resolve("Locale.properties"));
        }
        Single.appDataDirectory = home.toString();
        PropertiesLoader.init();

        ConfigurationDialogMain dialog = new ConfigurationDialogMain(null, false);
        dialog.initTabs();
        all(all(dialog, LanguageConfigurationPanel.class).get(0), JComboBox.class).get(0).setSelectedIndex(1);
        // The OK button is found by its translated label from the translations bundle.
        String ok = ResourceBundle.getBundle("translations").getString("button.ok");
        all(dialog, JButton.class).stream().filter(b -> ok.equals(b.getText())).findFirst().orElseThrow().doClick();

        assertEquals("ro", read(config.resolve("Locale.properties")).getProperty("Locale"));
    }

    private static Properties read(Path file) throws Exception {
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            props.load(in);
        }
        return props;
    }

    /**
     * Lists, depth-first, every component of the given type; a matching component's own children
     * are not searched, and get(0) is the first match in tree order.
     */
    private static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            } else if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }
}
