/*
 * Shows a tray icon for one card slot. Its menu item opens that slot's card window, which is built
 * on the first click and refreshed before each showing. showTray does nothing when the icon image
 * is missing or a tray is already held. closeTray disposes the window, shuts the tray down and
 * nulls both fields, so a later showTray can start again.
 */
package md.cts.moldsign.clientcardmanager.ui.main;

import cargo.DartBoss;
import cargo.DartCallback;

import dorkbox.systemTray.Menu;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import svelte.ExpirationAlert;

public final class GnomeCardTray {

    private static final Logger logger = LoggerFactory.getLogger(GnomeCardTray.class);

    
    private static final URL tray_active     = GnomeTray.class.getResource("/tray_active32px_XP.png");
    private SystemTray systemTray = null;
    
    private MainScreen ms = null;

    public void showTray(Long slotGlobalId) {
        if (tray_active == null) {
            return;
        }
        
        // already shown
        if (systemTray != null) {
            return;
        }
        // Queued before the tray lookup, so the certificate check runs even if the tray then fails
        // to load.
        javax.swing.SwingUtilities.invokeLater(this::startRenewal);
        // Slot 7 gives "MoldTrayCard-7", so each slot asks for its own tray.
        String uniqueName = "MoldTrayCard-" + slotGlobalId;
        systemTray = SystemTray.get(uniqueName);
        if (systemTray == null) {
            logger.error("Unable to load SystemTray!");
            return;
        }

        systemTray.setImage(tray_active);

        Menu mainMenu = systemTray.getMenu();

        mainMenu.add(new MenuItem("Open Card", e -> {
            if (ms == null) {
                ms = new MainScreen(slotGlobalId); 
            }
            
            ms.refresh();
            
            ms.setVisible(true);
        }));
    }
    
    public void closeTray() {
        if (ms != null) {
            ms.dispose();
            ms = null;
        }
        if (systemTray != null) {
            systemTray.shutdown();
            systemTray = null;
        }
    }
    
    
    /**
     * Only an OK result shows alerts, and they are handed to the Swing event thread rather than
     * run inside the callback.
     */
    private void startRenewal() {
        DartBoss.startCheckCertificate(code -> {
            if (code == DartCallback.Code.OK) {
                javax.swing.SwingUtilities.invokeLater(ExpirationAlert::displayOneByOne);
            }            
        });
    }

}
