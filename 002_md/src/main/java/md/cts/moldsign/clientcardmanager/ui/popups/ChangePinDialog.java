/*
 * Dialog for changing a card PIN from the old PIN, a new PIN and its confirmation. The caller must
 * hand over the card with refreshCardInfo before OK is pressed. It may also call setCrdName and
 * then initiateCustomStringForFS to show a different rule text. The OK handler checks the input on
 * the event thread, then runs the card call in a SwingWorker shown through ProgressBarDialog. A
 * successful change disposes this dialog; each failure instead returns a model carrying an error
 * message and leaves the dialog open for another attempt.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;
import md.melvebex.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePinDialog extends javax.swing.JDialog {

    private static final Logger logger = LoggerFactory.getLogger(ChangePinDialog.class);
    /**
     * Used by the OK handler and the worker; initComponents loads its own copy of the same bundle.
     */
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    /**
     * Must be set before initiateCustomStringForFS, which calls contains on it.
     */
    private String crdName;
    /**
     * Set by refreshCardInfo and used by the worker for the PIN change, so it has to be set before
     * OK is pressed.
     */
    private Card card;
    
    public ChangePinDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Together with Escape and Cancel, this releases the dialog on close instead of keeping it
        // for reuse.
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Define ESC key to close the dialog
        getRootPane().registerKeyboardAction(e -> {
            dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        initComponents();
        // Enter in any field now presses OK; this must follow initComponents, which creates the
        // button.
        getRootPane().setDefaultButton(btnChangePinOk);

    }

    private void initComponents() {

        javax.swing.JLabel lblChangePinSubtitle = new javax.swing.JLabel();
        javax.swing.JSeparator jSeparator1 = new javax.swing.JSeparator();
        javax.swing.JLabel lblEnterOldPin = new javax.swing.JLabel();
        lblNewPinDescription = new javax.swing.JLabel();
        javax.swing.JLabel lblEnterNewPin = new javax.swing.JLabel();
        jpfEnterOldPin = new javax.swing.JPasswordField();
        jpfEnterNewPin = new javax.swing.JPasswordField();
        javax.swing.JLabel lblConfirmNewPin = new javax.swing.JLabel();
        jpfConfirmNewPin = new javax.swing.JPasswordField();
        btnChangePinOk = new javax.swing.JButton();
        javax.swing.JButton btnCancelPin = new javax.swing.JButton();
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("changepin.window_title.change_pin"));
        setIconImage(Resource.getImage("/applogo.png"));
        lblChangePinSubtitle.setFont(new java.awt.Font("Ubuntu", java.awt.Font.BOLD, 15)); // NOI18N
        lblChangePinSubtitle.setText(bundle.getString("changepin.label.subtitle"));

        lblEnterOldPin.setText(bundle.getString("changepin.label.enter_old_pin"));

        lblNewPinDescription.setText(bundle.getString("changepin.label.new_pin_description"));

        lblEnterNewPin.setText(bundle.getString("changepin.label.enter_new_pin"));

        lblConfirmNewPin.setText(bundle.getString("changepin.label.confirm_new_pin"));

        btnChangePinOk.setText(bundle.getString("button.ok"));

        btnCancelPin.setText(bundle.getString("button.cancel"));

        btnChangePinOk.addActionListener(this::btnChangePinOkActionPerformed);
        btnCancelPin.addActionListener(this::btnCancelPinActionPerformed);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The password fields have a fixed preferred width of 68 pixels and sit right-aligned,
        // pushed away from their labels by stretchable gaps. The subtitle prefers 196 pixels and
        // the description label 322.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(lblEnterNewPin)
                                                        .addComponent(lblConfirmNewPin))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(jpfConfirmNewPin, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jpfEnterNewPin, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                        .addComponent(jSeparator1)
                                        .addComponent(lblChangePinSubtitle, javax.swing.GroupLayout.DEFAULT_SIZE, 196, Short.MAX_VALUE)
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(btnChangePinOk)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(btnCancelPin))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(lblEnterOldPin)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jpfEnterOldPin, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addComponent(lblNewPinDescription, javax.swing.GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // Rows run top to bottom as subtitle, separator, old PIN, description, new PIN,
        // confirmation and buttons, with 18-pixel gaps around the PIN block.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lblChangePinSubtitle)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblEnterOldPin)
                                        .addComponent(jpfEnterOldPin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addComponent(lblNewPinDescription)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jpfEnterNewPin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(lblEnterNewPin))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblConfirmNewPin)
                                        .addComponent(jpfConfirmNewPin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnCancelPin)
                                        .addComponent(btnChangePinOk))
                                .addContainerGap(12, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Closes without touching the card.
     */
    private void btnCancelPinActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    /**
     * Checks run in a fixed order, and the first failure shows its message, focuses the field to
     * correct and returns. For example, old "1234", new "12ab" and confirmation "12ab" pass the
     * empty, match and length checks, then stop at the digit check.
     */
    private void btnChangePinOkActionPerformed(ActionEvent evt) {

        // Read once for the checks below; the worker reads the fields again for the card call.
        char[] newPin = jpfEnterNewPin.getPassword();
        
        // The same translated text serves as both the message and the title of the error box.
        if (jpfEnterOldPin.getPassword().length == 0) {
            JOptionPane.showMessageDialog(this,
                    rbundle.getString("changepin.error_msg.enter_current_pin"),
                    rbundle.getString("changepin.error_msg.enter_current_pin"),
                    JOptionPane.ERROR_MESSAGE);                    
            jpfEnterOldPin.requestFocus();
            return;
        } else if (newPin.length == 0) {
            JOptionPane.showMessageDialog(this,
                    rbundle.getString("changepin.error_msg.enter_new_pin"),
                    rbundle.getString("changepin.error_msg.enter_new_pin"),
                    JOptionPane.ERROR_MESSAGE);                    
            jpfEnterNewPin.requestFocus();
            return;
        } else if (jpfConfirmNewPin.getPassword().length == 0) {
            JOptionPane.showMessageDialog(this,
                    rbundle.getString("changepin.error_msg.confirm_new_pin"),
                    rbundle.getString("changepin.error_msg.confirm_new_pin"),
                    JOptionPane.ERROR_MESSAGE);
            jpfConfirmNewPin.requestFocus();
            return;
        } else if (!Arrays.equals(newPin, jpfConfirmNewPin.getPassword())) {
            JOptionPane.showMessageDialog(this,
                    rbundle.getString("changepin.error_msg.pin_dont_match"),
                    rbundle.getString("changepin.error_msg.pin_dont_match"),
                    JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;
        } else if (newPin.length < 4 || newPin.length > 8) {
            JOptionPane.showMessageDialog(this,
                    rbundle.getString("changepin.label.new_pin_description"),
                    rbundle.getString("changepin.label.new_pin_description"),
                    JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;
        }
        // Converted only for the regex; since empty input was rejected above, [0-9]* here means
        // one or more ASCII digits.
        String newPinString = new String(newPin);

        if (!newPinString.matches("[0-9]*")) {//All the characters should be numbers
            JOptionPane.showMessageDialog(this,
                    rbundle.getString("changepin.label.new_pin_description"),
                    rbundle.getString("changepin.label.new_pin_description"),
                    JOptionPane.ERROR_MESSAGE);
            jpfEnterNewPin.requestFocus();
            jpfEnterNewPin.selectAll();
            return;
        }

        // The card call runs off the event thread; the model it returns carries the message for
        // ProgressBarDialog.
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {

            // Reports each step through currentOperation property changes with a null old value,
            // so every change is fired even when the text repeats. Each outcome, success or
            // failure, is returned as a model holding a message and a JOptionPane message type.
            @Override
            protected ProgressBarModel doInBackground() throws Exception {

                try {
                    firePropertyChange("currentOperation", null,
                            rbundle.getString("changepinviapuk.info_msg.changing_pin"));
                    
                    // The fields are read again here. InvalidPinException and PinLockedException
                    // get their own messages, and any other exception falls to the last catch.
                    card.changePin(jpfEnterOldPin.getPassword(), jpfEnterNewPin.getPassword());
                    
                    firePropertyChange("currentOperation", null,
                            rbundle.getString("changepinviapuk.info_msg.pin_changed"));
                    
                } catch (InvalidPinException ex) {
                    // Each catch returns early, so setProgress(100) and dispose are skipped and
                    // the PIN dialog stays open.
                    logger.error("Attempt with invalid PIN", ex);
                    return new ProgressBarModel(rbundle.getString("changepin.error_msg.incorrect_pin"), 
                            JOptionPane.ERROR_MESSAGE);
                    
                } catch (PinLockedException ex) {
                    logger.error("The PIN is locked", ex);
                    return new ProgressBarModel(rbundle.getString("changepin.error_msg.pin_locked"), 
                            JOptionPane.ERROR_MESSAGE); 
                    
                } catch (Exception ex) {
                    // Any other failure is logged and reported with the
                    // changepin.error_msg.pin_len text.
                    logger.error("", ex);
                    return new ProgressBarModel(rbundle.getString("changepin.error_msg.pin_len"), 
                            JOptionPane.ERROR_MESSAGE); 
                }
                
                // Reached only when changePin returned normally.
                setProgress(100);

                // Closes the PIN dialog after a successful change, before the success model is
                // returned.
                dispose();
                
                return new ProgressBarModel(rbundle.getString("changepin.info_msg.pin_changed"), 
                            JOptionPane.INFORMATION_MESSAGE);
            }

        };
        
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        // Showing the progress dialog runs the worker; the PIN dialog stays
        // open if the change fails.
        pbd.setVisible(true);
    }

    /**
     * Keeps the given card for the next PIN change; nothing else is read from it here.
     */
    public void refreshCardInfo(Card c) {
        this.card = c;
    }

    public void setCrdName(String name) {
        crdName = name;
    }

    /**
     * Replaces the rule text only when the card name contains "FS USB"; any other name keeps the
     * default text. crdName must already be set.
     */
    public void initiateCustomStringForFS() {
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        if (crdName.contains("FS USB")) {
            lblNewPinDescription.setText(bundle.getString("changepin.label.new_pin_description_fs"));
        }

    }
    // Variables declaration

    private javax.swing.JButton btnChangePinOk;
    /**
     * getPassword returns the typed characters as a char array, which the OK handler compares with
     * Arrays.equals.
     */
    private javax.swing.JPasswordField jpfConfirmNewPin;
    private javax.swing.JPasswordField jpfEnterNewPin;
    private javax.swing.JPasswordField jpfEnterOldPin;
    /**
     * Also written by initiateCustomStringForFS, which is why it is a field rather than a local
     * like the other labels.
     */
    private javax.swing.JLabel lblNewPinDescription;
}
