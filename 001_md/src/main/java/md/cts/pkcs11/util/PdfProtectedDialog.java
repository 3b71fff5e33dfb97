package md.cts.pkcs11.util;

import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import md.melvebex.Resource;

/**
 * Tells the user that a PDF is password protected and cannot be signed. It is opened from a worker
 * thread that goes on to fail the operation, so the window is built on the event dispatch thread
 * and nothing waits for the user to close it.
 */
public final class PdfProtectedDialog extends JFrame {

    public void init() {
        // Returns at once, so the worker is not held. The components are built on the event
        // dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(this::initComponents);
    }

    private void initComponents() {
        // Closing frees the window like OK does, without ending the application.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Kept above other windows so it is seen while the operation fails behind it.
        setAlwaysOnTop(true);

        // A missing bundle or key throws on the event dispatch thread, not in the worker.
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("pdfprotected.title")); // NOI18N
        setIconImage(Resource.getImage("/applogo.png"));

        JLabel lblMessage = new JLabel();
        lblMessage.setText(bundle.getString("pdfprotected.message")); // NOI18N

        JButton btnOk = new JButton();
        btnOk.setText(bundle.getString("btn.ok")); // NOI18N
        btnOk.addActionListener(evt -> dispose());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(lblMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnOk))
                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblMessage)
                .addGap(18, 18, 18)
                .addComponent(btnOk)
                .addContainerGap())
        );

        // Enter presses OK.
        getRootPane().setDefaultButton(btnOk);
        // Packed first, so the size is known when the window is centred on the screen.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
