/*
 * Shows a modal dialog that lists certificates fetched from the agent and records the row the user
 * confirms. The constructor builds the widgets first and only then fills the model, so the table
 * is already bound to it when rows arrive; a load failure leaves the model empty.
 * CounterSignDialog also uses the two static helpers, loadCertificates and certificatesTable, so
 * both dialogs fetch and show certificates the same way. Callers read getResult after
 * setVisible(true) returns, which for this modal dialog happens only after dispose.
 */
package md.cts.moldsign.msccm.popups;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.CustomCertificatePopupTableModel;
import md.cts.moldsign.msccm.rest.clients.CertificatesClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.melvebex.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the user pick one of the certificates the agent knows (card certificates, and with
 * onlyWithPrivateKey false also imported ones).
 */
public class CertificateChooserDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(CertificateChooserDialog.class);
    private final ResourceBundle resource = ResourceBundle.getBundle("translations");
    /**
     * Starts with an empty list. The table and btnOkActionPerformed share it, and the latter maps
     * the selected row back to a certificate; loadCertificates later hands it the agent's list
     * through setCerts.
     */
    private final CustomCertificatePopupTableModel certificatesModel = new CustomCertificatePopupTableModel(Collections.<CertificateModel>emptyList());
    private JTable uiCertificatesTable;
    /**
     * Set only when OK is pressed with a row selected; Cancel and the window's close button both
     * leave it null.
     */
    private CertificateModel result = null;

    public CertificateChooserDialog(Frame parent, boolean onlyWithPrivateKey) {
        // true makes the dialog modal, so a caller's setVisible(true) returns only after dispose.
        super(parent, true);
        initComponents();
        // Runs on the constructing thread and waits for the agent's reply before the dialog can be
        // shown.
        loadCertificates(this, certificatesModel, onlyWithPrivateKey);
    }

    /**
     * Null when the dialog was closed without a choice.
     */
    public CertificateModel getResult() {
        return result;
    }

    /**
     * Fills the model from the agent; a failure is shown to the user and leaves the table empty.
     */
    static void loadCertificates(Component parent, CustomCertificatePopupTableModel model, boolean onlyWithPrivateKey) {
        try {
            // getCertificates does one GET; a non-OK status comes back as ServerException,
            // carrying the agent's error text or else the HTTP status.
            model.setCerts(new CertificatesClient().getCertificates(onlyWithPrivateKey));
        } catch (ServerException | RuntimeException ex) {
            logger.error("", ex);
            // The bundle is looked up again because this static method cannot reach the instance
            // field; the same text serves as the title and as the first line of the message.
            final String message = ResourceBundle.getBundle("translations").getString("certificates.err_msg.load_failed");
            JOptionPane.showMessageDialog(parent, message + "\n" + ex.getMessage(), message, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The table used by the certificate dialogs: single selection, the key icon in column 0.
     */
    static JTable certificatesTable(CustomCertificatePopupTableModel model) {
        final JTable table = new JTable(model);
        // Single selection lets callers read one index with getSelectedRow and map it straight to
        // one certificate.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        table.setRowHeight(25);
        // Column 0 holds only the key icon, so it is capped at 30 pixels and the other columns
        // share the rest of the width.
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
                // The value is cast to Icon and no text is set, so column 0 of the model must hold
                // Icon values; any other type fails with ClassCastException when the cell is
                // painted.
                setIcon((Icon) value);
            }
        });
        return table;
    }

    private void initComponents() {
        setTitle(resource.getString("certificates.title"));
        setIconImage(Resource.getImage("/applogo.png"));
        // Closing the window disposes it without setting result, the same as Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        uiCertificatesTable = certificatesTable(certificatesModel);
        final JScrollPane scrollPane = new JScrollPane(uiCertificatesTable);

        final JButton btnOk = new JButton(resource.getString("btn.ok"));
        btnOk.addActionListener(this::btnOkActionPerformed);
        final JButton btnCancel = new JButton(resource.getString("btn.cancel"));
        btnCancel.addActionListener(e -> dispose());

        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        // The scroll pane prefers 750 by 200 pixels and may grow without limit; the TRAILING
        // alignment keeps the button row at the right edge under it.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 750, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(btnOk)
                        .addComponent(btnCancel)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(btnOk)
                        .addComponent(btnCancel)));
        pack();
    }

    private void btnOkActionPerformed(ActionEvent evt) {
        // getSelectedRow gives a view index; no row sorter is set on this table, so it equals the
        // model row passed to getCertificateAt.
        final int row = uiCertificatesTable.getSelectedRow();
        // -1 means nothing is selected: the user gets an error and the dialog stays open with
        // result unchanged.
        if (row == -1) {
            JOptionPane.showMessageDialog(this, resource.getString("generalprofile.error_msg.select_certificate"), resource.getString("certificates.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        result = certificatesModel.getCertificateAt(row);
        dispose();
    }
}
