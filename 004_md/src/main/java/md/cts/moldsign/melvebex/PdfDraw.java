/*
 * Loads a PDF from a stream with PDFBox and paints one page at a time, scaled so the page height
 * fills the component, while the mouse wheel moves between pages. The first page's crop box size
 * is kept in w and h so callers can size a window to the paper. If loading fails the error is
 * logged, renderer stays null and nothing is painted. The owner must call close to release the
 * document.
 */
package md.cts.moldsign.melvebex;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JComponent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PdfDraw extends JComponent
{
    private static final Logger logger = LoggerFactory.getLogger(PdfDraw.class);

    public final float w;   // width of the paper
    public final float h;   // height of the paper
    private PDDocument document;
    private PDFRenderer renderer;
    private int pageCount=0;
    private int pageNum = 0;


    public PdfDraw(InputStream input)
    {
        // Locals are used because the final fields w and h must be assigned exactly once after the
        // try, even when loading throws; they then stay 0.
        float cbw=0;
        float cbh=0;

        try{
            document = PDDocument.load(input);
            pageCount = document.getNumberOfPages();
            renderer = new PDFRenderer(document);

            PDPage page = document.getPage(pageNum);
            PDRectangle cropBox = page.getCropBox();
            cbw = cropBox.getWidth();
            cbh = cropBox.getHeight();
        }
        catch(Exception ex){
            logger.error("PdfDraw", ex);
        }

        w = cbw;
        h = cbh;

        addMouseWheelListener(ev->{
            int steps = ev.getWheelRotation();
            // Wheel steps are added and then clamped to the valid page range; for example, on page
            // 0 of 3 a rotation of -2 gives -2, which is clamped to 0.
            pageNum += steps;
            if(pageNum < 0) pageNum = 0;
            else if(pageNum >= pageCount) pageNum = pageCount - 1;
            repaint();
        });

    }

    public void close()
    {
        // the document is missing when loading failed
        if(document == null) return;
        try{
            document.close();
        }
        catch(IOException ex){
            logger.error("close", ex);
        }
    }


    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;

        // With a 1000 px tall component and an 842 pt tall page the scale is about 1.19, so the
        // page is drawn to the full component height.
        float scale = getHeight() / h;

        if(renderer != null){
            try{
                renderer.renderPageToGraphics(pageNum, g2, scale);
            }
            catch(Exception ex){
                logger.error("paintComponent", ex);
            }
        }
    }
}
