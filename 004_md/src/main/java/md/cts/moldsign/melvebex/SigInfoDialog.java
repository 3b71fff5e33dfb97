/*
 * Builds a modal dialog that lists each signature of an opened PdfFile as a toggle button with a
 * pass or fail icon, and shows the selected signature's details as HTML in a label. A final button
 * shows the overall verdict. That verdict holds only when every signature and its timestamp are
 * valid and the last signature either covers the whole file or checkAux accepts the added objects.
 * View PDF extracts the selected signature's revision and opens it in PdfView. activeSignatureName
 * links the button handlers.
 */
package md.cts.moldsign.melvebex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import md.melvebex.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SigInfoDialog
{
    private static final Logger logger = LoggerFactory.getLogger(SigInfoDialog.class);

    private SigInfoDialog()
    {
    }

    private JDialog dlg;
    private JLabel textArea;
    /**
     * Set by the signature buttons and cleared by the verdict button; null means View PDF does
     * nothing.
     */
    private String activeSignatureName;

    /**
     * pdfFile must already be opened; the call blocks until the dialog is hidden.
     */
    public static void show(Window parent, PdfFile pdfFile)
    {
        new SigInfoDialog().init(parent, pdfFile);
    }


    /**
     * Appends "name:  value" and an HTML line break; a null value appears as the text null.
     */
    private static void pad(StringBuilder sb, String name, String value)
    {
        sb.append(name);
        sb.append(":  ");
        sb.append(value);
        sb.append("<br>");
    }

    private void init(Window parent, PdfFile pdfFile)
    {
        dlg = new JDialog(parent, "Signatures for    " + pdfFile.getFileName(), Dialog.ModalityType.APPLICATION_MODAL);
        dlg.getRootPane().registerKeyboardAction(e->dlg.setVisible(false),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        Container pane = dlg.getContentPane();

        JPanel leftPanel = new JPanel();
        BoxLayout boxLayout = new BoxLayout(leftPanel, BoxLayout.Y_AXIS);
        leftPanel.setLayout(boxLayout);
        leftPanel.setBorder(new EmptyBorder(5, 5, 5, 0));
        leftPanel.setMinimumSize(new Dimension(300, 220));
        leftPanel.setPreferredSize(new Dimension(300, 220));

        pane.add(leftPanel, BorderLayout.LINE_START);

        JPanel centerPanel = new JPanel(new BorderLayout());
        pane.add(centerPanel, BorderLayout.CENTER);
        centerPanel.setBorder(new EmptyBorder(0, 5, 5, 5));

        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        centerPanel.add(topPanel, BorderLayout.PAGE_START);

        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        centerPanel.add(bottomPanel, BorderLayout.PAGE_END);

        JButton button = new JButton("Close");
        button.addActionListener(e->dlg.setVisible(false));
        bottomPanel.add(button);

        JButton buttonViewPDF = new JButton("View PDF");
        // Nothing happens when no signature is selected or when extracting the revision returned
        // null.
        buttonViewPDF.addActionListener(ev->{
            if(activeSignatureName != null){
                InputStream input = pdfFile.extractRevision(activeSignatureName);
                if(input != null){
                    // The PdfView constructor blocks until the viewer is closed.
                    new PdfView(parent, input, pdfFile.getFileName());
                }
            }
        });
        topPanel.add(buttonViewPDF);


        textArea = new JLabel();
        textArea.setVerticalAlignment(JLabel.TOP);
        textArea.setBorder(new EmptyBorder(2, 2, 2, 2));

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        centerPanel.add(scrollPane, BorderLayout.CENTER);


        // Starts true and becomes false as soon as any signature fails its own check or its
        // timestamp check.
        boolean verdict = true;
        // The group keeps only one signature button selected at a time; the verdict button is a
        // plain JButton outside the group.
        ButtonGroup buttonGroup = new ButtonGroup();
        for(int i = 0; i < pdfFile.signList.size(); i++){
            final SigInfo sig = pdfFile.signList.get(i);

            String lab = "<html><body>" +
                    sig.personName +
                    "<br>" +
                    sig.formattedDate + "</body></html>";

            JToggleButton b = new JToggleButton(lab);
            b.setHorizontalAlignment(JToggleButton.LEFT);

            Image img;
            if(sig.isValid && sig.isTimestampValid) img = Resource.getImage("/check.png");
            else{
                img = Resource.getImage("/delete.png");
                verdict = false;
            }

            if(img != null) b.setIcon(new ImageIcon(img));

            b.addActionListener(e->{
                activeSignatureName = sig.signatureName;
                showText(sig);
                buttonViewPDF.setEnabled(true);
            });

            buttonGroup.add(b);
            leftPanel.add(b);

            // show the text for the first button
            if(i == 0){
                // setSelected does not fire the action listener, so the active name and text are
                // set directly here.
                b.setSelected(true);
                activeSignatureName = sig.signatureName;
                showText(sig);
            }
        }


        // For example, with two valid signatures where the last one does not cover the whole file,
        // checkAux alone decides the verdict.
        if(verdict){
            verdict = pdfFile.getLastSigWhole();
            if(!verdict) verdict = pdfFile.checkAux();
        }

        String lab = "<html><body><b>";
        Image img;
        if(verdict){
            lab += "<span color=\"green\">has not been altered</span>";
            img = Resource.getImage("/check.png");
        }
        else{
            lab += "<span color=\"red\">has been altered</span>";
            img = Resource.getImage("/delete.png");
        }

        lab += "</b></body></html>";
        JButton b = new JButton(lab);
        b.setHorizontalAlignment(JButton.LEFT);
        if(img != null) b.setIcon(new ImageIcon(img));

        // The text is held in a final local so the listener below can capture it.
        final String txt;
        if(verdict) txt = "<html><span color=\"green\">The document has not been modified since the signature was applied";
        else txt = "<html><span color=\"red\">The document has been modified since the signature was applied";
        b.addActionListener(e->{
            // Clearing the name also makes View PDF a no-op; the button is disabled here as well.
            activeSignatureName = null;
            textArea.setText(txt);
            buttonViewPDF.setEnabled(false);
        });
        leftPanel.add(b);


        // Setting the dialog visible blocks until the Close button or Escape hides it.
        dlg.setSize(1200, 540);
        dlg.setLocationRelativeTo(parent);
        dlg.setVisible(true);
    }


    /**
     * Builds an HTML text that JLabel renders: the validity lines first, then the signer, the time
     * and the reason and location from the signature data.
     */
    private void showText(SigInfo sig)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        if(sig.isValid){
            sb.append("<b color=\"green\">Signature is VALID</b><br>");
            sb.append(" - The document has not been modified since the signature was applied");
            sb.append("<br>");
        }
        else sb.append("<b color=\"red\">Signature is NOT VALID</b><br>");

        if(sig.isTimestampValid){
            sb.append(" - Timestamp is VALID");
            sb.append("<br>");
        }
        else{
            sb.append("<span color=\"red\"> - Timestamp is NOT VALID</span>");
            sb.append("<br>");
        }
        sb.append("<br>");

        pad(sb, "Signer", sig.personName);
        pad(sb, "SERIALNUMBER", sig.serialNumber);
        pad(sb, "Organization", sig.organization);
        sb.append("<br>");

        pad(sb, "Time", sig.formattedDate);
        pad(sb, "Reason", sig.pdfPk.getReason());
        pad(sb, "Location", sig.pdfPk.getLocation());

        sb.append("<br>");

        textArea.setText(sb.toString());
    }

}
