/*
 * Lets the user pick one file, one of four modes and either a password (with an algorithm) or a
 * certificate, then sends a single encrypt or decrypt request through EncryptDecryptClient on a
 * background SwingWorker handed to a ProgressBarDialog. The selected radio button in modeGroup is
 * the mode. setMode keeps the enabled fields and the certificate in step with it, and
 * btnExecuteActionPerformed checks the inputs against that same enabled state. The certificate
 * comes from the chooser dialog or from importing a file through CertificatesClient. Output names
 * come from the suffix constants: encryption appends one, decryptedName strips it, and both pass
 * the name through SignMultipleFilesPanel.freeName.
 */
package md.cts.moldsign.msccm.panels.tabs;

import com.sun.jersey.api.client.ClientResponse;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.panels.SignMultipleFilesPanel;
import md.cts.moldsign.msccm.popups.CertificateChooserDialog;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.CertificatesClient;
import md.cts.moldsign.msccm.rest.clients.EncryptDecryptClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.ImportCertificateModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypt/decrypt tab: one file, encrypted or decrypted with a password or with a certificate.
 * The four modes are named by the command-line operations that select them. The result is written
 * next to the file: "x.symmetric.p7m" (password) or "x.p7m" (certificate), and decrypting strips
 * that suffix again.
 */
public final class EncryptionDecryptionPanel extends JPanel implements TabPanel {

    private static final Logger logger = LoggerFactory.getLogger(EncryptionDecryptionPanel.class);
    /**
     * Each mode string is also the action command of its radio button, so the selected button's
     * command is the current mode.
     */
    static final String ENCRYPT_PASSWORD = "-encr_pass";
    static final String DECRYPT_PASSWORD = "-decr_pass";
    static final String ENCRYPT_CERTIFICATE = "-encr_cert";
    static final String DECRYPT_CERTIFICATE = "-decr_cert";
    /**
     * Tested before ASYMMETRIC_SUFFIX in decryptedName, since every name ending in this suffix
     * also ends in ".p7m".
     */
    private static final String SYMMETRIC_SUFFIX = ".symmetric.p7m";
    private static final String ASYMMETRIC_SUFFIX = ".p7m";

    private final ResourceBundle resource = ResourceBundle.getBundle("translations");
    private final ButtonGroup modeGroup = new ButtonGroup();
    /**
     * Used by the certificate modes. It is null until one is chosen or imported and is reset to
     * null on every mode change, so execute refuses a certificate mode until a certificate is
     * picked for it.
     */
    private CertificateModel certificate = null;

    private JTextField uiFile;
    private JPasswordField uiPassword;
    private JComboBox<String> uiAlgorithm;
    private JLabel lblCertificateName;
    private JButton btnChooseCertificate;
    private JButton btnImportCertificate;

    public EncryptionDecryptionPanel() {
        initComponents();
        // Starts in password encryption, so a button is selected in modeGroup before getMode reads
        // the group's selection.
        setMode(ENCRYPT_PASSWORD);
    }

