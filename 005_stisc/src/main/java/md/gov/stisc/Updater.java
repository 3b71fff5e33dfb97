/*
 * Checks the server for a newer release of the platform's setup and, if one exists, shows a Swing
 * window offering to download and run it. checkVersion runs on its own thread, fills SetupVersion
 * from the server, and schedules openWindow on the event thread. The Update button starts update
 * on another thread, which downloads the setup into the temp directory, verifies its size and
 * BLAKE3 hash, launches it and exits, or reports failure through the fin callback set by
 * openWindow. Single.init must run first, as main does, because the OS flags and temp directory
 * come from it.
 */
package md.gov.stisc;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import md.melvebex.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Updater {

    private static final Logger logger = LoggerFactory.getLogger(Updater.class);

    /**
     * True only when started through main; then closing the window exits the JVM, the FlatLaf look
     * is installed, and Update is offered on any detected OS.
     */
    private static boolean asApp = false;

    /**
     * Set when the window opens; update calls it on the event thread to show the download error
     * when setup fails.
     */
    private static FinFunction fin;


    private Updater() {
    }

    public static void main(String[] args) {
        Single.init();
        asApp = true;
        startCheckVersion();
    }

    /**
     * Runs the check off the calling thread so network waits don't block it; callers other than
     * main must have run Single.init.
     */
    public static void startCheckVersion() {
        new Thread(Updater::checkVersion).start();
    }

    /**
     * Prints a message and returns when none of the three OS flags is set, so no request is made.
     */
    private static void checkVersion() {
        String os;
        if (Single.isWindows) {
            os = "windows";
        } else if (Single.isLinux) {
            os = "linux";
        } else if (Single.isMac) {
            os = "mac";
        } else {
            System.err.println("Error: not supported os");
            return;
        }

        // Download Server version
        HttpURLConnection con = null;
        try {
            // Use TLS 1.2 as the default SSL context
            try {
                SSLContext ctx = SSLContext.getInstance("TLSv1.2");
                ctx.init(null, null, null);
                // Replaces the JVM-wide default context, so later HTTPS connections in the process
                // use it; if TLSv1.2 is unavailable the existing default stays.
                SSLContext.setDefault(ctx);
            } catch (NoSuchAlgorithmException | KeyManagementException ex) {
                logger.info("", ex);
            }
            // Download version string
            URL url = new URL(ConstStore.updateBaseUrl + os + ".version");
            con = (HttpURLConnection) url.openConnection();
            con.setUseCaches(false);
            int status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = con.getInputStream();
                SetupVersion.parseServerVersion(responseStream);
            } else {
                System.err.println("version status: " + status);
            }
        } catch (IOException ex) {
            logger.info("", ex);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // Server version newer
        if (SetupVersion.timestamp > SetupVersion.localTimeStamp) {
            // System look and feel
            if (asApp) {
                FlatLightLaf.setup();
            }
            SwingUtilities.invokeLater(Updater::openWindow);
        }
    }

    /**
     * Builds the dialog on the event thread; the messages repeat the newer-stamp test, so the
     * window can also describe the no-update case.
     */
    private static void openWindow() {
        JFrame frame = new JFrame ("MoldSign version update");
        if (asApp) {
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        }
        // Icon
        frame.setIconImage(Resource.getImage("/applogo.png"));
        frame.setMinimumSize(new Dimension(200, 100));
        frame.setPreferredSize(new Dimension(420, 220));
        Container pane = frame.getContentPane();

        JPanel messagePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        messagePanel.setBorder(BorderFactory.createTitledBorder(null, "Version update", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, Color.GRAY));
        pane.add(messagePanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        pane.add(buttonPanel, BorderLayout.PAGE_END);

        // Message
        String txt = "<html><b>There is no new version of MoldSign.</b>";
        if (SetupVersion.localTimeStamp < SetupVersion.timestamp) {
            txt = "<html><b>There is new version of MoldSign.</b><br>";
        }
        txt += "<br>Current version: " + SetupVersion.localVersion;
        if (SetupVersion.localTimeStamp < SetupVersion.timestamp) {
            txt += "<br>New version: " + SetupVersion.version;
        }
        JLabel label = new JLabel(txt);
        messagePanel.add(label);

        // Url button
        JButton detailsButton = new JButton ("Details...");
        buttonPanel.add(detailsButton);
        // Update button
        JButton updateButton = new JButton ("Update");
        // Update appears only for a newer release, and only on Windows unless running as an
        // application.
        if (SetupVersion.localTimeStamp < SetupVersion.timestamp && (Single.isWindows || asApp)) {
            buttonPanel.add(updateButton);
        }
        // Close button
        JButton closeButton = new JButton ("Close");
        buttonPanel.add(closeButton);

        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // Escape close
        frame.getRootPane().registerKeyboardAction(event -> frame.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Events
        detailsButton.addActionListener(event -> {
            try {
                Desktop.getDesktop().browse(new URI(ConstStore.homeUrl));
            } catch (Exception ex) {
                logger.info("", ex);
            }
        });
        closeButton.addActionListener(event -> frame.dispose());
        // The download runs on a worker thread; disabling the button keeps a second download from
        // starting, and the label text, already HTML, gets a status line appended.
        updateButton.addActionListener(event -> {
            // Start download and update
            new Thread(Updater::update).start();
            updateButton.setEnabled(false);
            label.setText(label.getText() + "<br><br><b color=\"blue\">Downloading...</b>");
        });
        // Error Callback
        fin = () -> label.setText("<html><b color=\"red\">Error on downloading new version");
    }

    /**
     * Every failure path, from download through verification to launch, ends with ok false, which
     * shows the error message instead of exiting.
     */
    private static void update() {
        final String setup = Single.appTempDir + File.separator + SetupVersion.fileName;
        final Path setupPath = Paths.get(setup);
        // Clear old version
        try {
            // Deleting first means a failed download can't leave an older file behind that passes
            // the check.
            Files.deleteIfExists(setupPath);
        } catch (Exception ex) {
            logger.info("", ex);
        }
        // Download setup
        HttpURLConnection con = null;
        try {
            URL url = new URL(ConstStore.updateBaseUrl + SetupVersion.fileName);
            con = (HttpURLConnection) url.openConnection();
            int status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = con.getInputStream();
                Files.copy(responseStream, setupPath, StandardCopyOption.REPLACE_EXISTING);
            } else {
                System.err.println("download status: " + status);
            }
        } catch (IOException ex) {
            logger.info("", ex);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // Check setup file
        boolean ok = false;
        try {
            long fileSize = Files.size(setupPath);
            // The size check comes before hashing, so a truncated file is rejected without being
            // read; a missing file makes Files.size throw, which is caught below.
            if (fileSize == SetupVersion.fileSize) {
                InputStream input = Files.newInputStream(setupPath);
                String hash = SetupVersion.calculateHash(input);
                if (hash != null && hash.equals(SetupVersion.b3sum)) {
                    ok = true;
                }
            }
        } catch (Exception ex) {
            logger.info("", ex);
        }
        // Start installation
        if (ok) {
            ok = false;
            try {
                // Marks the file executable, for systems that need this before exec can start it.
                setupPath.toFile().setExecutable(true);
                // Pass the path as a single argument so spaces in it are kept
                Runtime.getRuntime().exec(new String[] {setup});
                ok = true;
            } catch (IOException ex) {
                logger.info("", ex);
            }
        }
        // Result
        if (ok) {
            System.err.println("setup ok");
            // Exits right after starting the setup process.
            System.exit(0);
        } else {
            System.err.println("setup error");
            if (fin != null) {
                SwingUtilities.invokeLater(() -> fin.run());
            }
        }
    }

    private interface FinFunction {
        void run();
    }

}
