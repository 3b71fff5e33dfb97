/*
 * Builds the main application window: a banner image above a four-tab pane for signing, verifying,
 * encryption and decryption, and safe deletion, each tab backed by a TabPanel kept in a map keyed
 * by tab index. The no-argument constructor sets global tab look defaults, lays out the frame,
 * then creates and adds the panels. The argument constructor runs all of that first and then,
 * given an operation and a file name, picks the matching panel, hands it both strings and brings
 * its tab to the front. Closing the window exits the program.
 */
package md.cts.moldsign.msccm;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

import md.cts.moldsign.msccm.panels.SignMultipleFilesPanel;
import md.cts.moldsign.msccm.panels.SignatureInfoPanel;
import md.cts.moldsign.msccm.panels.tabs.EncryptionDecryptionPanel;
import md.cts.moldsign.msccm.panels.tabs.SafeDeletePanel;
import md.melvebex.Resource;
import md.gov.stisc.SetupVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainScreen extends JFrame {

    private static final Logger logger = LoggerFactory.getLogger(MainScreen.class);
    /**
     * Keys into panels; initTabs adds the tabs in this same order, so each key also equals that
     * tab's index in tabMenu.
     */
    private static final Integer SIGN_TAB = 0;
    private static final Integer VERIFY_TAB = 1;
    private static final Integer ENCRYPT_DECRYPT_TAB = 2;
    private static final Integer SAFE_DELETE_TAB = 3;
    private final ResourceBundle resource = ResourceBundle.getBundle("translations");
    /**
     * Filled only by initTabs; the argument constructor looks panels up here, so it depends on
     * this() having run first.
     */
    private final Map<Integer, TabPanel> panels = new HashMap<>(4);
    private JTabbedPane tabMenu;

    /**
     * Creates new form
     */
    public MainScreen() {
        // The order matters: setUI must change the UIManager defaults before initComponents
        // creates the tab pane, and initTabs uses tabMenu, which stays null until initComponents
        // has run.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setUI();
        initComponents();
        initTabs();
    }

    public MainScreen(String[] args) {
        this();

        // an operation is only handled together with its file argument
        if (args.length > 1) {
            String operation = args[0];
            String fileName = args[1];
            // Trimming and lowercasing lets " -SIGN " match "-sign"; the file name keeps its case.
            operation = operation.trim().toLowerCase();

            // Stays null for an unknown operation, in which case the window opens on its first tab
            // with no file set.
            TabPanel selectedPanel = null;

            if ("-sign".equals(operation)) {
                selectedPanel = panels.get(SIGN_TAB);

                if (fileName.toLowerCase().contains("moldsign://".toLowerCase())) {
                    fileName = fileName.replaceAll("(?i)moldsign://", "");
                    fileName = fileName.substring(0, fileName.length() - 1);
                }
            }

            if ("-verify".equals(operation)) {
                selectedPanel = panels.get(VERIFY_TAB);
            }

            // All four encryption and decryption operations open the same tab; the operation
            // string goes to the panel with the file so it can tell them apart.
            if ("-encr_pass".equals(operation)) {
                selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
            }

            if ("-decr_pass".equals(operation)) {
                selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
            }

            if ("-encr_cert".equals(operation)) {
                selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
            }

            if ("-decr_cert".equals(operation)) {
                selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
            }

            if ("-delete".equals(operation)) {
                selectedPanel = panels.get(SAFE_DELETE_TAB);
            }

            if (selectedPanel != null) {
                // The panel receives the trimmed, lowercased operation, not the raw argument.
                selectedPanel.setSelectedFile(operation, fileName);

                // The cast works only because each TabPanel here is also a Component; tabMenu
                // holds the panel object itself as the tab content.
                tabMenu.setSelectedComponent((Component) selectedPanel);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Banner strip: being opaque, its dark background still shows when the image resource is
        // missing and no icon is set.
        JLabel jLabel1 = new JLabel();
        jLabel1.setOpaque(true);
        jLabel1.setBackground(new Color(15, 24, 56));

        URL url = MainScreen.class.getResource("/MoldSign 2.jpg");

        if (url != null) {
            jLabel1.setIcon(new ImageIcon(url));
        }

        JPanel jPanel1 = new JPanel();
        tabMenu = new JTabbedPane();

        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        // The title joins the translated application name with the program's version.
        setTitle(bundle.getString("application.name") + " " + SetupVersion.localVersion);

        setIconImage(Resource.getImage("/applogo.png"));

        tabMenu.addChangeListener(this::tabMenuStateChanged);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Banner and tabs share the panel's width and are stacked vertically, with the tabs taking
        // any extra height.
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jLabel1, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(tabMenu, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createSequentialGroup()
            .addComponent(jLabel1)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(tabMenu, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Preferred content size is 1000 by 550; pack() sizes the frame from these values.
        layout.setHorizontalGroup(layout.createSequentialGroup()
            .addComponent(jPanel1, 0, 1000, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addComponent(jPanel1, 0, 550, Short.MAX_VALUE));

        pack();
    }

    private void tabMenuStateChanged(ChangeEvent evt) {
        // Get current tab
        tabMenu.getSelectedIndex();
    }

    private void initTabs() {
        // SignatureInfoPanel is the only panel given a reference to this frame.
        panels.put(SIGN_TAB, new SignMultipleFilesPanel());
        panels.put(VERIFY_TAB, new SignatureInfoPanel(this));
        panels.put(ENCRYPT_DECRYPT_TAB, new EncryptionDecryptionPanel());
        panels.put(SAFE_DELETE_TAB, new SafeDeletePanel());

        ImageIcon sign = new ImageIcon(Resource.getImage("/icon_sign.png"));
        ImageIcon verify = new ImageIcon(Resource.getImage("/icon_verify.png"));
        ImageIcon encrypt = new ImageIcon(Resource.getImage("/icon_encrypt.png"));
        ImageIcon delete = new ImageIcon(Resource.getImage("/icon_trash.png"));

        tabMenu.addTab(resource.getString("sign.btn.sign"), sign, (Component) panels.get(SIGN_TAB));
        tabMenu.addTab(resource.getString("verify.btn.verify"), verify, (Component) panels.get(VERIFY_TAB));
        tabMenu.addTab(resource.getString("btn.encrypt_decrypt"), encrypt, (Component) panels.get(ENCRYPT_DECRYPT_TAB));
        tabMenu.addTab(resource.getString("btn.safe_delete"), delete, (Component) panels.get(SAFE_DELETE_TAB));

        tabMenu.setBorder(null);
        // Set on this pane only, on top of the global default set in setUI.
        tabMenu.putClientProperty("TabbedPane.textIconGap", 10);
    }

    private void setUI() {
        // These UIManager entries are global, so they apply to every tabbed pane created after
        // this call, tabMenu included.
        UIManager.put("TabbedPane.tabInsets", new Insets(5, 5, 5, 5));
        UIManager.put("TabbedPane.textIconGap", 10);
    }
}
