/*
 * Swing panel for managing the card reader driver libraries kept in the "PKCS11" property group,
 * switching the MSCSP provider on or off, and holding two flags for PDF preview and signature
 * appearance. The constructor copies the saved driver list into vecDrivers and shows it in the
 * list. The choose and remove buttons change vecDrivers and CardReaderManager at once, while
 * refresh reloads CardReaderManager from the saved properties rather than from the panel's list.
 * onSaveConfiguration writes vecDrivers back. Slow actions run in a SwingWorker handed to
 * ProgressBarDialog, and the two flags are static, so every instance shares them and they are
 * never written to properties.
 */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.MSCSPSecurityProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.moldsign.clientcardmanager.ui.popups.ProgressBarDialog;
import md.cts.pkcs11.cards.CardReaderManager;
import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriversConfigurationPanel extends javax.swing.JPanel implements ConfigurationSaveInterface {

    private static final Logger logger = LoggerFactory.getLogger(DriversConfigurationPanel.class);
    /**
     * Static, so the value outlives this panel: the constructor seeds the preview checkbox from
     * it, and reopening the panel in the same run shows the last choice.
     */
    private static boolean usePdfPreview = true;
    /**
     * Static like usePdfPreview; when false the preview checkbox is disabled, but usePdfPreview
     * keeps whatever value it had.
     */
    private static boolean signature = true;
    private final ResourceBundle rbundle;
    /**
     * Working copy of the driver paths that backs the list: choose and remove change it, and
     * onSaveConfiguration turns it into the stored property.
     */
    private final Vector<String> vecDrivers;
    private JCheckBox MscspOnCheckB;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JList<String> jlDriversList;

    /**
     * initComponents must run first because it creates the checkboxes and list used below.
     * setSelected fires no ActionEvent, so the MSCSP and signature handlers do not run here. That
     * is why the preview checkbox's enabled state is set explicitly from signature.
     */
    public DriversConfigurationPanel() {
        this.rbundle = ResourceBundle.getBundle("translations");
        initComponents();
        Collection<String> drivers = PropertiesLoader.readDrivers();
        this.vecDrivers = new Vector<>(drivers);
        // Only mirrors the stored setting; no provider is registered or removed while the panel is
        // being built.
        MscspOnCheckB.setSelected(PropertiesLoader.useMscsp());
        jlDriversList.setListData(this.vecDrivers);
        jCheckBox1.setSelected(usePdfPreview);
        jCheckBox2.setSelected(signature);
        jCheckBox1.setEnabled(signature);
    }

    /**
     * Builds the widgets and their GroupLayout and wires each button and checkbox to its handler;
     * it loads the translation bundle itself instead of using rbundle.
     */
    private void initComponents() {

        JPanel jPanel1 = new JPanel();
        JLabel jLabel2 = new JLabel();
        JButton jbtnChooseDriver = new JButton();
        JScrollPane jScrollPane1 = new JScrollPane();
        jlDriversList = new JList<>();
        JButton jbtnRemoveDriver = new JButton();
        MscspOnCheckB = new JCheckBox();
        jCheckBox1 = new JCheckBox();
        jCheckBox2 = new JCheckBox();
        ResourceBundle bundle = ResourceBundle.getBundle("translations");

        jPanel1.setBorder(BorderFactory.createTitledBorder(bundle.getString("propertiesconfiguration.label.driver_configuration")));

        jLabel2.setText(bundle.getString("propertiesconfiguration.label.desc_text"));

        jbtnChooseDriver.setText(bundle.getString("propertiesconfiguration.btn.choose_driver"));
        jbtnChooseDriver.addActionListener(this::jbtnChooseDriverActionPerformed);

        jScrollPane1.setViewportView(jlDriversList);

        jbtnRemoveDriver.setText(bundle.getString("pcp.btn.remove_driver"));
        jbtnRemoveDriver.addActionListener(this::jbtnRemoveDriverActionPerformed);

        JButton jbtnRefreshDrivers = new JButton();
        jbtnRefreshDrivers.setText(bundle.getString("propertiesconfiguration.btn.refresh_drivers"));
        jbtnRefreshDrivers.addActionListener(this::jbtnRefreshDriversActionPerformed);

        // The MSCSP checkbox is only shown on Windows; on other systems it stays hidden but
        // remains in the layout groups.
        MscspOnCheckB.setVisible(false);

        if (Single.isWindows) {
            MscspOnCheckB.setVisible(true);
        }

        MscspOnCheckB.setText("MSCSP ON");
        MscspOnCheckB.addActionListener(this::MscspOnCheckBActionPerformed);

        jCheckBox1.setText("Pdf Preview ON");
        // Fires on every state change, including programmatic setSelected, so the static flag
        // always matches the checkbox.
        jCheckBox1.addItemListener(e -> usePdfPreview = e.getStateChange() == ItemEvent.SELECTED);
        jCheckBox2.setText("Signature Appearance ON");
        jCheckBox2.addActionListener(this::jCheckBox2ActionPerformed);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The list's scroll pane prefers a width of 433 and grows with the panel. The leading gap
        // of size 0 to Short.MAX_VALUE pushes the button row and the preview checkbox to the right
        // edge.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(jLabel2)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(MscspOnCheckB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGap(56, 56, 56)
                                                .addComponent(jCheckBox2))
                                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                                .addComponent(jbtnChooseDriver)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jbtnRefreshDrivers)
                                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(jbtnRemoveDriver))
                                                        .addComponent(jCheckBox1, GroupLayout.Alignment.TRAILING))))
                                .addContainerGap())
        );
        // The list height is fixed at 98 in both directions. The flexible gap before the preview
        // checkbox takes up any extra height, keeping the buttons at the bottom.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jLabel2)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(MscspOnCheckB)
                                        .addComponent(jCheckBox2))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jCheckBox1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jbtnChooseDriver)
                                        .addComponent(jbtnRemoveDriver)
                                        .addComponent(jbtnRefreshDrivers))
                                .addContainerGap())
        );

        jbtnRefreshDrivers.getAccessibleContext().setAccessibleName("Refresh Drivers");
        jbtnRefreshDrivers.getAccessibleContext().setAccessibleDescription("");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        // The titled panel keeps its preferred height, and any extra height goes to the gap below
        // it.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Lets the user pick a driver file, records its absolute path and loads it through
     * CardReaderManager in a background worker.
     */
    private void jbtnChooseDriverActionPerformed(ActionEvent evt) {

        FileNameExtensionFilter filterDriver = null;
        // The configured default driver path becomes the chooser's starting directory; without it
        // the chooser opens at its default location.
        String driverPath = PropertiesLoader.getProperties("PKCS11").getProperty("defaultDriverPath");

        // Windows limits the chooser to .dll files and Linux to .so files; any other system gets
        // no extension filter.
        if (Single.isWindows) {
            filterDriver = new FileNameExtensionFilter("Driver file (.dll)", "dll");
        } else {
            if (Single.isLinux) {
                filterDriver = new FileNameExtensionFilter("Driver file (.so)", "so");
            }
        }

        final JFileChooser jfc;
        if (driverPath != null) {
            jfc = new JFileChooser(new File(driverPath));
        } else {
            jfc = new JFileChooser();
        }

        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setAcceptAllFileFilterUsed(false);
        if (filterDriver != null) {
            jfc.addChoosableFileFilter(filterDriver);
        }

        int result = jfc.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // The same absolute path string is used as the list entry, the argument to loadDriver
            // and, after saving, a segment of the driver_lib property.
            final String driverName = jfc.getSelectedFile().getAbsolutePath();
            logger.debug("loading driver {}",driverName);
            // The path joins vecDrivers on the event thread before the worker runs; the worker
            // then loads the driver and redraws the list.
            if (vecDrivers.add(driverName)) {

                SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
                    @Override
                    protected ProgressBarModel doInBackground() {
                        // Fires a "currentOperation" property change carrying the localized status
                        // text for this step.
                        firePropertyChange("currentOperation", null, rbundle.getString("drivers.progress.set_driver"));
                        CardReaderManager.get().loadDriver(driverName);
                        // doInBackground runs off the event dispatch thread, so the list update is
                        // posted back to it instead of touching the JList directly.
                        SwingUtilities.invokeLater(() -> jlDriversList.setListData(vecDrivers));
                        setProgress(100);
                        // The returned model carries the localized result text and the JOptionPane
                        // message type.
                        return new ProgressBarModel(rbundle.getString("info_msg.driver_property_changed"), JOptionPane.INFORMATION_MESSAGE);
                    }
                };

                // This method never calls execute itself; the worker is only handed to
                // ProgressBarDialog, which is placed over this panel and shown.
                ProgressBarDialog pbd = new ProgressBarDialog(worker);
                pbd.setLocationRelativeTo(DriversConfigurationPanel.this);
                pbd.setVisible(true);
            }
        }
    }

    /**
     * Removes the selected path from the list and unloads that driver immediately; the property is
     * only updated on save.
     */
    private void jbtnRemoveDriverActionPerformed(ActionEvent evt) {

        // With no selection it shows an error, using the same translation key for text and title,
        // and returns before anything changes.
        if (jlDriversList.getSelectedValue() == null) {
            JOptionPane.showMessageDialog(this, rbundle.getString("error_msg.driver_not_selected"), rbundle.getString("error_msg.driver_not_selected"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        String driverToRemove = jlDriversList.getSelectedValue();
        // Vector.remove drops only the first matching entry, and the driver is unloaded only when
        // an entry was actually removed.
        if (vecDrivers.remove(driverToRemove)) {
            CardReaderManager.get().removeDriver(driverToRemove);
        }

        jlDriversList.setListData(vecDrivers);

        // The success message is shown whether or not the path was found in vecDrivers.
        JOptionPane.showMessageDialog(this, rbundle.getString("info_msg.driver_succes_removed"), rbundle.getString("info_msg.driver_succes_removed"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Rebuilds CardReaderManager's driver set from the saved property rather than from vecDrivers.
     * A driver added with the choose button but not yet saved is removed by removeAllDrivers and
     * not reloaded, although the list still shows it.
     */
    private void jbtnRefreshDriversActionPerformed(ActionEvent evt) {

        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {

            @Override
            protected ProgressBarModel doInBackground() throws Exception {
                Collection<String> driverLibs = PropertiesLoader.readDrivers();

                firePropertyChange("currentOperation", null, rbundle.getString("drivers.progress.refresh_drivers"));
                // Listening is stopped before the drivers are swapped and restarted only after the
                // new list is loaded, so listeners never run against a half-replaced driver set.
                CardReaderManager.get().stopListening();
                CardReaderManager.get().removeAllDrivers();
                CardReaderManager.get().loadDriverLibList(driverLibs);
                CardReaderManager.get().startListeners();

                setProgress(100);

                return new ProgressBarModel(rbundle.getString("drivers.progress.refreshed_drivers"), JOptionPane.INFORMATION_MESSAGE);
            }
        };

        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(DriversConfigurationPanel.this);
        pbd.setVisible(true);
    }

    /**
     * Switches the MSCSP provider to match the checkbox, doing nothing when the stored setting
     * already matches it.
     */
    private void MscspOnCheckBActionPerformed(ActionEvent evt) {

        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {

            @Override
            protected ProgressBarModel doInBackground() throws Exception {
                String msg = "MSCSP ON!";

                // The checkbox is read inside doInBackground, so the worker acts on its state when
                // the worker runs.
                if (MscspOnCheckB.isSelected()) {
                    if (!PropertiesLoader.useMscsp()) {
                        // Providers are registered only on Windows, but the stored flag below
                        // changes on any system.
                        if (Single.isWindows) {
                            // One provider instance is registered under the name "MSCSP" for
                            // security operations and also with the global certificate provider.
                            // The certificates are then refreshed so its certificates become
                            // available.
                            MSCSPSecurityProvider msCspSecurityProvider = new MSCSPSecurityProvider();
                            SecurityOperationsProviderManager.registerProvider("MSCSP", msCspSecurityProvider);
                            GlobalCertificateProvider.get().registerProvider(msCspSecurityProvider, false);
                            GlobalCertificateProvider.get().refreshProviderCertificates();
                        }

                        // Persists the switch so that PropertiesLoader.useMscsp reports true from
                        // now on, and the constructor checks the box next time.
                        PropertiesLoader.setUseMscspTrue();
                    }
                } else {
                    if (PropertiesLoader.useMscsp()) {
                        if (Single.isWindows) {
                            // Removal uses the same "MSCSP" name as registration, and refreshing
                            // afterwards drops that provider's certificates from the global set.
                            GlobalCertificateProvider.get().removeProvider("MSCSP");
                            SecurityOperationsProviderManager.removeProvider("MSCSP");
                            GlobalCertificateProvider.get().refreshProviderCertificates();
                        }
                        msg = "MSCSP OFF!";
                        PropertiesLoader.setUseMscspFalse();
                    }
                }

                setProgress(100);
                return new ProgressBarModel(msg, JOptionPane.INFORMATION_MESSAGE);
            }
        };

        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(DriversConfigurationPanel.this);
        pbd.setVisible(true);
    }

    /**
     * Keeps the static signature flag in step with its checkbox and disables the preview checkbox
     * while signature appearance is off; the preview value is left as it was.
     */
    private void jCheckBox2ActionPerformed(ActionEvent evt) {

        if (jCheckBox2.isSelected()) {
            signature = true;
            jCheckBox1.setEnabled(true);
        } else {
            signature = false;
            jCheckBox1.setEnabled(false);
        }

    }

    /**
     * Reads the static flag, so any instance returns the same value, even one that was never
     * shown.
     */
    public boolean getPdfState() {
        return usePdfPreview;
    }

    public boolean getSignature() {
        return signature;
    }

    /**
     * Stores the configured driver list as a single "|" separated property.
     */
    @Override
    public void onSaveConfiguration() {

        // For entries "a.dll" and "b.dll" the loop builds "a.dll|b.dll|", and the trailing "|" is
        // then cut to give "a.dll|b.dll".
        StringBuilder allDrivers = new StringBuilder();
        for (String driver : vecDrivers) {
            allDrivers.append(driver);
            allDrivers.append("|");
        }

        // With an empty list nothing is trimmed, since setLength(-1) would throw, and driver_lib
        // is stored as an empty string.
        if (allDrivers.length() > 0) {
            allDrivers.setLength(allDrivers.length() - 1);
        }
        PropertiesLoader.setProperty("PKCS11", "driver_lib", allDrivers.toString());
    }
}
