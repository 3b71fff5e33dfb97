/*
 * The Sign tab. It gathers a list of files, a certificate from CertificateChooserDialog, and XAdES
 * and PAdES choices, then signs every file through the agent's REST client in a SwingWorker shown
 * by ProgressBarDialog. signFiles sends each file separately. A file ending in .pdf gets a PDF
 * signing request, and any other file a XAdES one. The first request opens a PIN session that
 * later requests reuse. Output names come from freeName, so no existing file is overwritten. The
 * result dialog lists the files written, including the ones finished before a failure.
 */
package md.cts.moldsign.msccm.panels;

import com.sun.jersey.api.client.ClientResponse;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.popups.CertificateChooserDialog;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.SignaturesClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sign tab: signs every file of the list with one card certificate, each file on its own. PDF
 * files get a PAdES signature in a new PDF, other files a XAdES signature file next to them. The
 * PIN typed for the first file is reused for the others through the agent's PIN session.
 */
public final class SignMultipleFilesPanel extends JPanel implements TabPanel {

    private static final Logger logger = LoggerFactory.getLogger(SignMultipleFilesPanel.class);
    private final ResourceBundle resource = ResourceBundle.getBundle("translations");
    /**
     * Holds absolute paths. addFile keeps each path at most once.
     */
    private final DefaultListModel<String> filesModel = new DefaultListModel<>();
    /**
     * Stays null until a certificate is chosen; signing is refused while it is null.
     */
    private CertificateModel certificate = null;

    private JList<String> uiFilesList;
    private JLabel lblCertificateName;
    private JComboBox<String> uiXadesFormat;
    private JComboBox<String> uiXadesType;
    private JComboBox<String> uiPdfFormat;

    public SignMultipleFilesPanel() {
        initComponents();
    }

