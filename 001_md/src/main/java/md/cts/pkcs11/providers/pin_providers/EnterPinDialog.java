/*
 * Swing window that asks the user for a PIN and serves it through the PinProvider interface. A
 * caller thread calls getNextPin, which clears the field and shows or hides the last-attempt
 * warning. It then blocks in getValue on this object's monitor until OK, Cancel or closing the
 * window sets okPressed and calls notify in buttonClicked. OK returns the typed characters, while
 * Cancel, closing or an interrupt throws NoMoreAttemptsException. OK and Cancel only hide the
 * window, so the same instance can be shown again for the next attempt.
 */
package md.cts.pkcs11.providers.pin_providers;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;

import md.melvebex.Resource;

public final class EnterPinDialog extends JFrame implements PinProvider {

    /**
     * Answer to the last request, written on the event thread before notify and read by the
     * waiting thread after wait returns.
     */
    private boolean okPressed;
    private JButton btnEnterPinOk;
    private JPasswordField pinField;
    private JLabel lblRequester;
    /**
     * Shows the requester text given to the constructor; when that text is null, this label and
     * lblRequester are both hidden.
     */
    private JLabel origin;
    /**
     * Holds the last-attempt warning; getNextPin sets its visibility on every request.
     */
    private JPanel pnlWarning;

    public EnterPinDialog(String requester) {
        setAlwaysOnTop(true);
        initComponents();

        if (requester != null){
            origin.setText(requester);
        } else {
            origin.setVisible(false);
            lblRequester.setVisible(false);
        }
        // A null argument centers the window on the screen.
        setLocationRelativeTo(null);
        requestFocus();
        // Pressing Enter in the PIN field acts as OK through the default button.
        getRootPane().setDefaultButton(btnEnterPinOk);
    }

    private void initComponents() {
        // Closing still runs the windowClosing listener below first, which answers as Cancel
        // before the frame is disposed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // Every visible text comes from the "translations" bundle; a missing bundle or key throws
        // MissingResourceException here, during construction.
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("enterpin.title")); // NOI18N
        setIconImage(Resource.getImage("/applogo.png"));

        pinField = new JPasswordField();

        JSeparator separator = new JSeparator();

        pnlWarning = new JPanel();
        JLabel lblLastAttemptWarning = new JLabel();

        lblRequester = new JLabel();
        origin = new JLabel();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                onWindowClosing(evt);
            }
        });

        btnEnterPinOk = new JButton();
        btnEnterPinOk.setText(bundle.getString("btn.ok")); // NOI18N
        btnEnterPinOk.addActionListener(this::btnEnterPinOkActionPerformed);

        JButton btnCancel = new JButton();
        btnCancel.setText(bundle.getString("btn.cancel")); // NOI18N
        btnCancel.addActionListener(this::btnCancelActionPerformed);

        JLabel lblEnterPin = new JLabel();
        lblEnterPin.setText(bundle.getString("lbl.enterPin")); // NOI18N

        JLabel lblSubtitle = new JLabel();
        lblSubtitle.setText(bundle.getString("lbl.enterpin.subtitle")); // NOI18N

        pnlWarning.setBorder(BorderFactory.createEtchedBorder());

        lblLastAttemptWarning.setForeground(new Color(255, 0, 51));
        lblLastAttemptWarning.setText(bundle.getString("lbl.enterpin.last_attempt_warning")); // NOI18N

        GroupLayout pnlWarningLayout = new GroupLayout(pnlWarning);
        pnlWarning.setLayout(pnlWarningLayout);
        pnlWarningLayout.setHorizontalGroup(
                pnlWarningLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(pnlWarningLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblLastAttemptWarning, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlWarningLayout.setVerticalGroup(
                pnlWarningLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(pnlWarningLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblLastAttemptWarning)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        lblRequester.setText(ResourceBundle.getBundle("translations").getString("lbl.enterpin.requester")); // NOI18N
        origin.setText(origin.getText());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(pnlWarning, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(separator)
                .addGroup(layout.createSequentialGroup()
                .addComponent(lblSubtitle)
                .addGap(0, 178, Short.MAX_VALUE))
                .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lblEnterPin)
                .addComponent(lblRequester))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(pinField)
                .addComponent(origin, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(btnEnterPinOk)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnCancel)
                .addGap(14, 14, 14))
                ))
        );

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblSubtitle, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(separator, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblEnterPin)
                .addComponent(pinField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblRequester)
                .addComponent(origin))
                .addGap(18, 18, Short.MAX_VALUE)
                .addComponent(pnlWarning, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnEnterPinOk)
                .addComponent(btnCancel))
                .addContainerGap())
        );

        lblRequester.getAccessibleContext().setAccessibleName("<lbl.enterpin.requester>");

        // Sizes the frame to the layout's preferred sizes before it is first shown.
        pack();
    }

    /**
     * Each of the three handlers sets okPressed before calling buttonClicked, so the waiter never
     * reads an answer that has not been stored yet.
     */
    private void btnEnterPinOkActionPerformed(ActionEvent evt) {
        okPressed = true;
        buttonClicked();
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        okPressed = false;
        buttonClicked();
    }

    private void onWindowClosing(WindowEvent evt) {
        okPressed = false;
        buttonClicked();
    }

    /**
     * Hides the window here, on the event thread, and wakes the thread waiting in getValue.
     * okPressed is set before this call so the waiter sees the result of the button.
     */
    private synchronized void buttonClicked(){
        setVisible(false);
        // notify wakes a single waiter; a second thread waiting at the same time stays blocked
        // until the next button press.
        notify();
    }

    /**
     * Shows the window and waits on this object's monitor. wait releases the lock, so
     * buttonClicked can enter on the event thread, hide the window and notify. It must be called
     * off the event thread, or the buttons could never run and the wait would never end.
     */
    private synchronized char[] getValue() throws NoMoreAttemptsException {
        setVisible(true);

        // blocks until OK, Cancel or window close wakes it up
        try {
            wait();
        } catch (InterruptedException ex) {
            // An interrupt is treated as giving up, so the caller gets the same exception as for
            // Cancel.
            throw new NoMoreAttemptsException();
        }

        if (okPressed){
            // Returns the characters as typed; they stay in the field until the next getNextPin
            // clears it.
            return pinField.getPassword();
        }
        throw new NoMoreAttemptsException();
    }

    @Override
    public char[] getNextPin() throws NoMoreAttemptsException {
        // Plain requests never show the last-attempt warning.
        return getNextPin(false);
    }

    @Override
    public char[] getNextPin(boolean lastAttempt) throws NoMoreAttemptsException {
        // Clearing first means a PIN from an earlier attempt is not resubmitted just by pressing
        // OK.
        pinField.setText("");
        pnlWarning.setVisible(lastAttempt);
        // Repacks because showing or hiding the warning panel changes the window's required
        // height.
        pack();
        return getValue();
    }

    /**
     * No-op; the last entry remains in the field until the next request resets it.
     */
    @Override
    public void clearPin() {
        // Do nothing
    }

}
