/*
 * Writes a SoftHSM token once, loads its PKCS#11 library into the shared CardReaderManager and
 * waits for the first card event to learn the slot's global id, which the test passes to
 * MainPanel. After a refresh, the panel is compared with the token info read directly from the
 * same slot and with the certificate names in its two tables. Helpers search the Swing component
 * tree: fields are found by the translated text of the label pointing at them, and tables are
 * found by type.
 */
package md.cts.moldsign.clientcardmanager.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import iaik.pkcs.pkcs11.TokenInfo;
import iaik.security.provider.IAIK;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.observers.CardReaderEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.pki.TokenWriter;

/**
 * The card window's panel for the SoftHSM token of stubs.pki.TokenWriter.
 */
class MainPanelTest {

    /**
     * Set once in insertCard; it stays null if the class setup failed.
     */
    private static Long slotGlobalId;

    @BeforeAll
    static void insertCard() throws Exception {
        // TokenWriter writes into the folder of the config named by SOFTHSM2_CONF; if that
        // variable is unset, Paths.get receives null and throws.
        TokenWriter.write(Paths.get(System.getenv("SOFTHSM2_CONF")).getParent());
        IAIK.addAsProvider(false);
        BlockingQueue<CardReaderEvent> events = new LinkedBlockingQueue<>();
        // The observer is registered before the driver is loaded and the listeners start, so the
        // token's insert event cannot be missed.
        CardReaderManager.get().registerCardActionObserver(events::add);
        CardReaderManager.get().loadDriver(TokenWriter.LIBRARY);
        CardReaderManager.get().startListeners();
        // Waits at most 20 seconds; poll returns null on timeout, which the next assertion turns
        // into a failure.
        CardReaderEvent event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull(event, "no card event");
        slotGlobalId = event.getSlotGlobalId();
    }

    @AfterAll
    static void removeCard() {
        // Listeners stop before the drivers are removed.
        CardReaderManager.get().stopListening();
        CardReaderManager.get().removeAllDrivers();
    }

    @Test
    void refreshShowsTheTokenAndItsCertificatesByPolicy() throws Exception {
        MainPanel panel = new MainPanel(slotGlobalId);
        panel.refreshCardInfo();

        CardReader reader = CardReaderManager.get().getSlotByGlobalId(slotGlobalId);
        TokenInfo info = reader.getToken().getTokenInfo();
        // Expected values come from the same slot's token info; the serial number is compared
        // after trimming.
        assertEquals(info.getSerialNumber().trim(), field(panel, "cardinfopanel.serial_number").getText());
        assertEquals(info.getFirmwareVersion().toString(), field(panel, "cardinfopanel.card_version").getText());
        assertEquals("OK", panel.jtfPinStatus.getText());
        assertEquals("OK", panel.jtfPukStatus.getText());

        // tabs of the OID file after the general profile: signature, encryption
        List<JTable> tabs = all(panel, JTable.class);
        // Exactly two tables, in component order: the first holds signature certificates, the
        // second holds encryption certificates.
        assertEquals(2, tabs.size());
        // names sorts its result, so row order in the table does not matter.
        assertEquals(List.of("Test expiring", "Test sign"), names(tabs.get(0)));
        assertEquals(List.of("Test encrypt"), names(tabs.get(1)));
    }

    /**
     * The field that the label with this translation key names.
     */
    private static JTextField field(MainPanel panel, String key) {
        String text = ResourceBundle.getBundle("translations").getString(key);
        for (JLabel label : all(panel, JLabel.class)) {
            if (text.equals(label.getText())) {
                // Assumes labelFor is a text field; a null labelFor returns null and fails at
                // getText.
                return (JTextField) label.getLabelFor();
            }
        }
        throw new AssertionError("no label " + key);
    }

    private static List<String> names(JTable table) {
        List<String> names = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            // Column 1 holds a name followed by a space and a bracket, so Test sign (x) becomes
            // Test sign; without the bracket indexOf gives -1 and substring throws.
            String name = String.valueOf(table.getValueAt(row, 1));
            names.add(name.substring(0, name.indexOf(" (")));
        }
        names.sort(null);
        return names;
    }

    private static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first in component order; a matching component is not searched inside, so a
        // JTable's own children are never visited.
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
