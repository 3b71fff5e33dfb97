/*
 * Lets the user pick the interface language from a combo box. The stored code is preselected when
 * the panel is built, and the chosen code is written back when the options dialog calls
 * onSaveConfiguration. The combo box shows names, while codes and names are parallel arrays, so a
 * combo index is also an index into codes.
 */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;

/**
 * Language of the agent and the desktop app, stored as "Locale" in Locale.properties and applied
 * at the next start.
 */
public class LanguageConfigurationPanel extends javax.swing.JPanel implements ConfigurationSaveInterface {

    /**
     * Locale codes offered, in the order of the names in the combo box.
     */
    private static final String[] codes = {"en", "ro"};
    /**
     * Display names, paired by index with codes. A new language needs an entry at the same
     * position in both arrays.
     */
    private static final String[] names = {"English", "Română"};
    private JComboBox<String> jcbLanguage;

    public LanguageConfigurationPanel() {
        // This must run first, because it creates jcbLanguage, which the loop below selects in.
        initComponents();
        // Reads the key "Locale" from the "Locale" properties, giving "" when the key is absent.
        String locale = PropertiesLoader.getProperties("Locale").getProperty("Locale", "");
        // An empty or unknown code shows the first language, English.
        for (int i = 0; i < codes.length; i++) {
            // The comparison is exact and case-sensitive, so "RO" or "ro_MD" does not match.
            if (codes[i].equals(locale)) {
                jcbLanguage.setSelectedIndex(i);
            }
        }
    }

    private void initComponents() {
        // Labels come from the translations bundle for the default locale, and a missing key
        // throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        JPanel jPanel1 = new JPanel();
        JLabel jLabel1 = new JLabel();
        JLabel jLabel2 = new JLabel();
        // The combo box is built from names, so its items and their order come from that array.
        jcbLanguage = new JComboBox<>(names);

        jPanel1.setBorder(BorderFactory.createTitledBorder(bundle.getString("languageconfiguration.label.title")));
        jLabel1.setText(bundle.getString("languageconfiguration.label.language"));
        jLabel2.setText(bundle.getString("languageconfiguration.label.restart"));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally, the label and combo box share a row with the combo box fixed at 200
        // pixels, and the restart note sits below them.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(jLabel1)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jcbLanguage, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(jLabel2))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically, the label and combo box align on their text baseline, and a wider unrelated
        // gap separates them from the restart note.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(jcbLanguage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jLabel2)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The titled panel stretches with this panel's width but keeps its preferred height, with
        // the spare height going below it.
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

    @Override
    public void onSaveConfiguration() {
        // The non-editable combo box starts with its first name selected, so the index refers to
        // an entry of codes. For example, choosing Română stores "ro".
        PropertiesLoader.setProperty("Locale", "Locale", codes[jcbLanguage.getSelectedIndex()]);
    }
}
