/*
 * Keeps a list of absolute file paths, fed by the file chooser, by drag and drop through
 * FileDropHandler and by the command line, and safely deletes them through SafeDeleteClient. The
 * delete button asks for a confirmation that shows every path. A background SwingWorker then sends
 * one request per file, in list order, with the chosen algorithm, and stops at the first failure.
 * Files the agent reported as done are removed from the list on the event thread. The
 * ProgressBarModel returned to ProgressBarDialog reports either the deleted paths or the failing
 * file with its error.
 */
package md.cts.moldsign.msccm.panels.tabs;

import com.sun.jersey.api.client.ClientResponse;

import java.awt.event.ActionEvent;
import java.io.File;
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
import md.cts.moldsign.msccm.panels.FileDropHandler;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.SafeDeleteClient;
import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;

/**
 * Safe delete tab: the agent overwrites each listed file with the chosen algorithm and deletes it,
 * after the user confirmed.
 */
public final class SafeDeletePanel extends JPanel implements TabPanel {

    private final ResourceBundle resource = ResourceBundle.getBundle("translations");
    /**
     * Holds absolute paths with no duplicates, because every insertion goes through addFile.
     */
    private final DefaultListModel<String> filesModel = new DefaultListModel<>();
    private JList<String> uiFilesList;
    private JComboBox<String> uiAlgorithm;

    public SafeDeletePanel() {
        initComponents();
    }

    private void initComponents() {
        final JPanel uiPanelFiles = new JPanel();
        uiPanelFiles.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resource.getString("safedelete.border.files"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 12), new java.awt.Color(0, 0, 0))); // NOI18N

        uiFilesList = new JList<>(filesModel);
        final JScrollPane scrollPaneFiles = new JScrollPane(uiFilesList);
        // Dropped files go through addFile, so they are stored as absolute paths and deduplicated
        // like chosen ones.
        uiFilesList.setTransferHandler(new FileDropHandler(this::addFile));

        final JButton btnAddFiles = new JButton(resource.getString("btn.add"));
        btnAddFiles.addActionListener(this::btnAddFilesActionPerformed);
        final JButton btnRemoveFiles = new JButton(resource.getString("btn.remove"));
        // Removes by value, which drops exactly the selected rows because the list holds each path
        // only once.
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

        final JLabel lblAlgorithm = new JLabel(resource.getString("encdec.label.algorithm"));
        // the algorithms SafeDeleteWorker knows
        uiAlgorithm = new JComboBox<>(new String[]{"DoD3", "DoD7", "PeterGutmann", "PseudoRandomNumber"});

        final JButton btnDelete = new JButton(resource.getString("btn.safe_delete"));
        btnDelete.addActionListener(this::btnDeleteActionPerformed);

        final GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(uiPanelFiles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(lblAlgorithm)
                        .addComponent(uiAlgorithm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnDelete)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(uiPanelFiles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblAlgorithm)
                        .addComponent(uiAlgorithm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnDelete)));
    }

    /**
     * "-delete file" from the command line puts the file in the list; nothing is deleted before
     * the user confirms.
     */
    @Override
    public void setSelectedFile(String action, String fileName) {
        if (fileName == null)
            return;
        // Goes through addFile, so giving the same file again does not list it twice.
        addFile(new File(fileName));
    }

    List<String> getFiles() {
        // Collections.list copies the elements into a new ArrayList, so callers get a snapshot
        // that later model changes do not alter.
        return Collections.list(filesModel.elements());
    }

    private void addFile(File file) {
        final String path = file.getAbsolutePath();
        // Duplicates are detected by comparing the absolute path strings, and an existing entry
        // keeps its place in the list.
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

    private void btnDeleteActionPerformed(ActionEvent evt) {
        // The snapshot is taken on the event thread; the worker iterates this copy while the list
        // model can still change.
        final List<String> files = getFiles();
        final String title = resource.getString("btn.safe_delete");
        if (files.isEmpty()) {
            JOptionPane.showMessageDialog(this, resource.getString("safedelete.err_msg.no_files"), title, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The confirmation shows every path, one per line. Any answer but Yes, including closing
        // the dialog, cancels the deletion.
        final int confirm = JOptionPane.showConfirmDialog(this, resource.getString("safedelete.confirm.message") + "\n" + String.join("\n", files), title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }
        // Read on the event thread before the worker starts, like the file list.
        final String algorithm = (String) uiAlgorithm.getSelectedItem();

        final SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
            @Override
            protected ProgressBarModel doInBackground() {
                firePropertyChange("currentOperation", null, resource.getString("safedelete.progress.deleting"));
                final SafeDeleteClient client = new SafeDeleteClient();
                final List<String> deleted = new ArrayList<>();
                // Files are handled one at a time: each file's result is fetched before the next
                // request is sent, so deleted keeps the order of the list.
                for (String file : files) {
                    // 0 passes: the worker's default for the algorithms that take a count
                    final ClientResponse response = client.safeDelete(new SafeDeleteInputModel(file, algorithm, 0));
                    try {
                        client.safeDeleteResult(response.getLocation());
                        deleted.add(file);
                    } catch (ServerException ex) {
                        // The first failure ends the loop: files already deleted leave the list,
                        // while the failing file and those after it stay for another try. With a,
                        // b and c listed and b failing, a is removed and the message names b.
                        removeFiles(deleted);
                        return new ProgressBarModel(resource.getString("safedelete.err_msg.failed") + "\n" + file + "\n" + ex.getMessage(), JOptionPane.ERROR_MESSAGE);
                    }
                }
                // Every file in the snapshot succeeded, so all of them are removed from the list
                // and named in the message.
                removeFiles(deleted);
                return new ProgressBarModel(resource.getString("safedelete.info_msg.deleted") + "\n" + String.join("\n", deleted), JOptionPane.INFORMATION_MESSAGE);
            }
        };
        final ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    private void removeFiles(List<String> deleted) {
        // Called from the worker thread, so the model change is queued onto the event thread,
        // where Swing models must be changed.
        SwingUtilities.invokeLater(() -> deleted.forEach(filesModel::removeElement));
    }
}
