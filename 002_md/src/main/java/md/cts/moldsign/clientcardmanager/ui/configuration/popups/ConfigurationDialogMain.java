/*
 * Builds the modal configuration dialog: a banner image, a tabbed pane, and OK and Close buttons.
 * The tabs are added only when initTabs is called after construction. OK asks every tab that
 * implements ConfigurationSaveInterface to save, then closes the dialog. Close and Escape close it
 * without saving.
 */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import md.melvebex.Resource;

public class ConfigurationDialogMain extends javax.swing.JDialog {

    /**
     * Used by initTabs for the tab titles. initComponents loads its own copy of the same bundle.
     */
    private final ResourceBundle resource =  ResourceBundle.getBundle("translations");
    private javax.swing.JTabbedPane configurationTabs;
    
    public ConfigurationDialogMain(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        
        // Escape disposes the dialog whenever it has focus, the same as pressing Close.
        getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
                                JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        initComponents();
    }
    
    private void initComponents() {
        javax.swing.JLabel jLabel1 = new javax.swing.JLabel();
        jLabel1.setOpaque(true);
        jLabel1.setBackground(new java.awt.Color(15, 24, 56));
        jLabel1.setIcon(new javax.swing.ImageIcon(Resource.getImage("/MoldSign 2.jpg")));
        configurationTabs = new javax.swing.JTabbedPane();
        javax.swing.JButton jButton1 = new javax.swing.JButton();
        javax.swing.JButton jButton2 = new javax.swing.JButton();
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("configurationdialog.title"));
        setIconImage(Resource.getImage("/applogo.png"));
        // Forces modality, so the dialog is modal whatever value was passed to the constructor.
        setModal(true);
        jButton1.setText(bundle.getString("button.close"));
        jButton1.addActionListener(e -> dispose());

        jButton2.setText(bundle.getString("button.ok"));
        jButton2.addActionListener(this::jButton2ActionPerformed);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(configurationTabs)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButton2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jButton1)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(configurationTabs, javax.swing.GroupLayout.DEFAULT_SIZE, 261, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButton2))
                .addContainerGap())
        );
        pack();
    }
      
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {     
        // Only tabs implementing ConfigurationSaveInterface are saved, in tab order. If a save
        // throws, the remaining tabs are skipped and the dialog stays open.
        Component[] components = configurationTabs.getComponents();
        for(Component c : components) {
            if(c instanceof ConfigurationSaveInterface) {
                ConfigurationSaveInterface ci = (ConfigurationSaveInterface)c;
                ci.onSaveConfiguration();             
            }
        }
        dispose();
        
    }
    
    /**
     * Each call adds three new tabs, so it is meant to run once per dialog. pack then resizes the
     * dialog to fit the panels.
     */
    public void initTabs() {
        DriversConfigurationPanel dcp = new DriversConfigurationPanel();
        LanguageConfigurationPanel lcp = new LanguageConfigurationPanel();
        ProxyConfigurationPanel pcp = new ProxyConfigurationPanel();
        configurationTabs.add(resource.getString("configurationtab.settings"), dcp);
        configurationTabs.add(resource.getString("configurationtab.language"),lcp);
        configurationTabs.add(resource.getString("configurationtab.proxy"),pcp);
        pack();
    }

}
