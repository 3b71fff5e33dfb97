/*
 * Shows a PDF stream in a modal dialog that uses the screen's usable height, with its width
 * matched to the page proportions and centered horizontally. The constructor blocks in setVisible
 * until the dialog is hidden, then closes the document and disposes the dialog. Escape closes the
 * document and hides the dialog.
 */
package md.cts.moldsign.melvebex;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.InputStream;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import md.melvebex.Resource;

public final class PdfView
{
    private final JDialog dlg;
    private PdfDraw draw;

    public PdfView(Window parent, InputStream input, String fileName)
    {
        dlg = new JDialog(parent, fileName, Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setIconImage(Resource.getImage("/applogo.png"));
        init(input);


        // Adjust dialog position to occupy total screen width and height
        GraphicsConfiguration gc = dlg.getGraphicsConfiguration();
        Rectangle bounds = gc.getBounds();
        Insets insets = dlg.getToolkit().getScreenInsets(gc);
        // pack is called before getInsets because the dialog's own border insets are only real
        // once it is displayable.
        dlg.pack();
        Insets dlgInset = dlg.getInsets();

        int x = bounds.x + insets.left;
        int y = bounds.y + insets.top;
        int w = (bounds.width - (insets.left + insets.right + dlgInset.left + dlgInset.right));
        int h = (bounds.height - (insets.top + insets.bottom + dlgInset.top + dlgInset.bottom + 15));

        // make paper size to fill heigh of the view port
        float scale = h / draw.h;
        float drawWidth = draw.w * scale;

        // position the paper to be horizontally centered
        x += (int) ((w - drawWidth) / 2);
        w = (int) drawWidth;

        dlg.setBounds(x, y, w, h);

        // Because the dialog is application-modal, this call returns only once the dialog is
        // hidden by Escape or the title bar.
        dlg.setVisible(true);
        // the title bar's close button only hides the dialog
        draw.close();
        dlg.dispose();
    }


    private void init(InputStream input)
    {
        dlg.getRootPane().registerKeyboardAction(e->{
            draw.close();
            dlg.setVisible(false);
        },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        Container pane = dlg.getContentPane();

        draw = new PdfDraw(input);
        pane.add(draw, BorderLayout.CENTER);
    }

}
