/*
 * Shows the state of the card in one reader slot: serial number, card version, private and public
 * memory figures, PIN and PUK status, and a tabbed set of certificate tables. The constructor
 * first builds the fixed layout, then adds one TablePanelHolder tab for each certificate profile
 * read from OidsXml, skipping the general profile. refreshCardInfo looks the slot up again by its
 * global id on every call and fills the read-only fields. If the slot, its card or the token read
 * is missing or fails, it returns early and the fields keep whatever they showed before.
 */
package md.cts.moldsign.clientcardmanager.panels;

import java.awt.Color;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

import md.cts.cryptography.certificates.CertificateOidInfo;
import md.cts.cryptography.certificates.OidsXml;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.exceptions.InvalidCardException;
import md.melvebex.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel that holds no card object itself; everything it shows comes from lookups by slotGlobalId.
 */
public class MainPanel extends JPanel {

    private static final Logger logger = LoggerFactory.getLogger(MainPanel.class);
    
    /**
     * Text colour of the PIN or PUK status field when that code is not locked.
     */
    private static final Color COLOR_OK_GREEN = new Color(30, 190, 30);
    /**
     * Text colour of the PIN or PUK status field when that code is locked.
     */
    private static final Color COLOR_FAIL_RED = new Color(190, 30, 30);
    
    /**
     * The slot is stored only as this id, so refreshCardInfo always resolves the reader currently
     * registered under it.
     */
    private final Long slotGlobalId;

    private JTextField jtfFreePrivateMemory;
    private JTextField jtfFreePublicMemory;
    private JTextField jtfTotalPrivateMemory;
    private JTextField jtfTotalPublicMemory;
    private JTextField jtxtCardVersion;
    private JTextField jtxtSerialNumber;
    public JTextField jtfPinStatus;
    public JTextField jtfPukStatus;
    private JTabbedPane certificateTabs;

