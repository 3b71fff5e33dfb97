/*
 * Collects a card certificate and a XAdES format, writes them into the caller's SignFileInputModel
 * and runs the signing request on the agent in a SwingWorker shown by ProgressBarDialog.
 * Certificates are loaded with the helper from CertificateChooserDialog, which asks only for those
 * with a private key, and are shown in the same kind of table. Signing posts the input and then
 * fetches the result from the returned Location. On success the result is stored and the dialog
 * closes. On failure the progress dialog reports the error and this dialog stays open for another
 * try. The input object is changed in place.
 */
package md.cts.moldsign.msccm.popups;

import com.sun.jersey.api.client.ClientResponse;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.CustomCertificatePopupTableModel;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.rest.clients.SignaturesClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.melvebex.Resource;

/**
 * Adds a signature to an open XAdES file: a co-signature, or a counter-signature when the input
 * names the signature to counter-sign. The user picks a card certificate and the format; the agent
 * asks for the PIN itself.
 */
public class CounterSignDialog extends JDialog {

    private final ResourceBundle resource = ResourceBundle.getBundle("translations");
    /**
     * Owned by the caller and changed by btnSignActionPerformed, which sets the certificate,
     * format and algorithm on it before each request.
     */
    private final SignFileInputModel input;
    private final CustomCertificatePopupTableModel certificatesModel = new CustomCertificatePopupTableModel(Collections.<CertificateModel>emptyList());
    private JTable uiCertificatesTable;
    private JComboBox<String> uiFormat;
    /**
     * Written by the background worker and read on the event thread after the modal progress
     * dialog has closed.
     */
    private XadesSignatureModelContainer result = null;

    public CounterSignDialog(Frame parent, boolean modal, SignFileInputModel input) {
        super(parent, modal);
        this.input = input;
        initComponents();
        // true limits the list to certificates with a private key.
        CertificateChooserDialog.loadCertificates(this, certificatesModel, true);
    }

    /**
     * The signatures of the file after signing; null when cancelled or failed.
     */
    public XadesSignatureModelContainer getResult() {
        return result;
    }

    private void initComponents() {
        // A non-null signature reference selects the counter-signature title; without one the
        // dialog adds a co-signature.
        setTitle(resource.getString(input.getSignatureReference() != null ? "countersign.title" : "cosign.title"));
        setIconImage(Resource.getImage("/applogo.png"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        uiCertificatesTable = CertificateChooserDialog.certificatesTable(certificatesModel);
        final JScrollPane scrollPane = new JScrollPane(uiCertificatesTable);

        final JLabel lblFormat = new JLabel(resource.getString("sign.label.format"));
        // The combo holds the three format constants in this order, and JComboBox selects the
        // first, XADES, at start; the chosen string is copied unchanged into the input.
        uiFormat = new JComboBox<>(new String[]{SignFileInputModel.XADES, SignFileInputModel.XADES_T, SignFileInputModel.XADES_C});

        final JButton btnSign = new JButton(resource.getString("sign.btn.sign"));
        btnSign.addActionListener(this::btnSignActionPerformed);
        final JButton btnCancel = new JButton(resource.getString("btn.cancel"));
        btnCancel.addActionListener(e -> dispose());

        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 750, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(lblFormat)
                        .addComponent(uiFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnSign)
                        .addComponent(btnCancel)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblFormat)
                        .addComponent(uiFormat)
                        .addComponent(btnSign)
                        .addComponent(btnCancel)));
        pack();
    }

    private void btnSignActionPerformed(ActionEvent evt) {
        final int row = uiCertificatesTable.getSelectedRow();
        if (row == -1) {
            JOptionPane.showMessageDialog(this, resource.getString("generalprofile.error_msg.select_certificate"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // No row sorter is set, so the selected view row is also the model row.
        input.setCertificate(certificatesModel.getCertificateAt(row));
        input.setSignFormat((String) uiFormat.getSelectedItem());
        // a counter-signature takes the digest of the signature it signs (the agent decides)
        input.setSignAlgorithm(SignFileInputModel.SHA256);

        final SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
            @Override
            protected ProgressBarModel doInBackground() {
                // Reaches ProgressBarDialog as a currentOperation property change, which sets its
                // label and title.
                firePropertyChange("currentOperation", null, resource.getString("sign.progress.signing"));
                final SignaturesClient sc = new SignaturesClient();
                // A null session id adds no use_pin_session parameter; the Location header of this
                // reply is where the result is fetched from.
                final ClientResponse response = sc.signFile(input, null);
                try {
                    // false leaves keep_pin_session off the GET. A missing Location or a non-OK
                    // status surfaces here as ServerException.
                    result = sc.signFileResult(response.getLocation(), false);
                } catch (ServerException ex) {
                    // Returning a model instead of throwing lets ProgressBarDialog show the text
                    // with an error type; result stays null, so this dialog stays open.
                    return new ProgressBarModel(resource.getString("sign.err_msg.sign_failed") + "\n" + ex.getMessage(), JOptionPane.ERROR_MESSAGE);
                }
                return new ProgressBarModel(resource.getString("sign.info_msg.signed") + "\n" + result.getFileLocation(), JOptionPane.INFORMATION_MESSAGE);
            }
        };
        // The progress dialog starts the worker only when it is shown.
        final ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        // Blocks here, because ProgressBarDialog is modal, until the worker is done and its
        // message has been shown.
        pbd.setVisible(true);

        // Only a successful fetch sets result, so after a failure the dialog keeps its selection
        // for another attempt.
        if (result != null) {
            dispose();
        }
    }
}