    private void initComponents() {
        final JLabel lblFile = new JLabel(resource.getString("encdec.label.file"));
        uiFile = new JTextField();
        final JButton btnBrowse = new JButton(resource.getString("btn.browse"));
        btnBrowse.addActionListener(this::btnBrowseActionPerformed);

        final JRadioButton rbEncryptPassword = modeButton(ENCRYPT_PASSWORD, "encdec.mode.encr_pass");
        final JRadioButton rbDecryptPassword = modeButton(DECRYPT_PASSWORD, "encdec.mode.decr_pass");
        final JRadioButton rbEncryptCertificate = modeButton(ENCRYPT_CERTIFICATE, "encdec.mode.encr_cert");
        final JRadioButton rbDecryptCertificate = modeButton(DECRYPT_CERTIFICATE, "encdec.mode.decr_cert");

        final JLabel lblPassword = new JLabel(resource.getString("encdec.label.password"));
        uiPassword = new JPasswordField();
        final JLabel lblAlgorithm = new JLabel(resource.getString("encdec.label.algorithm"));
        // the algorithms EncryptCMSSymmetricWorker knows
        uiAlgorithm = new JComboBox<>(new String[]{"256bit_AES", "192bit_AES", "128bit_AES", "3_KeyTripleDES_CBC", "RC2_CBC", "DES_CBC"});

        final JLabel lblCertificate = new JLabel(resource.getString("sign.label.certificate"));
        lblCertificateName = new JLabel("-");
        btnChooseCertificate = new JButton(resource.getString("btn.choose_certificate"));
        btnChooseCertificate.addActionListener(this::btnChooseCertificateActionPerformed);
        btnImportCertificate = new JButton(resource.getString("btn.import_certificate"));
        btnImportCertificate.addActionListener(this::btnImportCertificateActionPerformed);

        final JButton btnExecute = new JButton(resource.getString("encdec.btn.execute"));
        btnExecute.addActionListener(this::btnExecuteActionPerformed);

        final GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(lblFile)
                                .addComponent(lblPassword)
                                .addComponent(lblAlgorithm)
                                .addComponent(lblCertificate))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(uiFile, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
                                        .addComponent(btnBrowse))
                                .addComponent(uiPassword, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                                .addComponent(uiAlgorithm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(lblCertificateName, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(btnChooseCertificate)
                                        .addComponent(btnImportCertificate))))
                .addComponent(rbEncryptPassword)
                .addComponent(rbDecryptPassword)
                .addComponent(rbEncryptCertificate)
                .addComponent(rbDecryptCertificate)
                .addComponent(btnExecute, GroupLayout.Alignment.TRAILING));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblFile)
                        .addComponent(uiFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnBrowse))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(rbEncryptPassword)
                .addComponent(rbDecryptPassword)
                .addComponent(rbEncryptCertificate)
                .addComponent(rbDecryptCertificate)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblPassword)
                        .addComponent(uiPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblAlgorithm)
                        .addComponent(uiAlgorithm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblCertificate)
                        .addComponent(lblCertificateName)
                        .addComponent(btnChooseCertificate)
                        .addComponent(btnImportCertificate))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnExecute));
    }

    /**
     * Builds one mode button: its action command is the mode, clicking it calls setMode, and
     * joining modeGroup makes the four buttons mutually exclusive.
     */
    private JRadioButton modeButton(String mode, String key) {
        final JRadioButton rb = new JRadioButton(resource.getString(key));
        rb.setActionCommand(mode);
        rb.addActionListener(e -> setMode(mode));
        modeGroup.add(rb);
        return rb;
    }

    /**
     * Selects the mode's button and enables only the fields the mode uses; a certificate chosen
     * for another mode is dropped, as encryption and decryption take different ones.
     */
    private void setMode(String mode) {
        // Selecting through the group's own members makes getMode return this mode, even when
        // setMode is called from setSelectedFile rather than by a click.
        for (Enumeration<AbstractButton> e = modeGroup.getElements(); e.hasMoreElements();) {
            final AbstractButton b = e.nextElement();
            b.setSelected(mode.equals(b.getActionCommand()));
        }
        // The enabled state doubles as the mode check in execute: the password field is enabled
        // exactly in the two password modes, and the choose button exactly in the two certificate
        // modes.
        final boolean password = ENCRYPT_PASSWORD.equals(mode) || DECRYPT_PASSWORD.equals(mode);
        uiPassword.setEnabled(password);
        // The algorithm is only sent when encrypting with a password; the decrypt request is built
        // without one.
        uiAlgorithm.setEnabled(ENCRYPT_PASSWORD.equals(mode));
        btnChooseCertificate.setEnabled(!password);
        // Import is offered only for certificate encryption; in certificate decryption the
        // certificate must come from the chooser.
        btnImportCertificate.setEnabled(ENCRYPT_CERTIFICATE.equals(mode));
        certificate = null;
        lblCertificateName.setText("-");
    }

    String getMode() {
        // Relies on one button always being selected, which the constructor's call to setMode
        // provides.
        return modeGroup.getSelection().getActionCommand();
    }

    String getFile() {
        // Trimmed so that a path typed with surrounding spaces still passes the isFile check in
        // execute.
        return uiFile.getText().trim();
    }

    /**
     * The four encrypt/decrypt operations of the command line select their mode and the file.
     */
    @Override
    public void setSelectedFile(String action, String fileName) {
        // A null name leaves both the mode and the file field untouched.
        if (fileName == null)
            return;
        setMode(action);
        // Stored as an absolute path, so a relative command-line name resolves against the working
        // directory, and output names built from it are absolute too.
        uiFile.setText(new File(fileName).getAbsolutePath());
    }

    private void btnBrowseActionPerformed(ActionEvent evt) {
        final JFileChooser jfc = new JFileChooser();
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            uiFile.setText(jfc.getSelectedFile().getAbsolutePath());
        }
    }

    private void btnChooseCertificateActionPerformed(ActionEvent evt) {
        // a recipient may be any known certificate, decryption needs one with its key on a card
        final CertificateChooserDialog ccd = new CertificateChooserDialog((Frame) SwingUtilities.getWindowAncestor(this), DECRYPT_CERTIFICATE.equals(getMode()));
        ccd.setLocationRelativeTo(this);
        ccd.setVisible(true);
        // A null result, as when the dialog is closed without a choice, keeps the certificate
        // chosen before.
        if (ccd.getResult() != null) {
            certificate = ccd.getResult();
            lblCertificateName.setText(certificate.toString());
        }
    }

    /**
     * Imports a recipient's certificate file into the agent's certificate store and encrypts to it.
     */
    private void btnImportCertificateActionPerformed(ActionEvent evt) {
        final JFileChooser jfc = new JFileChooser();
        if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        final CertificatesClient cc = new CertificatesClient();
        try {
            // The import request's response Location is passed to importCertificateResult, which
            // fetches the stored certificate as a CertificateModel.
            final ClientResponse response = cc.importCertificate(new ImportCertificateModel(jfc.getSelectedFile().getAbsolutePath()));
            certificate = cc.importCertificateResult(response.getLocation());
            lblCertificateName.setText(certificate.toString());
        } catch (ServerException ex) {
            logger.error("", ex);
            JOptionPane.showMessageDialog(this, resource.getString("encdec.err_msg.import_failed") + "\n" + ex.getMessage(), resource.getString("btn.import_certificate"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void btnExecuteActionPerformed(ActionEvent evt) {
        // All inputs are read here on the event thread and captured as finals, so the background
        // worker never touches Swing components. cert is a snapshot, so a later mode change does
        // not affect a running job.
        final String mode = getMode();
        final String file = getFile();
        final String password = new String(uiPassword.getPassword());
        final String algorithm = (String) uiAlgorithm.getSelectedItem();
        final CertificateModel cert = certificate;
        final String title = resource.getString("btn.encrypt_decrypt");
        // Checks run in the order file, password, certificate, and the first failing one shows its
        // message and stops. An empty path or a directory fails the isFile test.
        if (file.isEmpty() || !new File(file).isFile()) {
            JOptionPane.showMessageDialog(this, resource.getString("encdec.err_msg.no_file"), title, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Password mode is recognised by the enabled state set in setMode. An empty password is
        // refused both when encrypting and when decrypting.
        if (uiPassword.isEnabled() && password.isEmpty()) {
            JOptionPane.showMessageDialog(this, resource.getString("encdec.err_msg.no_password"), title, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // In the certificate modes setMode has cleared the certificate, so one must have been
        // chosen or imported since the last mode change.
        if (!uiPassword.isEnabled() && cert == null) {
            JOptionPane.showMessageDialog(this, resource.getString("generalprofile.error_msg.select_certificate"), title, JOptionPane.ERROR_MESSAGE);
            return;
        }

        final SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
            @Override
            protected ProgressBarModel doInBackground() {
                // Published as a "currentOperation" property change, so listeners on the worker
                // can show the step being run.
                firePropertyChange("currentOperation", null, resource.getString("encdec.progress.working"));
                final EncryptDecryptClient client = new EncryptDecryptClient();
                final ClientResponse response;
                if (ENCRYPT_PASSWORD.equals(mode)) {
                    // The output is the input name plus the suffix: "a.pdf" gives a name based on
                    // "a.pdf.symmetric.p7m", passed through freeName.
                    response = client.encryptSymmetric(new EncryptDecryptFileSymmetricInputModel(file, SignMultipleFilesPanel.freeName(file + SYMMETRIC_SUFFIX), password, algorithm));
                } else if (DECRYPT_PASSWORD.equals(mode)) {
                    // Decryption takes its output name from decryptedName and sends no algorithm.
                    response = client.decryptSymmetric(new EncryptDecryptFileSymmetricInputModel(file, decryptedName(file), password));
                } else if (ENCRYPT_CERTIFICATE.equals(mode)) {
                    // Encrypts to the chosen or imported certificate; "a.pdf" gives an output name
                    // based on "a.pdf.p7m".
                    response = client.encryptAsymmetric(new EncryptFileAsymmetricInputModel(file, cert, SignMultipleFilesPanel.freeName(file + ASYMMETRIC_SUFFIX)));
                } else {
                    // the agent asks for the card's PIN
                    response = client.decryptAsymmetric(new DecryptFileAsymmetricInputModel(file, cert, decryptedName(file), null));
                }
                // Each request's response Location is passed to fileResult, and the file it
                // reports is the path shown to the user.
                try {
                    final String written = client.fileResult(response.getLocation()).getFile();
                    return new ProgressBarModel(resource.getString("encdec.info_msg.done") + "\n" + written, JOptionPane.INFORMATION_MESSAGE);
                } catch (ServerException ex) {
                    return new ProgressBarModel(resource.getString("encdec.err_msg.failed") + "\n" + ex.getMessage(), JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        // The worker is handed to ProgressBarDialog; the ProgressBarModel it returns carries the
        // message text and a JOptionPane message type.
        final ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * The encrypted file's name without the suffix encryption added ("x.decrypted" when it has
     * none), never an existing file: the input must not be written over while it is read.
     */
    static String decryptedName(String file) {
        // This is the default for a name with neither suffix: "data.bin" gives
        // "data.bin.decrypted".
        String name = file + ".decrypted";
        // The longer suffix is tested first: "a.pdf.symmetric.p7m" gives "a.pdf", whereas testing
        // ".p7m" first would give "a.pdf.symmetric".
        if (file.endsWith(SYMMETRIC_SUFFIX)) {
            name = file.substring(0, file.length() - SYMMETRIC_SUFFIX.length());
        } else if (file.endsWith(ASYMMETRIC_SUFFIX)) {
            // A certificate-encrypted name, such as "a.pdf.p7m", gives "a.pdf".
            name = file.substring(0, file.length() - ASYMMETRIC_SUFFIX.length());
        }
        return SignMultipleFilesPanel.freeName(name);
    }
}
