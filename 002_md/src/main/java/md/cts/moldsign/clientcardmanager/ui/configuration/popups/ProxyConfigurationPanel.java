/*
 * Shows a titled group with a checkbox and host and port fields, which the constructor fills from
 * the PKCS11 property set and onSaveConfiguration writes back. Saving stores all three values
 * first. It then either calls PropertiesLoader.setHttpProxy or removes http.proxyHost and
 * http.proxyPort from the system properties, so the running JVM follows the checkbox as well as
 * the stored file. The constructor calls initComponents before reading properties because the
 * fields are created there.
 */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;

/**
 * HTTP proxy used for the agent's downloads, stored in PKCS11.properties as http_proxy_use,
 * http_proxy_url and http_proxy_port.
 */
public class ProxyConfigurationPanel extends javax.swing.JPanel implements ConfigurationSaveInterface {

    /**
     * The three inputs that the constructor fills and onSaveConfiguration reads; they are null
     * until initComponents has run.
     */
    private JCheckBox jcbUseProxy;
    private JTextField jtfHost;
    private JTextField jtfPort;

    public ProxyConfigurationPanel() {
        initComponents();
        Properties props = PropertiesLoader.getProperties("PKCS11");
        // Only the exact lower-case string true ticks the box, since equals is case-sensitive; a
        // missing key defaults to empty and leaves it unticked, as do values such as TRUE or yes.
        jcbUseProxy.setSelected("true".equals(props.getProperty("http_proxy_use", "")));
        // Host and port are shown as stored, with no trimming or checking; missing keys give empty
        // fields.
        jtfHost.setText(props.getProperty("http_proxy_url", ""));
        jtfPort.setText(props.getProperty("http_proxy_port", ""));
    }

    private void initComponents() {
        // Labels and the border title come from the translations bundle; a missing key throws
        // MissingResourceException while the panel is built.
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        JPanel jPanel1 = new JPanel();
        JLabel jLabel1 = new JLabel();
        JLabel jLabel2 = new JLabel();
        jcbUseProxy = new JCheckBox();
        jtfHost = new JTextField();
        jtfPort = new JTextField();

        jPanel1.setBorder(BorderFactory.createTitledBorder(bundle.getString("proxyconfiguration.label.title")));
        jcbUseProxy.setText(bundle.getString("proxyconfiguration.checkbox.use_proxy"));
        jLabel1.setText(bundle.getString("proxyconfiguration.label.host"));
        jLabel2.setText(bundle.getString("proxyconfiguration.label.port"));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally, the checkbox spans the width while labels and fields form two columns; the
        // host field grows with the panel from a preferred 300 pixels, the port field stays at 80.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jcbUseProxy)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(jLabel1)
                                                        .addComponent(jLabel2))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(jtfHost, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                                                        .addComponent(jtfPort, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))))
                                .addContainerGap())
        );
        // Vertically, each label sits on its field's baseline, and the stretchable trailing gap
        // puts any extra height below the fields.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jcbUseProxy)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(jtfHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel2)
                                        .addComponent(jtfPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The titled inner panel fills the outer panel's width but keeps its preferred height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Stores the three keys and applies them at once; switching the proxy off clears the JVM-wide
     * settings that PropertiesLoader.setHttpProxy made.
     */
    @Override
    public void onSaveConfiguration() {
        // Written as true or false, which the constructor's exact match on true reads back.
        PropertiesLoader.setProperty("PKCS11", "http_proxy_use", String.valueOf(jcbUseProxy.isSelected()));
        // Trimmed, so surrounding spaces are not stored; an empty field is stored as an empty
        // string, not removed.
        PropertiesLoader.setProperty("PKCS11", "http_proxy_url", jtfHost.getText().trim());
        PropertiesLoader.setProperty("PKCS11", "http_proxy_port", jtfPort.getText().trim());
        // setHttpProxy takes no arguments and is only called after the three values have been
        // stored.
        if (jcbUseProxy.isSelected()) {
            PropertiesLoader.setHttpProxy();
        } else {
            // Only the two http.* properties are cleared; once they are gone, java.net HTTP
            // connections that set no proxy of their own go direct.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
