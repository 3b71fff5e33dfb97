/*
 * Asks for the token PIN in a small modal dialog and passes it to a PinCallback. display creates a
 * fresh instance for each call, and init builds the labels, password field and buttons from the
 * "translations" resource bundle, then shows the dialog. The callback runs only when OK is
 * pressed, always with success set to true; Cancel, Escape or closing the window dispose the
 * dialog without calling it.
 */
package svelte;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

import md.melvebex.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PinDlg {
    private static final Logger logger = LoggerFactory.getLogger(PinDlg.class);
    private JDialog dlg;

    private PinDlg() {
    }

    /**
     * Blocks until the dialog closes, because it is application-modal.
     */
    public static void display(JDialog owner, PinCallback callback) {
        PinDlg view = new PinDlg();
        view.init(owner, callback);
    }

    private void init(JDialog owner, PinCallback callback) {
        logger.info("display Pin dialog");
        dlg = new JDialog(owner, "Enter token pin", Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.getRootPane().registerKeyboardAction(e -> dlg.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        // Replaces the title given in the constructor with the localized one; getString throws
        // MissingResourceException if a key is absent from the bundle.
        dlg.setTitle(bundle.getString("enterpin.title"));
        dlg.setIconImage(Resource.getImage("/applogo.png"));

        JButton btnOk = new JButton();
        btnOk.setText(bundle.getString("btn.ok"));
        JButton btnCancel = new JButton();
        btnCancel.setText(bundle.getString("btn.cancel"));

        JLabel label1 = new JLabel();
        label1.setText(bundle.getString("lbl.enterpin.subtitle"));
        JLabel label2 = new JLabel();
        label2.setText(bundle.getString("lbl.enterPin"));
        JSeparator separator1 = new JSeparator();
        JPasswordField password1 = new JPasswordField();

        // Disposes first, then hands over the char array from getPassword, which may be empty when
        // nothing was typed.
        btnOk.addActionListener(e -> {
            dlg.dispose();
            callback.run(true, password1.getPassword());
        });

        // Cancel only disposes, so the caller is never told that the user gave up.
        btnCancel.addActionListener((ActionEvent e) -> {
            dlg.dispose();
        });

        Container pane = dlg.getContentPane();
        GroupLayout layout = new GroupLayout(pane);
        pane.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(label1)
                .addComponent(separator1)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(label2)
                        .addComponent(password1)
                )
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(btnOk)
                        .addComponent(btnCancel)
                )
        );
        // The separator's maximum height equals its preferred height, so it never stretches, and
        // BASELINE lines up the label's text with the text in the password field.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(label1)
                .addComponent(separator1, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(label2)
                        .addComponent(password1)
                )
                .addGap(2, 2, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup()
                        .addComponent(btnOk)
                        .addComponent(btnCancel)
                )
        );

        dlg.setMinimumSize(new Dimension(310, 96));
        dlg.setPreferredSize(new Dimension(360, 146));
        dlg.pack();
        // Enter pressed in the password field triggers OK through the default button.
        dlg.getRootPane().setDefaultButton(btnOk);
        dlg.setLocationRelativeTo(owner);
        // Keeps the PIN prompt above its owner and other windows so it is not hidden behind them.
        dlg.setAlwaysOnTop(true);
        dlg.requestFocus();
        dlg.setVisible(true);
    }
}
