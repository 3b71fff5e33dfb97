/*
 * Starts the desktop client: installs the FlatLaf light look, sets the default locale from the
 * "Locale" properties, then builds and shows MainScreen on the Swing event thread, passing the
 * command-line arguments through.
 */
package md.cts.moldsign.msccm;

import com.formdev.flatlaf.FlatLightLaf;

import java.util.Locale;

import javax.swing.SwingUtilities;

import md.cts.moldsign.msccm.properties.PropertiesLoader;
import md.melvebex.WaitDlg;
import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoldSignClientCardManagement {

    private static final Logger logger = LoggerFactory.getLogger(MoldSignClientCardManagement.class);

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        logger.info("main start");

        FlatLightLaf.setup();

        // An absent property gives an empty tag and so the root locale; the default must be set
        // before MainScreen loads its translations bundle.
        String locale = PropertiesLoader.getProperties("Locale").getProperty("Locale", "");
        logger.info("locale={}", locale);
        Locale.setDefault(new Locale(locale));

        startUI(args);

        logger.info("main done");
    }

    private static void startUI(String[] args) {
        SwingUtilities.invokeLater(() -> {
            MainScreen ms = new MainScreen(args);
            ms.setLocationRelativeTo(null);
            ms.setVisible(true);
            WaitDlg.display(ms);
        });
    }

    static {
        // Runs once when the class is initialized, before main starts.
        Single.init();
    }
}
