/*
 * Builds the application-wide tray icon with About, Diagnostic and Options entries, a separator
 * and Exit. Each entry creates a fresh dialog on every click and centres it on screen, and nothing
 * is kept in fields. A missing icon image makes the method return without logging, while a failed
 * tray load is logged.
 */
package md.cts.moldsign.clientcardmanager.ui.main;

import dorkbox.systemTray.Menu;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.Separator;
import dorkbox.systemTray.SystemTray;

import java.net.URL;
import java.util.ResourceBundle;

import md.cts.moldsign.clientcardmanager.start.ClientCardManager;
import md.cts.moldsign.clientcardmanager.ui.configuration.popups.ConfigurationDialogMain;
import md.cts.moldsign.clientcardmanager.ui.popups.AboutPageDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.DiagnosticDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GnomeTray {

    private static final Logger logger = LoggerFactory.getLogger(GnomeTray.class);

    /**
     * Loaded at class initialisation; a missing key throws MissingResourceException while the menu
     * is being built.
     */
    private static final ResourceBundle resource = ResourceBundle.getBundle("translations");
    
    private static final URL tray_inactive  = GnomeTray.class.getResource("/tray_inactive32px_XP.png");

    public static void showSystemTray() {
        if (tray_inactive == null) {
            return;
        }
        
        SystemTray systemTray = SystemTray.get("MoldTray");
        if (systemTray == null) {
            logger.error("Unable to load SystemTray!");
            return;
        }

        systemTray.setImage(tray_inactive);

        Menu mainMenu = systemTray.getMenu();

        mainMenu.add(new MenuItem(
                resource.getString("splashscreen.menu_item.help.about"), e -> {
                    // A null parent and false modal give a dialog with no owner that does not
                    // block the tray.
                    AboutPageDialog aboutPanel = new AboutPageDialog(null, false);
                    aboutPanel.setLocationRelativeTo(null);
                    aboutPanel.setVisible(true);
        }));

        mainMenu.add(new MenuItem(
                resource.getString("menu.menu_item.diagnostic"), e -> {
                    DiagnosticDialog dd = new DiagnosticDialog(null, false);
                    // Filled before it is shown, so the dialog opens with its data already in
                    // place.
                    dd.fillInformation();
                    dd.setLocationRelativeTo(null);
                    dd.setVisible(true);
        }));

        mainMenu.add(new MenuItem(
                resource.getString("splashscreen.menuitem.options"), e -> {
                    ConfigurationDialogMain cdm = new ConfigurationDialogMain(null, false);
                    cdm.initTabs();
                    cdm.setLocationRelativeTo(null);
                    cdm.setVisible(true);
        }));

        mainMenu.add(new Separator());

        mainMenu.add(new MenuItem("Exit", e -> {

            logger.info("Exit");

            // The icon is removed and the application stopped before System.exit(0) ends the JVM,
            // whatever other threads are still running.
            systemTray.shutdown();
            ClientCardManager.stopApplication();

            System.exit(0);
        }));
    
    }

}
