/*
 * Shows, in a sortable table, the certificates on one card reader slot and offers three actions on
 * them: open the selected certificate, change the PIN, and set a new PIN with the PUK. The slot is
 * never held. Each action and each load looks it up again by slotGlobalId through
 * CardReaderManager, and does nothing if the slot or card is gone. The table and refreshTableData
 * share certModel: the constructor fills it with certificates that have a private key, while
 * refreshTableData replaces its rows with an OID-filtered list.
 */
package md.cts.moldsign.clientcardmanager.panels;

import iaik.asn1.ObjectID;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;

import md.cts.moldsign.clientcardmanager.models.CertificateTableModel;
import md.cts.moldsign.clientcardmanager.models.ImageRenderer;
import md.cts.moldsign.clientcardmanager.ui.popups.ChangePinDialog;
import md.cts.moldsign.clientcardmanager.ui.popups.ChangePinViaPukDialog;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TablePanelHolder extends javax.swing.JPanel {
    private static final Logger logger = LoggerFactory.getLogger(TablePanelHolder.class);
	private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
	/**
	 * Holds this panel so the anonymous mouse listener and the button handler can call back into
	 * it.
	 */
	private final TablePanelHolder tph;
	private final MainPanel mpanel;

	private final Long slotGlobalId;

	/**
	 * Must be built before initComponents runs, because the table takes it as its model there;
	 * later refreshes only swap its rows through setCerts.
	 */
	private CertificateTableModel certModel = null;

    public TablePanelHolder(Long slotGlobalId, MainPanel pnl) {
		this.slotGlobalId = slotGlobalId;

		List<CertificateFull> listCerts = getCertificatesWithPresentPrivateKeys();
		certModel = new CertificateTableModel(listCerts);

		tph = this;
		initComponents();
		// Must come after initComponents, which creates the table; column 0 is drawn as an image
		// and capped at 40 pixels wide.
		tblCertificateTable.getColumnModel().getColumn(0).setCellRenderer(new ImageRenderer());
		tblCertificateTable.getColumnModel().getColumn(0).setMaxWidth(40);
		this.mpanel = pnl;

		tblCertificateTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click does the same as the display button, acting on whatever row the
				// click selected.
				if(e.getClickCount() == 2)
					tph.displayCertificateData();
			}
		});
	}
	
	/**
	 * Keeps only entries that have both a private key and a decoded certificate; a missing slot
	 * gives an empty list, so the table starts empty rather than failing.
	 */
	private List<CertificateFull> getCertificatesWithPresentPrivateKeys() {
		List<CertificateFull> tmpCertificates = new ArrayList<>();

		CardReader slot = CardReaderManager.get().getSlotByGlobalId(slotGlobalId);

		if (slot == null)
			return tmpCertificates;

		Collection<CertificateFull> allCertificates = CardObjectManipulation.getInstance(slot).getPKCS11Certificates();

		for (CertificateFull certificateFull : allCertificates)
			if (certificateFull.isPrivateKeyPresent() && certificateFull.getCert() != null)
				tmpCertificates.add(certificateFull);

		return tmpCertificates;
	}

	public void displayCertificateData() {

		// This is a view index, or -1 when nothing is selected.
		int selectedRow = tblCertificateTable.getSelectedRow();
		if (selectedRow != -1) {
			CertificateFull cf;
			// the table is sortable, so map the view row to the model row
			cf = certModel.getCertificateAt(tblCertificateTable.convertRowIndexToModel(selectedRow));

			// Draws random ints until the name is unused, e.g. 12345 gives "_12345.der" and -7
			// gives "_-7.der" in the app temp directory, so an existing file is never overwritten.
			Random r = new Random();
			File tempDerFile;
			do{
				String randomS = Integer.toString(r.nextInt());
				tempDerFile = new File(Single.appTempDir + File.separator + "_" + randomS + ".der");
			}
			while(tempDerFile.exists());

			// The certificate is written to disk first, and the desktop's default handler then
			// opens that file; a failure to open is only logged.
			cf.save(tempDerFile.getPath());

			try {
				Desktop.getDesktop().open(tempDerFile);
			} catch (IOException ex) {
				logger.error("", ex);
			}
		} else {
			// An empty table and a missing selection get different messages; each message key is
			// used for both the title and the text.
			if (tblCertificateTable.getRowCount() == 0) {
				JOptionPane.showMessageDialog(this, rbundle.getString("generalprofile.error_msg.no_certificates"), rbundle.getString("generalprofile.error_msg.no_certificates"), JOptionPane.ERROR_MESSAGE);
				return;
			} else {
				JOptionPane.showMessageDialog(this, rbundle.getString("generalprofile.error_msg.select_certificate"), rbundle.getString("generalprofile.error_msg.select_certificate"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

	}

	/**
	 * A null certOidList keeps every entry with a certificate; otherwise only OID matches are
	 * kept. Unlike the constructor, neither case checks for a private key. On
	 * OperationFailedException the rows stay as they were.
	 */
	public void refreshTableData(List<String> certOidList) {

		CardReader slot = CardReaderManager.get().getSlotByGlobalId(slotGlobalId);

		if (slot == null)
			return;

		try {
			CardObjectManipulation.getInstance(slot).refreshCertificates();
			List<CertificateFull> list =  cleanCertificateList(slot, certOidList);
			certModel.setCerts(list);
		} catch (OperationFailedException ex) {
			logger.error("", ex);
		}
	}

	/**
	 * With oids present, an entry is added at most once because the inner loop stops at the first
	 * matching OID; an empty oids collection keeps nothing, and this branch does not check
	 * getCert.
	 */
	private List<CertificateFull> cleanCertificateList(CardReader slot, Collection<String> oids) {
		List<CertificateFull> cleanList = new ArrayList<>();
		Collection<CertificateFull> allCertificates = CardObjectManipulation.getInstance(slot).getPKCS11Certificates();

		for(CertificateFull certificateFull : allCertificates) {
			logger.info("check certificate {}", certificateFull.getLabel());
			if (oids == null) {
				if (certificateFull.getCert() != null) {
					cleanList.add(certificateFull);
				} else {
					logger.info("X509 not found");
				}

				continue;
			}

			boolean found = false;

			for (String oid : oids) {
				if (certificateFull.checkCertOidMatch(new ObjectID(oid))) {
					cleanList.add(certificateFull);
					found = true;
					logger.info("ok OID : {}", oid);
					break;
				}
			}

			if (!found)
				logger.info("unknown OID");
		}

		logger.info("cleanCertificateList() count={}", cleanList.size());

		return cleanList;
	}

    @SuppressWarnings("unchecked")
    private void initComponents() {

		// Only the table is a field; the buttons live on through their action listeners and the
		// layout.
		JButton btnDisplayCertificate = new JButton();
        JButton jbtnChangePin = new JButton();
        JButton lbtnNewPin = new JButton();

		ResourceBundle bundle = ResourceBundle.getBundle("translations");

        btnDisplayCertificate.setText(bundle.getString("secureprofilepanel.display_certificate_data"));
        btnDisplayCertificate.addActionListener(this::btnDisplayCertificateActionPerformed);

        jbtnChangePin.setText(bundle.getString("cardinfopanel.change_pin"));
        jbtnChangePin.addActionListener(this::jbtnChangePinActionPerformed);

        lbtnNewPin.setText(bundle.getString("cardinfopanel.new_pin"));
        lbtnNewPin.addActionListener(this::lbtnNewPinActionPerformed);

        tblCertificateTable = new javax.swing.JTable();
        // The row sorter means view and model indices can differ, which is why
        // displayCertificateData converts the selected row.
        tblCertificateTable.setAutoCreateRowSorter(true);
        tblCertificateTable.setModel(certModel);
        tblCertificateTable.setGridColor(new java.awt.Color(49, 106, 197));
        tblCertificateTable.setRowHeight(27);
        tblCertificateTable.setShowHorizontalLines(false);
        tblCertificateTable.setShowVerticalLines(false);
        tblCertificateTable.getTableHeader().setReorderingAllowed(false);
        JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
        jScrollPane1.setPreferredSize(new java.awt.Dimension(124, 124));
        jScrollPane1.setViewportView(tblCertificateTable);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the scroll pane sits above a row of three buttons, each 150 wide and
        // aligned to the trailing edge.
        layout.setHorizontalGroup(
		     layout.createParallelGroup(GroupLayout.Alignment.LEADING)
		    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
		    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
		    .addComponent(jScrollPane1)
					.addGroup(
							layout.createSequentialGroup()
									.addComponent(btnDisplayCertificate, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
									.addComponent(lbtnNewPin, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
									.addComponent(jbtnChangePin, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
					))));
        // Vertically, the scroll pane takes all spare height and the button row keeps its
        // preferred height below it.
        layout.setVerticalGroup(
        		layout.createSequentialGroup()
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup()
                		.addComponent(btnDisplayCertificate)
                		.addComponent(jbtnChangePin)
                		.addComponent(lbtnNewPin)));

    }

	private void btnDisplayCertificateActionPerformed(ActionEvent evt) {
		tph.displayCertificateData();
    }


    /**
     * Needs both a live slot and an inserted card, otherwise it returns silently; the dialog gets
     * the reader name and card state before it is shown over this panel.
     */
    private void jbtnChangePinActionPerformed(ActionEvent evt) {
		CardReader slot = CardReaderManager.get().getSlotByGlobalId(slotGlobalId);
		if (slot == null)
			return;

		Card card = slot.getCard();

		if (card == null)
			return;


		ChangePinDialog cpi = new ChangePinDialog(null, true);

		cpi.setCrdName(slot.getName());
		cpi.initiateCustomStringForFS();
		cpi.refreshCardInfo(card);
		cpi.setLocationRelativeTo(this);
		cpi.setVisible(true);

    }


    private void lbtnNewPinActionPerformed(ActionEvent evt) {
		CardReader slot = CardReaderManager.get().getSlotByGlobalId(slotGlobalId);
		if (slot == null)
			return;

		Card card = slot.getCard();

		if (card == null)
			return;

		// Unlike the change-PIN dialog, this one also receives the main panel.
		ChangePinViaPukDialog cpvp = new ChangePinViaPukDialog(null, true, mpanel);

		cpvp.setCrdName(slot.getName());
		cpvp.initiateCustomStringForFS();
		cpvp.refreshCardInfo(card);
		cpvp.setLocationRelativeTo(this);
		cpvp.setVisible(true);
    }

    // Variables declaration - do not modify
	private JTable tblCertificateTable;
    // End of variables declaration

}