    private void initComponents() {
        final JPanel uiPanelFiles = new JPanel();
        uiPanelFiles.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resource.getString("sign.border.files"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 12), new java.awt.Color(0, 0, 0))); // NOI18N

        uiFilesList = new JList<>(filesModel);
        final JScrollPane scrollPaneFiles = new JScrollPane(uiFilesList);
        // files dropped on the list are added like chosen ones
        uiFilesList.setTransferHandler(new FileDropHandler(this::addFile));

        final JButton btnAddFiles = new JButton(resource.getString("btn.add"));
        btnAddFiles.addActionListener(this::btnAddFilesActionPerformed);
        final JButton btnRemoveFiles = new JButton(resource.getString("btn.remove"));
        // Only the selected entries are removed; with nothing selected the button does nothing.
        btnRemoveFiles.addActionListener(e -> uiFilesList.getSelectedValuesList().forEach(filesModel::removeElement));

        final GroupLayout filesLayout = new GroupLayout(uiPanelFiles);
        uiPanelFiles.setLayout(filesLayout);
        filesLayout.setAutoCreateContainerGaps(true);
        filesLayout.setAutoCreateGaps(true);
        filesLayout.setHorizontalGroup(filesLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(scrollPaneFiles, GroupLayout.DEFAULT_SIZE, 637, Short.MAX_VALUE)
                .addGroup(filesLayout.createSequentialGroup()
                        .addComponent(btnAddFiles)
                        .addComponent(btnRemoveFiles)));
        filesLayout.setVerticalGroup(filesLayout.createSequentialGroup()
                .addComponent(scrollPaneFiles, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                .addGroup(filesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(btnAddFiles)
                        .addComponent(btnRemoveFiles)));

        final JLabel lblCertificate = new JLabel(resource.getString("sign.label.certificate"));
        lblCertificateName = new JLabel("-");
        final JButton btnChooseCertificate = new JButton(resource.getString("btn.choose_certificate"));
        btnChooseCertificate.addActionListener(this::btnChooseCertificateActionPerformed);

        final JLabel lblXadesFormat = new JLabel(resource.getString("sign.label.format"));
        uiXadesFormat = new JComboBox<>(new String[]{SignFileInputModel.XADES, SignFileInputModel.XADES_T, SignFileInputModel.XADES_C});
        uiXadesType = new JComboBox<>(new String[]{SignFileInputModel.DETACHED, SignFileInputModel.EMBEDDED});
        final JLabel lblPdfFormat = new JLabel(resource.getString("sign.label.pdf_format"));
        uiPdfFormat = new JComboBox<>(new String[]{SignPdfInputModel.PADES, SignPdfInputModel.PADES_T});

        final JButton btnSign = new JButton(resource.getString("sign.btn.sign"));
        btnSign.addActionListener(this::btnSignActionPerformed);

        final GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(uiPanelFiles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(lblCertificate)
                                .addComponent(lblXadesFormat)
                                .addComponent(lblPdfFormat))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(lblCertificateName, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(btnChooseCertificate))
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(uiXadesFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(uiXadesType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addComponent(uiPdfFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addComponent(btnSign, GroupLayout.Alignment.TRAILING));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(uiPanelFiles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblCertificate)
                        .addComponent(lblCertificateName)
                        .addComponent(btnChooseCertificate))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblXadesFormat)
                        .addComponent(uiXadesFormat)
                        .addComponent(uiXadesType))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblPdfFormat)
                        .addComponent(uiPdfFormat))
                .addComponent(btnSign));
    }

    /**
     * "-sign file" from the command line puts the file in the list.
     */
    @Override
    public void setSelectedFile(String action, String fileName) {
        // A command line without a file name leaves the list unchanged.
        if (fileName == null)
            return;
        addFile(new File(fileName));
    }

    /**
     * Returns a new list of the current paths, so the worker signs a fixed snapshot even if the
     * list is changed while it runs.
     */
    List<String> getFiles() {
        return Collections.list(filesModel.elements());
    }

    /**
     * Comparison is on the absolute path, so "a.txt" and "./a.txt" from the same working directory
     * end up as one entry.
     */
    private void addFile(File file) {
        final String path = file.getAbsolutePath();
        if (!filesModel.contains(path)) {
            filesModel.addElement(path);
        }
    }

    private void btnAddFilesActionPerformed(ActionEvent evt) {
        final JFileChooser jfc = new JFileChooser();
        jfc.setMultiSelectionEnabled(true);
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File file : jfc.getSelectedFiles()) {
                addFile(file);
            }
        }
    }

    private void btnChooseCertificateActionPerformed(ActionEvent evt) {
        final CertificateChooserDialog ccd = new CertificateChooserDialog((Frame) SwingUtilities.getWindowAncestor(this), true);
        ccd.setLocationRelativeTo(this);
        ccd.setVisible(true);
        // A dialog closed without a choice returns null, and the certificate chosen earlier is
        // kept.
        if (ccd.getResult() != null) {
            certificate = ccd.getResult();
            lblCertificateName.setText(certificate.toString());
        }
    }

    /**
     * The files are checked before the certificate, so an empty list is reported even when no
     * certificate is chosen either.
     */
    private void btnSignActionPerformed(ActionEvent evt) {
        final List<String> files = getFiles();
        if (files.isEmpty()) {
            JOptionPane.showMessageDialog(this, resource.getString("sign.err_msg.no_files"), resource.getString("sign.btn.sign"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (certificate == null) {
            JOptionPane.showMessageDialog(this, resource.getString("generalprofile.error_msg.select_certificate"), resource.getString("sign.btn.sign"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The combo boxes are read here on the event thread, so the worker uses the choices made
        // when Sign was pressed.
        final String xadesFormat = (String) uiXadesFormat.getSelectedItem();
        final String xadesType = (String) uiXadesType.getSelectedItem();
        final String pdfFormat = (String) uiPdfFormat.getSelectedItem();

        final SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
            @Override
            protected ProgressBarModel doInBackground() {
                // Publishes the text of the current step as a "currentOperation" property change
                // on the worker.
                firePropertyChange("currentOperation", null, resource.getString("sign.progress.signing"));
                final List<String> signedFiles = new ArrayList<>();
                try {
                    signFiles(new SignaturesClient(), files, certificate, xadesFormat, xadesType, pdfFormat, signedFiles);
                } catch (ServerException ex) {
                    // After a failure, the error message lists the files already signed, so the
                    // user knows which outputs exist. If nothing was signed, that part is left
                    // out.
                    final String done = signedFiles.isEmpty() ? "" : "\n\n" + resource.getString("sign.info_msg.signed") + "\n" + String.join("\n", signedFiles);
                    return new ProgressBarModel(resource.getString("sign.err_msg.sign_failed") + "\n" + ex.getMessage() + done, JOptionPane.ERROR_MESSAGE);
                }
                return new ProgressBarModel(resource.getString("sign.info_msg.signed") + "\n" + String.join("\n", signedFiles), JOptionPane.INFORMATION_MESSAGE);
            }
        };
        final ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * Signs the files one by one and adds each written file to signedFiles. The first file whose
     * result comes back is fetched with keep_pin_session, so the agent keeps the PIN typed for it;
     * every later request names that session (use_pin_session) instead of asking again.
     */
    static void signFiles(SignaturesClient sc, List<String> files, CertificateModel certificate, String xadesFormat,
                          String xadesType, String pdfFormat, List<String> signedFiles) throws ServerException {
        // Holds the sessionId of the first request when there is more than one file; later
        // requests send it.
        String pinSession = null;
        for (int i = 0; i < files.size(); i++) {
            final String file = files.get(i);
            // Only the first file opens a session, and only when more files follow. With 3 files,
            // i=0 gives true and i=1 and i=2 give false. A single file gives 0 < 0, which is
            // false, so no session is kept. If the first response had no sessionId header,
            // pinSession stays null and the next file (not the last) asks again.
            final boolean keepPinSession = pinSession == null && i < files.size() - 1;
            final ClientResponse response;
            final String signedFile;
            // The check ignores case, so "A.PDF" is signed as a PDF too.
            if (file.toLowerCase().endsWith(".pdf")) {
                final SignPdfInputModel spim = new SignPdfInputModel();
                spim.setOriginalFile(file);
                // This drops the last 4 characters ".pdf" whatever their case. For example,
                // "/d/A.PDF" gives "/d/A_signed.pdf", which freeName may turn into "/d/A_signed
                // (1).pdf".
                spim.setSignedFile(freeName(file.substring(0, file.length() - 4) + "_signed.pdf"));
                spim.setFormat(pdfFormat);
                spim.setAlgorithm(SignFileInputModel.SHA256);
                spim.setCertificate(certificate);
                response = sc.signPdf(spim, pinSession);
                // The POST only starts the job. The signing result is fetched from its Location,
                // and this is the call that asks the agent to keep the PIN session.
                sc.signPdfResult(location(response), keepPinSession);
                signedFile = spim.getSignedFile();
            } else {
                final List<String> filesToSign = new ArrayList<>();
                filesToSign.add(file);
                // no signature file: a new signature, not a co-signature of an existing one
                final SignFileInputModel sfim = new SignFileInputModel(filesToSign, null, freeName(file + ".xades"), null,
                        certificate, xadesFormat, null, xadesType, SignFileInputModel.SHA256, true);
                // The output is the input path plus ".xades". For example, "/d/report.docx" gives
                // "/d/report.docx.xades" or a free numbered variant of it.
                response = sc.signFile(sfim, pinSession);
                sc.signFileResult(location(response), keepPinSession);
                signedFile = sfim.getDestinationFile();
            }
            logger.info("signed {} into {}", file, signedFile);
            // A file is added only after its result call returns, so signedFiles never names an
            // output whose result was not fetched.
            signedFiles.add(signedFile);
            if (keepPinSession) {
                // The session id comes from the POST response's "sessionId" header. The result
                // call's response is not used.
                pinSession = response.getHeaders().getFirst("sessionId");
            }
        }
    }

    /**
     * The POST's Location; a refused POST (e.g. 410, the PIN session is gone) has none.
     */
    private static URI location(ClientResponse response) throws ServerException {
        // A POST that returns no Location ends the whole run through ServerException. Files
        // already in signedFiles stay reported.
        if (response.getLocation() == null) {
            throw new ServerException("HTTP " + response.getStatus());
        }
        return response.getLocation();
    }

    /**
     * The path itself, or, when that file exists, the first free "name (n).ext" next to it, so no
     * result overwrites a file.
     */
    public static String freeName(String path) {
        // The extension starts at the last dot only if that dot comes after the last separator.
        // For example, "/a.b/file" has no extension and becomes "/a.b/file (1)".
        final int dot = path.lastIndexOf('.');
        final String base = dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path;
        // ext keeps the dot, so "report.docx.xades" splits into base "report.docx" and ext
        // ".xades" and becomes "report.docx (1).xades".
        final String ext = path.substring(base.length());
        String name = path;
        // Counts up from 1 until a name does not exist. If "a.pdf" and "a (1).pdf" both exist, the
        // result is "a (2).pdf".
        for (int n = 1; new File(name).exists(); n++) {
            name = base + " (" + n + ")" + ext;
        }
        return name;
    }
}
