/*
 * Lets the user set a new card PIN by giving the PUK. The OK handler checks the three password
 * fields in a fixed order, stops at the first failure with an error box and moves focus to the
 * offending field. It then hands a SwingWorker to a modal ProgressBarDialog, which runs the reset
 * off the event thread. The worker reports its steps through "currentOperation" property changes
 * and returns a ProgressBarModel whose message and type the progress dialog shows when the work
 * ends. The caller must supply the card through refreshCardInfo before OK is pressed, and must
 * call setCrdName before initiateCustomStringForFS.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;
import md.cts.moldsign.clientcardmanager.panels.MainPanel;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;
import md.melvebex.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePinViaPukDialog extends javax.swing.JDialog {
	private static final Logger logger = LoggerFactory.getLogger(ChangePinViaPukDialog.class);

	/**
	 * Used for the validation and worker messages; initComponents loads its own bundle for the
	 * static labels.
	 */
	private final ResourceBundle rbundle;
	/**
	 * Read only by initiateCustomStringForFS; it is null until setCrdName is called.
	 */
	private String crdName;
	/**
	 * The card that the worker resets. The worker dereferences it once validation passes, so it
	 * must be set before OK is pressed.
	 */
	private Card card;
	private JButton btnChangePinOk;
	private JPasswordField jpfConfirmNewPin;
	private JPasswordField jpfEnterNewPin;
	private JPasswordField jpfEnterPuk;
	/**
	 * Kept as a field so that initiateCustomStringForFS can replace the PIN-rule text after
	 * construction.
	 */
	private JLabel lblNewPinDescription;

	public ChangePinViaPukDialog(java.awt.Frame parent, boolean modal, MainPanel pnl) {
		super(parent, modal);
		rbundle = ResourceBundle.getBundle("translations");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Escape closes the dialog whenever any component inside it has focus, which has the same
		// effect as Cancel.
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		initComponents();
		// This is set after initComponents because btnChangePinOk is created there. Enter in any
		// field then triggers OK.
		getRootPane().setDefaultButton(btnChangePinOk);
	}

	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		JLabel lblChangePinSubtitle = new JLabel();
		JSeparator jSeparator1 = new JSeparator();
		JLabel lblEnterPuk = new JLabel();
		lblNewPinDescription = new JLabel();
		JLabel lblEnterNewPin = new JLabel();
		jpfEnterPuk = new JPasswordField();
		jpfEnterNewPin = new JPasswordField();
		JLabel lblConfirmNewPin = new JLabel();
		jpfConfirmNewPin = new JPasswordField();
		btnChangePinOk = new JButton();
		JButton btnCancelPin = new JButton();
		final ResourceBundle bundle = ResourceBundle.getBundle("translations");

		setTitle(bundle.getString("changepinviapuk.window_title.change_pin"));
		setIconImage(Resource.getImage("/applogo.png"));
		setLocationByPlatform(true);

		lblChangePinSubtitle.setFont(new Font("Ubuntu", Font.BOLD, 15)); // NOI18N
		lblChangePinSubtitle.setText(bundle.getString("changepinviapuk.label.subtitle"));

		lblEnterPuk.setText(bundle.getString("changepinviapuk.label.enter_puk"));

		// The OK handler shows this same key as its error text when the new PIN has a bad length
		// or a non-digit character.
		lblNewPinDescription.setText(bundle.getString("changepin.label.new_pin_description"));

		lblEnterNewPin.setText(bundle.getString("changepin.label.enter_new_pin"));

		lblConfirmNewPin.setText(bundle.getString("changepin.label.confirm_new_pin"));

		btnChangePinOk.setText(bundle.getString("button.ok"));

		btnCancelPin.setText(bundle.getString("button.cancel"));

		btnChangePinOk.addActionListener(this::btnChangePinOkActionPerformed);

		btnCancelPin.addActionListener(this::btnCancelPinActionPerformed);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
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
								.addComponent(jpfEnterNewPin, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(jpfConfirmNewPin, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)))
						.addComponent(jSeparator1)
						.addComponent(lblChangePinSubtitle, javax.swing.GroupLayout.PREFERRED_SIZE, 196, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
							.addComponent(btnChangePinOk)
							.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
							.addComponent(btnCancelPin))
						.addGroup(layout.createSequentialGroup()
							.addComponent(lblEnterPuk)
							.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(jpfEnterPuk, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addComponent(lblNewPinDescription, javax.swing.GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE))
					.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblChangePinSubtitle)
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addGap(18, 18, 18)
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(lblEnterPuk)
						.addComponent(jpfEnterPuk, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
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
	}// </editor-fold>//GEN-END:initComponents

	@SuppressWarnings("UnusedParameters")
	private void btnCancelPinActionPerformed(java.awt.event.ActionEvent evt) {
		// Discards the dialog without touching the card; Escape and the window close box do the
		// same.
		this.dispose();
	}

	@SuppressWarnings("UnusedParameters")
	private void btnChangePinOkActionPerformed(java.awt.event.ActionEvent evt) {
		// The checks run in this order and each one returns early, so only the first problem is
		// reported. Each error box uses the same string for its title and its text.
		if (jpfEnterPuk.getPassword().length == 0) {
			JOptionPane.showMessageDialog(this, rbundle.getString("changepinviapuk.error_msg.enter_puk"),
					rbundle.getString("changepinviapuk.error_msg.enter_puk"), JOptionPane.ERROR_MESSAGE);
			jpfEnterPuk.requestFocus();
			return;
		}

		if (jpfEnterNewPin.getPassword().length == 0) {
			JOptionPane.showMessageDialog(this, rbundle.getString("changepinviapuk.error_msg.enter_new_pin"),
					rbundle.getString("changepinviapuk.error_msg.enter_new_pin"), JOptionPane.ERROR_MESSAGE);
			jpfEnterNewPin.requestFocus();
			return;
		}

		if (jpfConfirmNewPin.getPassword().length == 0) {
			JOptionPane.showMessageDialog(this, rbundle.getString("changepinviapuk.error_msg.confirm_new_pin"),
					rbundle.getString("changepinviapuk.error_msg.confirm_new_pin"), JOptionPane.ERROR_MESSAGE);
			jpfConfirmNewPin.requestFocus();
			return;
		}

		// Arrays.equals needs equal lengths and equal chars at every position, so "1234" against
		// "12345" is a mismatch even though one is a prefix of the other.
		if (!Arrays.equals(jpfEnterNewPin.getPassword(), jpfConfirmNewPin.getPassword())) {
			JOptionPane.showMessageDialog(this, rbundle.getString("changepinviapuk.error_msg.pin_dont_match"),
					rbundle.getString("changepinviapuk.error_msg.pin_dont_match"), JOptionPane.ERROR_MESSAGE);
			jpfEnterNewPin.requestFocus();
			jpfEnterNewPin.selectAll();
			return;
		}

		// Accepts 4 to 8 characters inclusive. "123" and "123456789" are rejected, while "1234"
		// and "12345678" go on to the digit check.
		if (jpfEnterNewPin.getPassword().length < 4 || jpfEnterNewPin.getPassword().length > 8) {
			JOptionPane.showMessageDialog(this, rbundle.getString("changepin.label.new_pin_description"),
					rbundle.getString("changepin.label.new_pin_description"), JOptionPane.ERROR_MESSAGE);
			jpfEnterNewPin.requestFocus();
			jpfEnterNewPin.selectAll();
			return;
		}

		String newPinString = new String(jpfEnterNewPin.getPassword());

		// matches tests the whole string, so "12a4" fails here even though its length passed. An
		// empty PIN cannot reach this point because it was rejected above.
		if (!newPinString.matches("[0-9]*")) {
			JOptionPane.showMessageDialog(this, rbundle.getString("changepin.label.new_pin_description"),
					rbundle.getString("changepin.label.new_pin_description"), JOptionPane.ERROR_MESSAGE);
			jpfEnterNewPin.requestFocus();
			jpfEnterNewPin.selectAll();
			return;
		}

		// The reset runs off the event thread. The modal ProgressBarDialog starts this worker when
		// it is shown and reports the returned model.
		SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {

			@Override
			protected ProgressBarModel doInBackground() throws Exception {
				try {
					// These property changes reach ProgressBarDialog, which puts the text in its
					// label and its title.
					firePropertyChange("currentOperation", null, rbundle.getString("changepinviapuk.info_msg.changing_pin"));
					// Fresh char arrays are read from the fields here. An invalid PUK and a locked
					// PUK are told apart by the type of the exception thrown.
					card.resetPin(jpfEnterPuk.getPassword(), jpfEnterNewPin.getPassword());
					firePropertyChange("currentOperation", null, rbundle.getString("changepinviapuk.info_msg.pin_changed"));
				} catch (InvalidPinException ex) {
					logger.error("", ex);
					return new ProgressBarModel(rbundle.getString("changepuk.error_msg.incorrect_puk"), JOptionPane.ERROR_MESSAGE);
				} catch (PinLockedException ex) {
					logger.error("", ex);
					return new ProgressBarModel(rbundle.getString("changepuk.error_msg.puk_locked"), JOptionPane.ERROR_MESSAGE);
				} catch (Exception ex) {
					logger.error("", ex);
					return new ProgressBarModel(rbundle.getString("changepuk.error_msg.pin_len"), JOptionPane.ERROR_MESSAGE);
				}
				// setProgress(100) fires a "progress" change that switches the bar from
				// indeterminate to full. dispose closes this dialog only after a successful reset;
				// on failure the dialog stays open for another try.
				setProgress(100);
				dispose();
				return new ProgressBarModel(rbundle.getString("changepin.info_msg.pin_changed"), JOptionPane.INFORMATION_MESSAGE);
			}

		};
		// setVisible blocks here because the progress dialog is modal. It returns once that dialog
		// disposes itself after showing the result.
		ProgressBarDialog pbd = new ProgressBarDialog(worker);
		pbd.setLocationRelativeTo(this);
		pbd.setVisible(true);
	}

	/**
	 * Must be called before initiateCustomStringForFS, which calls contains on this value.
	 */
	public void setCrdName(String name) {
		crdName = name;
	}

	/**
	 * Swaps the PIN-rule label for the FS variant when the name contains "FS USB"; otherwise the
	 * text set in initComponents stays. Only the label changes: the OK handler still enforces 4 to
	 * 8 digits.
	 */
	public void initiateCustomStringForFS() {
		ResourceBundle bundle = ResourceBundle.getBundle("translations");
		if (this.crdName.contains("FS USB")) {
			lblNewPinDescription.setText(bundle.getString("changepin.label.new_pin_description_fs"));
		}
	}

	/**
	 * The worker reads this field when it reaches resetPin, not when OK is pressed.
	 */
	public void refreshCardInfo(Card newCard) {
		card = newCard;
	}

}
