/*
 * Modal dialog that shows a PDF file through PdfDraw and lets the user pick the signature page and
 * position, or sign without a visible appearance. The constructor builds the controls, sizes the
 * dialog to the screen and blocks in setVisible until Accept, No Appearance or Escape closes it;
 * the getters then report the outcome. The page label, page field and arrow buttons are kept in
 * step with PdfDraw. The check box stores whether the position is remembered.
 */
package md.cts.melvebex;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import md.melvebex.Resource;
import md.gov.stisc.AppProp;

public final class PdfView {

    private final JDialog dlg;
    private PdfDraw draw;
    private boolean appearance = true;
    private boolean success = false;

    public PdfView(String fileName) throws IOException {

        Path pat = Paths.get(fileName);
        // init returns only after PdfDraw has read the document from this stream, so the stream is
        // closed here whether or not init threw.
        InputStream input = Files.newInputStream(pat);

        this.dlg = new JDialog(null, pat.getFileName().toString(), Dialog.ModalityType.APPLICATION_MODAL);
        this.dlg.setAlwaysOnTop(true);

        dlg.setIconImage(Resource.getImage("/applogo.png"));

        try {
            init(input);
        } finally {
            input.close();
        }

        GraphicsConfiguration gc = dlg.getGraphicsConfiguration();
        Rectangle bounds = gc.getBounds();
        Insets insets = dlg.getToolkit().getScreenInsets(gc);

        // pack makes the dialog displayable, so the following getInsets returns its real border
        // sizes.
        dlg.pack();
        Insets dlgInset = dlg.getInsets();

        int x = bounds.x + insets.left;
        int y = bounds.y + insets.top;
        int w = bounds.width - (insets.left + insets.right + dlgInset.left + dlgInset.right);
        // Height fills the usable screen area, minus the dialog borders and another 15 pixels.
        int h = bounds.height - (insets.top + insets.bottom + dlgInset.top + dlgInset.bottom + 15);

        // Width follows the page aspect ratio and the dialog is centred horizontally; for example,
        // h 1000 with a 595x842 page gives scale 1.1876 and width 706.
        float scale = h / draw.h;
        float drawWidth = draw.w * scale;
        x += (int) ((w - drawWidth) / 2);
        w = (int) drawWidth;

        this.dlg.setBounds(x, y, w, h);

        // Blocks here because the dialog is application-modal; the lines after it run once the
        // dialog is hidden or disposed.
        this.dlg.setVisible(true);
        // However the dialog was closed, the document and the dialog are released.
        draw.close();
        this.dlg.dispose();

    }

    /**
     * True only after Accept or No Appearance; Escape leaves it false.
     */
    public boolean getSuccess() {
        return this.success;
    }

    /**
     * False only after No Appearance.
     */
    public boolean getAppearance() {
        return appearance;
    }

    /**
     * Also stores the current page and position in the properties through PdfDraw.
     */
    public Point getSigPoint() {
        return draw.getSigPoint();
    }

    public int getFinalPage() {
        return draw.getCurrentPage();
    }

    private void init(InputStream input) {

        // Escape hides the dialog without setting success, which ends the modal wait in the
        // constructor.
        dlg.getRootPane().registerKeyboardAction((e) -> {

            draw.close();
            dlg.setVisible(false);

        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        Container pane = dlg.getContentPane();

        draw = new PdfDraw(input);
        pane.add(draw, BorderLayout.CENTER);

        initCom(pane);
    }

    private void initCom(Container pane) {

        JPanel panel1 = new JPanel(new BorderLayout());
        pane.add(panel1, BorderLayout.PAGE_END);

        JPanel panel2 = new JPanel();
        panel1.add(panel2, BorderLayout.LINE_START);

        JPanel panel3 = new JPanel();
        panel1.add(panel3, BorderLayout.CENTER);

        JButton buttonAccept = new JButton("Accept");
        panel3.add(buttonAccept);

        JButton buttonNoSignatureImage = new JButton("No Appearance");
        panel3.add(buttonNoSignatureImage);

        JLabel totalPage = new JLabel();
        totalPage.setHorizontalAlignment(SwingConstants.LEFT);
        totalPage.setText(draw.getCurrentPage() + " / " + draw.getPageCount());
        panel2.add(totalPage);

        JButton backButton = new JButton();
        backButton.setText("<");
        panel2.add(backButton);

        JButton nextButton = new JButton();
        nextButton.setText(">");
        panel2.add(nextButton);

        JTextField selectPage = new JTextField("" + draw.getCurrentPage());
        panel2.add(selectPage);

        JCheckBox checkBox = new JCheckBox("Save signature position");
        panel2.add(checkBox);

        // Starts in the saved state, matching the flag PdfDraw read when it restored the position.
        Integer box = AppProp.getInt("sign.position.s");
        if (box != null && box == 1) {
            checkBox.setSelected(true);
        }

        // Only wheel scrolls in PdfDraw trigger this; the buttons and the text field update the
        // labels themselves.
        draw.setEventListener(() -> {
            totalPage.setText(draw.getCurrentPage() + " / " + draw.getPageCount());
            selectPage.setText("" + draw.getCurrentPage());
        });

        selectPage.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

                // Text that does not parse, such as an empty field while typing, goes to page 1.
                // Out-of-range numbers are clamped by gotoPage, so 99 on a 5-page document shows
                // page 5 while the field still reads 99.
                int val = 1;
                try {
                    val = Integer.parseInt(selectPage.getText());
                } catch (Exception e1) {
                }
                draw.gotoPage(val - 1);

                totalPage.setText(draw.getCurrentPage() + " / " + draw.getPageCount());
            }
        });

        backButton.addActionListener((ev) -> {
            this.draw.movePage(-1);
            totalPage.setText(this.draw.getCurrentPage() + " / " + draw.getPageCount());
            // Setting the field text also fires its document listener, which calls gotoPage again
            // with the same page.
            selectPage.setText("" + this.draw.getCurrentPage());
        });

        nextButton.addActionListener((ev) -> {
            this.draw.movePage(1);
            totalPage.setText(this.draw.getCurrentPage() + " / " + draw.getPageCount());
            selectPage.setText("" + this.draw.getCurrentPage());
        });

        // Disposing the dialog ends the modal wait in the constructor, which then reads the
        // outcome through the getters.
        buttonAccept.addActionListener((ev) -> {
            this.success = true;
            this.dlg.dispose();
        });

        buttonNoSignatureImage.addActionListener((ev) -> {
            this.appearance = false;
            this.success = true;
            this.dlg.dispose();
        });

        checkBox.addItemListener(e -> {
            boolean saveState = e.getStateChange() == ItemEvent.SELECTED;
            // The flag is stored at once, independent of Accept; the position itself is saved only
            // when getSigPoint is called.
            AppProp.setInt("sign.position.s", saveState ? 1 : 0);
        });

        // Pressing Enter in the dialog triggers Accept.
        dlg.getRootPane().setDefaultButton(buttonAccept);

    }
}
