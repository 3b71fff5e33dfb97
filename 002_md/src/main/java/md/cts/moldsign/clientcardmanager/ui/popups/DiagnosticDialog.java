/*
 * Shows a read-only diagnostic report. The constructor builds an empty text area under a banner
 * image. fillInformation, which the caller must invoke after construction, appends the OS, the
 * Java version, the configured driver libraries, and the name and info of each PKCS#11 card
 * selector, with every item ending in a CRLF.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.CardSelector;
import md.melvebex.Resource;

public class DiagnosticDialog extends javax.swing.JDialog {

	/**
	 * Created in initComponents. fillInformation only appends, so calling it twice repeats the
	 * whole report.
	 */
	private JTextArea diag;

	public DiagnosticDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		initComponents();
		// pack sizes the window to the layout, in which the text area's scroll pane asks for 400
		// pixels of height.
		pack();
	}

	public void fillInformation() {
		diag.append("Checking operating system...");
		diag.append("\r\n");
		diag.append("Operating System: " + System.getProperty("os.name") + ", (" + System.getProperty("os.arch") + ")");
		diag.append("\r\n");
		diag.append("Java Version: " + System.getProperty("java.version"));
		diag.append("\r\n\r\n");
		diag.append("driver libs:");
		diag.append("\r\n");
		// An empty collection writes a placeholder line, and the loop below then does nothing.
		Collection<String> drivers = PropertiesLoader.readDrivers();
		if (drivers.isEmpty()) {
			diag.append("No drivers configured...");
			diag.append("\r\n");
		}
		for (String item : drivers) {
			diag.append(item + "\r\n");
		}

		diag.append("\r\n");
		// Writes one block per selector held by the CardReaderManager singleton, each block
		// followed by a blank line.
		Collection<CardSelector> drvList = CardReaderManager.get().getAllSelector();
		for (CardSelector drv : drvList) {
			diag.append(drv.getPkcs11ModuleName());
			diag.append("\r\n");
			diag.append(drv.getPkcs11ModuleInfo());
			diag.append("\r\n");
			diag.append("\r\n");
		}

		// Called after the text is filled; it is given no reference to the text area.
		SecurityOperationsProviderManager.debug();
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		ResourceBundle bundle = ResourceBundle.getBundle("translations");
		
		setTitle(bundle.getString("diagnosticsdialog.title"));
		setIconImage(Resource.getImage("/applogo.png"));


		JLabel imgAboutPage = new javax.swing.JLabel();
		imgAboutPage.setOpaque(true);
		imgAboutPage.setBackground(new Color(15, 24, 56));
		// The label is opaque with a dark fill, so when it is stretched wider than the image, the
		// extra area shows this colour rather than the dialog background.
		imgAboutPage.setIcon(new ImageIcon(Resource.getImage("/MoldSign 2.jpg")));

		JButton btnClose = new JButton();
		btnClose.setText(bundle.getString("aboutpagepanel.button.close"));
		btnClose.addActionListener(e -> dispose());

		JLabel jLabel1 = new JLabel();
		jLabel1.setText(bundle.getString("menu.menu_item.diagnostic"));

		diag = new JTextArea();
		// Read-only, so the report can still be selected and copied but not edited.
		diag.setEditable(false);
		diag.setFont(new Font("Tahoma", Font.PLAIN, 13));
		JScrollPane jScrollPane1 = new JScrollPane();
		jScrollPane1.setViewportView(diag);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(imgAboutPage, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jLabel1)
						.addComponent(jScrollPane1)
						.addGroup(layout.createSequentialGroup()
								.addGap(0, 0, Short.MAX_VALUE)
								.addComponent(btnClose)))
				.addContainerGap());

		// The scroll pane is the only component here that grows vertically, so extra window height
		// goes to the report.
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(imgAboutPage)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jLabel1)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
				.addGap(8, 8, 8)
				.addComponent(btnClose)
				.addGap(8, 8, 8)
				.addContainerGap());
	}// </editor-fold>//GEN-END:initComponents

}
