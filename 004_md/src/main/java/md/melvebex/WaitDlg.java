/*
 * Shows a modal "waiting for server" dialog while a background SwingWorker polls
 * ConnectionChecker. display starts the worker before building the dialog, because showing the
 * application-modal dialog blocks the calling thread until it is disposed. When polling ends,
 * done() closes the dialog and, if the server never answered, also disposes the owner frame. The
 * Close button disposes both at once.
 */
package md.melvebex;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import md.cts.moldsign.msccm.rest.clients.ConnectionChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dialog shown while user waits.
 */
public final class WaitDlg {
    private final static Logger logger = LoggerFactory.getLogger(WaitDlg.class);
    private final JFrame owner;
    /**
     * Assigned in init and read by the worker's done() on the event thread.
     */
    private JDialog dlg;

    private WaitDlg(JFrame owner) {
        this.owner = owner;
    }

    public static void display(JFrame owner) {
        WaitDlg view = new WaitDlg(owner);
        view.createWork();
        view.init();
    }

    /**
     * Starts the polling in the background. The result decides whether the owner frame survives.
     */
    public void createWork() {

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {

            @Override
            protected Boolean doInBackground() {
                return ConnectionChecker.canConnectToServer();
            }

            @Override
            protected void done() {
                boolean result = false;
                try {
                    // get() rethrows any failure from the background check. That leaves result
                    // false, so the owner is disposed.
                    result = get().booleanValue();
                } catch (Exception ex) {
                    logger.error("", ex);
                }

                dlg.dispose();

                // On success only the dialog closes and the owner frame stays open.
                if (!result) {
                    owner.dispose();
                }
            }
        };

        worker.execute();

    }

    private void init() {
        // Application-modal, so input to every other window is blocked while it waits.
        dlg = new JDialog(owner, "MoldSign", Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Escape closes only the dialog. The worker keeps polling, and done() can still dispose
        // the owner if the server never answers.
        dlg.getRootPane().registerKeyboardAction((ActionEvent e) -> {
            dlg.dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        dlg.setIconImage(Resource.getImage("/applogo.png"));

        JButton btnCancel = new JButton("Close");
        // Closes the owner as well, whatever state the polling is in.
        btnCancel.addActionListener((ActionEvent e) -> {
            dlg.dispose();
            owner.dispose();
        });

        JLabel messageLabel = new JLabel("Please start the server. Waiting for server application to be up ...", SwingConstants.CENTER);

        Container pane = dlg.getContentPane();
        GroupLayout layout = new GroupLayout(pane);
        pane.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);

        layout.setHorizontalGroup(
            layout.createParallelGroup()
                    .addComponent(messageLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING,
                    layout.createSequentialGroup()
                            .addComponent(btnCancel)
                    )
        );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
                    .addComponent(messageLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(
                    layout.createParallelGroup()
                            .addComponent(btnCancel)
                    )
        );

        // 310x96 keeps the message and button visible when pack shrinks the dialog to its
        // preferred size.
        dlg.setMinimumSize(new Dimension(310, 96));
        dlg.pack();

        dlg.setLocationRelativeTo(owner);
        // Blocks here until the dialog is disposed by the worker, Escape, the window close box or
        // the Close button.
        dlg.setVisible(true);
    }
}
