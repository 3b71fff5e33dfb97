/*
 * A window showing one slot's card information: a banner image on a dark background above the
 * MainPanel for that slot. Closing it or pressing Escape only hides it, so the tray can keep one
 * instance and call refresh before showing it again.
 */
package md.cts.moldsign.clientcardmanager.ui.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import md.cts.moldsign.clientcardmanager.panels.MainPanel;
import md.melvebex.Resource;

public final class MainScreen extends JFrame {

    private MainPanel mpanel;
    
    public MainScreen(Long slotGlobalId) {
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        getRootPane().registerKeyboardAction(e -> {
                setVisible(false);
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        initComponents(slotGlobalId);
        
        // Packing after the components are added sizes the frame to their preferred sizes, and
        // centring after pack uses that final size.
        pack();
        setLocationRelativeTo(null);
    }

    private void initComponents(Long slotGlobalId) {
       
        ResourceBundle bundle = ResourceBundle.getBundle("translations");

        setTitle(bundle.getString("mainframe.card_info"));
        setIconImage(Resource.getImage("/applogo.png"));

        JLabel jLabel1 = new JLabel();
        jLabel1.setOpaque(true);
        jLabel1.setBackground(new Color(15, 24, 56));
        jLabel1.setIcon(new ImageIcon(Resource.getImage("/MoldSign 2.jpg")));

        mpanel = new MainPanel(slotGlobalId);
        
        JPanel layerHolder = new JPanel();
        layerHolder.setLayout(new BorderLayout());
        layerHolder.add(mpanel, BorderLayout.CENTER);

        Container pane = getContentPane();

        pane.add(jLabel1, BorderLayout.PAGE_START);
        pane.add(layerHolder, BorderLayout.CENTER);
    }

    /**
     * Delegates to the panel built in initComponents; the card tray calls it before each showing.
     */
    public void refresh() {
        mpanel.refreshCardInfo(); 
    }
}