    /**
     * The order matters here, because certificateTabs is created inside initComponents and is
     * needed by the tab loop below.
     */
    public MainPanel(Long slotGlobalId) {
        this.slotGlobalId = slotGlobalId;

        initComponents();
        
        // getString on this bundle throws MissingResourceException for any tab key that has no
        // translation.
        ResourceBundle rbundle = ResourceBundle.getBundle("translations");
        		
        // Tabs are added in the order this list returns them.
        List<CertificateOidInfo> al = OidsXml.get().readOidsForTabs();
        // The skip test compares the untranslated key, not the label that ends up on the tab.
        for (CertificateOidInfo cOid : al) {
        	logger.info("tab {}", cOid.getTabName());
        	// The general profile gets no tab of its own
        	if(cOid.getTabName().equals("mainframe.general_profile")){
        		continue;
        	}
            // Each tab gets its own holder, built with the slot id and this panel, and its table
            // is filled at once from the profile's certificate OID, during construction.
            TablePanelHolder qsph = new TablePanelHolder(slotGlobalId, this);
            qsph.refreshTableData(cOid.getCertOid());
            // The tab title is the translated text for the profile's key.
            certificateTabs.add(rbundle.getString(cOid.getTabName()), qsph);
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jtfTotalPrivateMemory = new javax.swing.JTextField();
        JLabel lblFreePublicMemory = new javax.swing.JLabel();
        jtfFreePublicMemory = new javax.swing.JTextField();
        JLabel jlblSerialNumber = new javax.swing.JLabel();
        jtfFreePrivateMemory = new javax.swing.JTextField();
        JSeparator jSeparator1 = new javax.swing.JSeparator();
        JLabel lblTotalPublicMemory = new javax.swing.JLabel();
        JLabel lblFreePrivateMemory = new javax.swing.JLabel();
        jtxtCardVersion = new javax.swing.JTextField();
        jtfTotalPublicMemory = new javax.swing.JTextField();
        JLabel jlblCardVersion = new javax.swing.JLabel();
        JLabel lblTotalPrivateMemory = new javax.swing.JLabel();
        jtxtSerialNumber = new javax.swing.JTextField();

        // Every value field is made read-only, because its text is written only by
        // refreshCardInfo.
        jtfTotalPrivateMemory.setEditable(false);

        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        
        lblFreePublicMemory.setText(bundle.getString("cardinfopanel.label.freePublicMemory"));

        jtfFreePublicMemory.setEditable(false);

        // setLabelFor ties each label to its field for mnemonics and accessibility.
        jlblSerialNumber.setLabelFor(jtxtSerialNumber);
        jlblSerialNumber.setText(bundle.getString("cardinfopanel.serial_number"));

        jtfFreePrivateMemory.setEditable(false);

        lblTotalPublicMemory.setText(bundle.getString("cardinfopanel.label.totalPublicMemoru"));

        lblFreePrivateMemory.setText(bundle.getString("cardinfopanel.label.freePrivateMemory"));

        jtxtCardVersion.setEditable(false);

        jtfTotalPublicMemory.setEditable(false);

        jlblCardVersion.setLabelFor(jtxtCardVersion);
        jlblCardVersion.setText(bundle.getString("cardinfopanel.card_version"));

        lblTotalPrivateMemory.setText(bundle.getString("cardinfopanel.label.totalPrivateMemory"));

        jtxtSerialNumber.setEditable(false);

        javax.swing.JLabel lblPinStatus = new javax.swing.JLabel();
        javax.swing.JLabel lblPukStatus = new javax.swing.JLabel();
    	
        // The PIN and PUK fields are fields of the class so that refreshCardInfo can set both
        // their text and their colour.
        jtfPinStatus = new javax.swing.JTextField();
        jtfPukStatus = new javax.swing.JTextField();

        lblPinStatus.setText(bundle.getString("cardinfopanel.label.PIN_status"));
        lblPukStatus.setText(bundle.getString("cardinfopanel.label.PUK_status"));

        jtfPinStatus.setEditable(false);
        jtfPukStatus.setEditable(false);

        // Holder whose layout adds a container gap only after the tabs, to the right and below.
        javax.swing.JPanel certificatePanelHolder = new javax.swing.JPanel();
        certificateTabs = new javax.swing.JTabbedPane();

        javax.swing.GroupLayout certificatePanelHolderLayout = new javax.swing.GroupLayout(certificatePanelHolder);
        certificatePanelHolder.setLayout(certificatePanelHolderLayout);
        certificatePanelHolderLayout.setHorizontalGroup(
            certificatePanelHolderLayout.createSequentialGroup()
                .addComponent(certificateTabs)
                .addContainerGap()
        );
        certificatePanelHolderLayout.setVerticalGroup(
            certificatePanelHolderLayout.createSequentialGroup()
                .addComponent(certificateTabs)
                .addContainerGap()
        );

        // Horizontally there is a label column, an 18-pixel gap and a value column. The private
        // and public memory rows then continue with a free-memory label and field, 100 pixels
        // preferred and able to grow, followed by a closing 10-pixel gap.
        JPanel jPanel1 = new JPanel();
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jSeparator1)
                        .addContainerGap())
                    .addComponent(certificatePanelHolder)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING, false)
                            .addComponent(lblPukStatus, Alignment.LEADING)
                            .addComponent(lblPinStatus, Alignment.LEADING)
                            .addComponent(lblTotalPublicMemory, Alignment.LEADING)
                            .addComponent(lblTotalPrivateMemory, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)
                            .addComponent(jlblCardVersion, Alignment.LEADING)
                            .addComponent(jlblSerialNumber, Alignment.LEADING))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING)
                            .addComponent(jtxtCardVersion)
                            .addComponent(jtxtSerialNumber, Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING) 
                                    .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING, false)
                                            .addComponent(jtfPinStatus)
                                            .addComponent(jtfPukStatus)))
                                    .addComponent(jtfTotalPrivateMemory, Alignment.LEADING)
                                    .addComponent(jtfTotalPublicMemory,  Alignment.LEADING)
                                 )
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING, false)
                                    .addComponent(lblFreePrivateMemory)
                                    .addComponent(lblFreePublicMemory))
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(jtfFreePrivateMemory, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
    		                        .addComponent(jtfFreePublicMemory))))
                        .addGap(10, 10, 10)))
                );
        // Vertically the rows run top to bottom: serial number, card version, private memory
        // (total and free), public memory (total and free), PIN, PUK, the separator and then the
        // certificate holder. The widgets in each row are aligned on their text baseline.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jlblSerialNumber)
                    .addComponent(jtxtSerialNumber))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jlblCardVersion)
                    .addComponent(jtxtCardVersion))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblTotalPrivateMemory)
                    .addComponent(jtfTotalPrivateMemory)
                    .addComponent(lblFreePrivateMemory)
                    .addComponent(jtfFreePrivateMemory))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jtfTotalPublicMemory)
                    .addComponent(lblTotalPublicMemory)
                    .addComponent(lblFreePublicMemory)
                    .addComponent(jtfFreePublicMemory))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblPinStatus)
                    .addComponent(jtfPinStatus))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jtfPukStatus)
                    .addComponent(lblPukStatus))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(certificatePanelHolder));

        // Static picture fixed to the top of its label and framed by a grey line border.
        JLabel labelImage = new JLabel();
        labelImage.setIcon(new ImageIcon(Resource.getImage("/Potpis 2 resized.jpg"))); // NOI18N
        labelImage.setVerticalAlignment(SwingConstants.TOP);
        labelImage.setBorder(BorderFactory.createLineBorder(new Color(164, 164, 164)));

        // In the outer layout, the picture and the detail panel sit side by side and share one
        // parallel vertical group, so both start at the same top edge.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(labelImage)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanel1)
                .addContainerGap()
                );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup()
                    .addComponent(labelImage)
                    .addComponent(jPanel1))
                .addContainerGap()
                );
    }

    /**
     * Reloads token info and updates the displayed fields.
     */
    public void refreshCardInfo(){
    	Card card = null;
    	// A missing slot or card leaves every field showing its previous value, with no message to
    	// the user.
    	CardReader slot = CardReaderManager.get().getSlotByGlobalId(slotGlobalId);
    	if(slot == null){
    		return;
    	}
    	card = slot.getCard();
    	if(card == null){
    		return;
    	}
    	
	    try {
	    	// If reading the token info fails, the error is logged and the method returns before
	    	// any field is touched.
	    	card.readTokenInfo();
	    } catch (InvalidCardException ex) {
	    	logger.error("", ex);
	    	return;
	    }
        
        // Serial number and version are set outside the later try block, so they change even if a
        // memory or status getter fails afterwards.
        jtxtSerialNumber.setText(card.getSerialNumber());
        jtxtCardVersion.setText(card.getCardVersion());

        // Fields are written one by one, so an exception stops the sequence partway. For example,
        // if getFreePublicMemory throws, the total public memory is already updated but PIN and
        // PUK keep their old text and colour.
        try{
        	jtfTotalPrivateMemory.setText(String.valueOf(card.getTotalPrivateMemory()));
        	jtfFreePrivateMemory.setText(String.valueOf(card.getFreePrivateMemory()));

            jtfTotalPublicMemory.setText(String.valueOf(card.getTotalPublicMemory()));
            jtfFreePublicMemory.setText(String.valueOf(card.getFreePublicMemory()));
            
            // The status is shown by both colour and the fixed English words "Locked" or "OK",
            // which do not come from the translation bundle.
            if (card.isPinLocked()) {
                jtfPinStatus.setForeground(COLOR_FAIL_RED);
                jtfPinStatus.setText("Locked");
            } else {
                jtfPinStatus.setForeground(COLOR_OK_GREEN);
                jtfPinStatus.setText("OK");
            }

            // The PUK is checked the same way as the PIN and independently of it, so a locked PIN
            // with a usable PUK shows red then green.
            if (card.isPukLocked()) {
                jtfPukStatus.setForeground(COLOR_FAIL_RED);
                jtfPukStatus.setText("Locked");
            } else {
                jtfPukStatus.setForeground(COLOR_OK_GREEN);
                jtfPukStatus.setText("OK");
            }

        } catch ( InvalidCardException ex) {
        	// The failure is only logged; whatever fields were already written stay as they are.
        	logger.error("", ex);
        }
    }
    
}
