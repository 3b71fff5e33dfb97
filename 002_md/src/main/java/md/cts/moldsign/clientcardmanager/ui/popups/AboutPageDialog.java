/*
 * About dialog with a banner, a read-only HTML page loaded from the classpath inside a scroll
 * pane, a version label and a Close button. The constructor lets initComponents create the
 * widgets, then fills the editor pane and the version label. Escape, Close and the window's close
 * button all dispose it. If the page cannot be read, the IOException is logged and the version
 * label keeps its placeholder text, because both steps share one try block.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import md.melvebex.Resource;
import md.gov.stisc.SetupVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutPageDialog extends javax.swing.JDialog {

    private static final Logger logger = LoggerFactory.getLogger(AboutPageDialog.class);

    public AboutPageDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);

        // Each tray click makes a new dialog, so disposing on close frees it instead of leaving
        // hidden windows behind.
        this.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        // Define ESC key to close the dialog
        getRootPane().registerKeyboardAction(e -> {
            dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Must run before the lines below, which use jepAboutDescription and version that it
        // creates.
        initComponents();
        
        java.net.URL url = AboutPageDialog.class.getResource("/AboutPage.html");

        try {
            // A failure here skips the version lines and jumps straight to the catch.
            jepAboutDescription.setPage(url);
            ResourceBundle rbundle = ResourceBundle.getBundle("translations");
            String versionName = rbundle.getString("application.version");
            // The version number is the program's own, not read from the bundle; only the label
            // text is translated.
            String versionNumber = SetupVersion.localVersion;

            // With versionName "Version" and versionNumber "2.1" this gives <html>Version <font
            // color='green'>2.1</font></html>; the html prefix makes the JLabel render the markup.
            String versionLabelText = "<html>" + versionName + " <font color='green'>" + versionNumber + "</font></html>";
            version.setText(versionLabelText);

        } catch (IOException ex) {
            // The message is empty; the logged stack trace carries the detail.
            logger.error("", ex);
        }

    }

    /**
     * Lays out a single column with a 12-pixel right gap: the banner, the scroll pane, then a row
     * with the version label on the left and Close pushed right by a stretchable gap. Vertically
     * the scroll pane prefers 225 pixels and takes any extra height.
     */
    private void initComponents() {

        JLabel imgAboutPage = new javax.swing.JLabel();
        imgAboutPage.setOpaque(true);
        imgAboutPage.setBackground(new Color(15, 24, 56));
        imgAboutPage.setIcon(
                new javax.swing.ImageIcon(Resource.getImage("/MoldSign 2.jpg")));
        ResourceBundle bundle = ResourceBundle.getBundle("translations");

        JButton btnClose = new javax.swing.JButton();
        btnClose.setText(bundle.getString("aboutpagepanel.button.close"));
        btnClose.addActionListener(e -> dispose());

        JScrollPane jScrollPane2 = new javax.swing.JScrollPane();
        jepAboutDescription = new javax.swing.JEditorPane();
        version = new javax.swing.JLabel();

        setTitle(bundle.getString("aboutpagedialog.title"));
        setIconImage(Resource.getImage("/applogo.png"));
        
        jepAboutDescription.setEditable(false);
        jepAboutDescription.setBorder(null);
        jScrollPane2.setViewportView(jepAboutDescription);

        // Placeholder, replaced by the constructor once the page has loaded.
        version.setText("jLabel1");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(version)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(btnClose))
                                        .addComponent(imgAboutPage, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jScrollPane2))
                                .addGap(12, 12, 12))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(imgAboutPage)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnClose)
                                        .addComponent(version))
                                .addContainerGap())
        );

        // Runs before the page is loaded, so the dialog height comes from the scroll pane's
        // preferred 225 pixels, not from the page content.
        pack();
    }
   private javax.swing.JEditorPane jepAboutDescription;
  
    private javax.swing.JLabel version;

}
