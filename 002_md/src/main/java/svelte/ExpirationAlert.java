/*
 * Shows, for each certificate that DartBoss reports, a modal alert about its coming expiry, and
 * walks the user through remote renewal inside the same dialog. displayOneByOne runs through the
 * certificate map and calls display for each key. display lets only one alert be open at a time
 * through a shared counter. init builds the dialog and defines seven steps that rewrite its title,
 * icon and buttons. Button listeners start the asynchronous DartBoss checks, ask for the token PIN
 * through PinDlg, and move the dialog to a success or failure step when each callback answers.
 */
package svelte;

import cargo.DartBoss;
import cargo.DartCallback;
import cargo.DartCertificate;

import melvebex.DNParser;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import md.melvebex.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExpirationAlert {
    private static final Logger logger = LoggerFactory.getLogger(ExpirationAlert.class);

    /**
     * Monitor shared by every instance that guards each read and change of semaphore.
     */
    private static final Object lock = new Object();
    /**
     * Count of alerts now open, only ever 0 or 1; volatile, though every access shown is already
     * inside synchronized(lock).
     */
    private static volatile int semaphore = 0;
    private JDialog dlg;

    private ExpirationAlert() {
    }

    /**
     * Because the dialog is application-modal, each display call blocks until its dialog closes,
     * so the certificates are shown one after another on the calling thread.
     */
    public static void displayOneByOne() {
        logger.info("certificate expiration check");
        Map<Long, DartCertificate> dartCertificateList = DartBoss.getDartCertificateList();
        // With no certificate map there is nothing to check, so no dialog is shown.
        if(dartCertificateList == null) {
            return;
        }
        for(Map.Entry<Long, DartCertificate> entry : dartCertificateList.entrySet()){
            Long dartCertKey = entry.getKey();
            display(dartCertKey);
        }
    }

    /**
     * Opens the alert for one certificate key unless another alert is already open, in which case
     * that key is skipped, not queued.
     */
    private static void display(Long dartCertKey) {
        // only one alert dialog may be open at a time
        synchronized(lock) {
            // A second caller that arrives while a dialog is open returns at once and shows
            // nothing.
            if (semaphore > 0) {
                return;
            }
            semaphore++;
        }

        // The finally block releases the slot even if init throws, so a failed dialog does not
        // block all later alerts.
        try {
            ExpirationAlert view = new ExpirationAlert();
            view.init(dartCertKey);
        } finally {
            synchronized(lock) {
                semaphore--;
            }
        }
    }



    /**
     * Builds and shows the dialog, returning only after it is disposed; step1 through step7 share
     * the same labels and buttons, so each step only changes what differs from the step before.
     */
    private void init(Long dartCertKey) {
        logger.info("certificate expiration alert");
        // A null owner with APPLICATION_MODAL blocks input to every other window of the
        // application while the alert is open.
        dlg = new JDialog(null, "Certificate expiration alert", Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Escape disposes the dialog in every step, including step5, where the close button is
        // hidden.
        dlg.getRootPane().registerKeyboardAction(e -> dlg.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dlg.setIconImage(Resource.getImage("/applogo.png"));

        JButton closeBtn = new JButton("Nu acum, mai tîrziu.");
        closeBtn.addActionListener(e -> dlg.dispose());

        JLabel labelImage1 = new JLabel();
        labelImage1.setIcon(new ImageIcon(Resource.getImage("/time_alarm.png"))  );
        JLabel labelTitle1 = new JLabel("<html><h2>" +
                "<font color='#ff7800'>" +
                "Certificatul dumneavoastră expiră în timp apropiat.<br>Este posibil de reînoit certificatul în token la distanță.</font></h2></html>", SwingConstants.CENTER);

        JButton confirmBtn1 = new JButton("Începeți reînoirea acum");
        JButton confirmBtn2 = new JButton("Continuă");
        // If the key no longer resolves to a certificate, init returns before the dialog is laid
        // out or made visible.
        DartCertificate dartCert = DartBoss.getDartCertificate(dartCertKey);
        if(dartCert == null) {
            return;
        }
        String certSubject = dartCert.getCert().getSubjectX500Principal().toString();
        DNParser certSubjectEx = new DNParser(certSubject);
        String personName = certSubjectEx.get("CN");
        String serialNumber = certSubjectEx.get("SERIALNUMBER");
        String organization = certSubjectEx.get("O");
        String phoneNum = certSubjectEx.get("OID.2.5.4.20");
        Date notAfter = dartCert.getCert().getNotAfter();
        // The month name and zone follow the JVM's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss z");
        String txt1 = "<html><table>" +
                "<tr><td>Persoană:</td><td>"+ personName + "</td></tr>" +
                "<tr><td>IDNP:</td><td>" + serialNumber + "</td></tr>" +
                "<tr><td>Organizație:</td><td>" + organization + "</td></tr>" +
                "<tr><td>Număr telefon:</td><td>" + phoneNum + "</td></tr>" +
                "<tr><td>Data expirării:</td><td>" + sdf.format(notAfter) + "</td></tr>" +
                "<table></html>";
        JLabel labelContent1 = new JLabel(txt1);

        Container pane = dlg.getContentPane();
        GroupLayout layout = new GroupLayout(pane);
        pane.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);


        // First view: alarm icon, the expiry message, the certificate details, and the buttons to
        // start renewal or close; removeAll clears the pane so only the components in the new
        // groups stay.
        Runnable step1 = () -> {
            pane.removeAll();
            layout.setHorizontalGroup(layout.createParallelGroup()
                    .addGroup(layout.createSequentialGroup()
                            .addComponent(labelImage1)
                            .addComponent(labelTitle1)
                    )
                    .addGroup(layout.createSequentialGroup()
                            .addGap(16)
                            .addComponent(labelContent1)
                    )
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                            .addComponent(confirmBtn1)
                            .addGap(12)
                            .addComponent(closeBtn)
                            .addGap(4)
                    )
            );
            // The gap with minimum and preferred size 2 and unbounded maximum takes up any extra
            // height, so the buttons stay near the bottom edge.
            layout.setVerticalGroup(layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup()
                            .addComponent(labelImage1)
                            .addComponent(labelTitle1, GroupLayout.Alignment.CENTER)
                    )
                    .addGap(12)
                    .addComponent(labelContent1)
                    .addGap(2, 2, Short.MAX_VALUE)
                    .addGroup(layout.createParallelGroup()
                            .addComponent(confirmBtn1)
                            .addComponent(closeBtn)
                    )
                    .addGap(10)
            );
        };
        // Swaps confirmBtn1 for confirmBtn2 in the layout and shows that the personal data check
        // is running; removeAll is needed because the old button would otherwise stay in the pane.
        Runnable step2 = () -> {
            pane.removeAll();
            labelImage1.setIcon(new ImageIcon(Resource.getImage("/personal-information.png"))  );
            labelTitle1.setText("<html><h2><font color='#ff7800'>Se verifică datele personale ...</font></h2></html>");
            closeBtn.setText("Renunțare");
            layout.setHorizontalGroup(layout.createParallelGroup()
                    .addGroup(layout.createSequentialGroup()
                            .addComponent(labelImage1)
                            .addComponent(labelTitle1)
                    )
                    .addGroup(layout.createSequentialGroup()
                            .addGap(16)
                            .addComponent(labelContent1)
                    )
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                            .addComponent(confirmBtn2)
                            .addGap(8)
                            .addComponent(closeBtn)
                            .addGap(4)
                    )
            );
            layout.setVerticalGroup(layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup()
                            .addComponent(labelImage1)
                            .addComponent(labelTitle1, GroupLayout.Alignment.CENTER)
                    )
                    .addGap(12)
                    .addComponent(labelContent1)
                    .addGap(2, 2, Short.MAX_VALUE)
                    .addGroup(layout.createParallelGroup()
                            .addComponent(confirmBtn2)
                            .addComponent(closeBtn)
                    )
                    .addGap(10)
            );
        };
        // Only the title changes, so confirmBtn2 stays visible and lets the user go on to the PIN
        // step.
        Runnable step3 = () -> {
            labelTitle1.setText("<html><h2><font color='#ff7800'>Datele personale au fost verificate.<br>Puteți continua reînoirea certificatului în token.</font></h2></html>");
        };
        // The check failed, so the continue button is hidden and only the close button is left.
        Runnable step4 = () -> {
            confirmBtn2.setVisible(false);
            closeBtn.setText("Close");
            labelTitle1.setText("<html><h2><font color='#ff7800'>Nu sau putut verifica datele personale.<br>Pentru reînoirea certificatului în token este necesar să vă apropiați la oficiul STISC.</font></h2></html>");
        };
        // Hides both buttons while generation runs, so the user cannot start it again or close by
        // button.
        Runnable step5 = () -> {
            confirmBtn2.setVisible(false);
            closeBtn.setVisible(false);
            labelTitle1.setText("<html><h2><font color='#ff7800'>Se reînoiește certificatul,<br>așteptați ...</font></h2></html>");
        };
        // Brings the close button back after step5 hid it.
        Runnable step6 = () -> {
            confirmBtn2.setVisible(false);
            closeBtn.setVisible(true);
            closeBtn.setText("Close");
            labelTitle1.setText("<html><h2><font color='#ff7800'>Certificatul dumneavoastră a fost reînoit cu succes.</font></h2></html>");
            labelImage1.setIcon(new ImageIcon(Resource.getImage("/badge.png"))  );

        };
        Runnable step7 = () -> {
            confirmBtn2.setVisible(false);
            closeBtn.setVisible(true);
            closeBtn.setText("Close");
            labelTitle1.setText("<html><h2><font color='#ff7800'>Nu sa putut reînoi certificatul.<br>Pentru rezolvare este necesar să contactați STISC.</font></h2></html>");
            labelImage1.setIcon(new ImageIcon(Resource.getImage("/error.png"))  );

        };

        // Shows step2 at once, then waits for the renewal-possibility callback to pick step3 on OK
        // or step4 on any other code.
        confirmBtn1.addActionListener(e -> {
            step2.run();
            DartBoss.startRenewalPossibility(dartCertKey, code -> {
                logger.info("done RenewalPossibility {}", code);
                // Hands the result to the event dispatch thread, because Swing components must
                // only be changed there.
                SwingUtilities.invokeLater(() -> {
                    if(code == DartCallback.Code.OK) {
                        step3.run();
                    } else {
                        step4.run();
                    }
                });
            });
        });
        confirmBtn2.addActionListener(e -> {
            // PinDlg is owned by this dialog; its callback runs only when OK is pressed.
            PinDlg.display(dlg, (success, pin) -> {
                // An OK press with an empty field does nothing, and the dialog stays on the
                // check-result view.
                if(success && pin.length > 0) {
                    step5.run();
                    // Starts generation with the entered PIN; the callback then picks step6 on OK
                    // and step7 otherwise, again through invokeLater.
                    DartBoss.startGenerate(dartCertKey, pin, code -> {
                        logger.info("done startGenerate {}", code);
                        SwingUtilities.invokeLater(() -> {
                            if(code == DartCallback.Code.OK) {
                                step6.run();
                            } else {
                                step7.run();
                            }
                        });
                    });
                }
            });
        });

        // STEP-1:
        step1.run();

        // The preferred size of 666 by 444 overrides the size pack would compute from the
        // components, and the minimum of 310 by 96 limits how far the user can shrink it.
        dlg.setMinimumSize(new Dimension(310, 96));
        dlg.setPreferredSize(new Dimension(666, 444));
        dlg.pack();
        dlg.setLocationRelativeTo(null);
        // Being modal, this call blocks until the dialog is disposed by a button, Escape or the
        // window's close control.
        dlg.setVisible(true);
    }
}
