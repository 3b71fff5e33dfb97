/*
 * A non-modal dialog with no owner that shows a title and a message from the translations bundle
 * under a key prefix, with one OK button. The no-argument constructor uses the prefix pinblocked,
 * and a subclass can pass another prefix through the protected constructor. Construction only sets
 * up the closing behaviour. init must be called to build and show the contents, which it does
 * later on the Swing event thread.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import md.melvebex.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the user that the card's PIN is blocked; shown when a web site asks for a PDF signature.
 */
public class PinBlockedDialog extends javax.swing.JDialog {
    private static final Logger logger = LoggerFactory.getLogger(PinBlockedDialog.class);

    /** Prefix of the translation keys: "pinblocked" or "pukblocked". */
    private final String keys;

    public PinBlockedDialog() {
        this("pinblocked");
    }

    protected PinBlockedDialog(String keys) {
        // A null owner with modal set to false means the dialog blocks neither other windows nor
        // the calling thread.
        super((java.awt.Frame) null, false);
        this.keys = keys;
        // Closing by the window button, by Escape or by OK disposes the dialog and frees its
        // native resources.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Define ESC key to close the dialog
        getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Shows the dialog on the event thread and returns at once, so the HTTP answer is not held
     * until the user closes it.
     */
    public void init() {
        // Only the key prefix is logged, on the caller's thread, before the dialog is queued.
        logger.info(keys);
        SwingUtilities.invokeLater(() -> {
            // Components are created on the event thread, as Swing requires.
            initComponents();
            // With no owner, a null argument centres the dialog on the screen.
            setLocationRelativeTo(null);
            setVisible(true);
        });
    }

    private void initComponents() {
        final ResourceBundle bundle = ResourceBundle.getBundle("translations");

        JLabel lblTitle = new JLabel();
        JLabel lblMessage = new JLabel();
        JButton btnClose = new JButton();

        // The same title key labels both the window and the bold heading; a missing key throws
        // MissingResourceException inside the queued task.
        setTitle(bundle.getString(keys + ".title"));
        setIconImage(Resource.getImage("/applogo.png"));

        lblTitle.setFont(new Font("Ubuntu", Font.BOLD, 15)); // NOI18N
        lblTitle.setText(bundle.getString(keys + ".title"));

        // The html tags let the label wrap the message over several lines within the width the
        // layout gives it.
        lblMessage.setText("<html>" + bundle.getString(keys + ".message") + "</html>");

        btnClose.setText(bundle.getString("button.ok"));
        btnClose.addActionListener(e -> dispose());
        // As the default button, OK is also pressed by Enter.
        getRootPane().setDefaultButton(btnClose);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The message may grow wider than its preferred 360 pixels; the button is aligned to the
        // right edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addComponent(lblTitle, javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(lblMessage, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                                        .addComponent(btnClose))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lblTitle)
                                .addGap(18, 18, 18)
                                .addComponent(lblMessage)
                                .addGap(18, 18, 18)
                                .addComponent(btnClose)
                                .addContainerGap())
        );

        // pack sizes the dialog to the layout's preferred sizes, so it comes after the layout
        // setup and before setVisible.
        pack();
    }
}
