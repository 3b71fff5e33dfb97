/*
 * Swing component that renders one page of a PDF, scaled to the component height, and draws a red
 * 200x60 rectangle the user places with the mouse to choose a signature spot. When sign.position.s
 * is 1, the starting page and rectangle position come from saved properties; getSigPoint writes
 * them back and converts the rectangle corner into page coordinates. The page changes through the
 * wheel, movePage or gotoPage, each clamped to the page range. Only the wheel notifies the
 * registered Event listener.
 */
package md.cts.melvebex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JComponent;

import md.gov.stisc.AppProp;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PdfDraw extends JComponent {

    private static final Logger logger = LoggerFactory.getLogger(PdfDraw.class);

    /**
     * Crop box width and height of the page chosen at construction, in PDF units; both stay 0 if
     * loading fails.
     */
    public final float w;
    public final float h;
    private final int rw = 200;
    private final int rh = 60;
    private PDDocument document;
    private PDFRenderer renderer;
    private int pageCount = 0;
    private int pageNum = 0;
    /**
     * Top-left corner of the rectangle in component pixels, not page units.
     */
    private int rx = 40;
    private int ry = 30;
    private Event event = null;

    public PdfDraw(InputStream input) {

        // Saved values are restored only when the save flag is 1, and any value missing from the
        // properties keeps its default.
        Integer box = AppProp.getInt("sign.position.s");
        if (box != null && box == 1) {
            box = AppProp.getInt("sign.position.p");
            if (box != null) {
                pageNum = box;
            }
            box = AppProp.getInt("sign.position.x");
            if (box != null) {
                rx = box;
            }
            box = AppProp.getInt("sign.position.y");
            if (box != null) {
                ry = box;
            }
        }

        float cbw = 0;
        float cbh = 0;
        try {
            document = PDDocument.load(input);
            pageCount = document.getNumberOfPages();
            renderer = new PDFRenderer(document);
            // A saved page past the end of this document falls back to the last page; for example,
            // saved index 7 on a 3-page document becomes 2.
            if (pageNum >= pageCount) {
                pageNum = pageCount - 1;
            }
            PDPage page = document.getPage(pageNum);
            PDRectangle cropBox = page.getCropBox();
            cbw = cropBox.getWidth();
            cbh = cropBox.getHeight();
        } catch (Exception ex) {
            logger.error("PdfDraw", ex);
        }
        w = cbw;
        h = cbh;

        addMouseWheelListener(ev -> {

            // Each wheel notch moves one page, with positive rotation going forward; the listener
            // runs after the clamp so labels show the final page.
            int steps = ev.getWheelRotation();
            pageNum += steps;
            if (pageNum < 0) {
                pageNum = 0;
            } else if (pageNum >= pageCount) {
                pageNum = pageCount - 1;
            }
            repaint();
            if (event != null) {
                event.run();
            }
        });

        MouseAdapter ma = new RedMouseAdapter();
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    public void setEventListener(Event event) {
        this.event = event;
    }

    public void close() {
        // document stays null when loading failed
        if (document == null) {
            return;
        }
        try {
            document.close();
        } catch (IOException ex) {
            logger.error("close", ex);
        }
    }

    /**
     * Relative move, clamped to the first and last page.
     */
    public void movePage(int page) {
        this.pageNum += page;
        if (this.pageNum < 0) {
            this.pageNum = 0;
        } else if (this.pageNum >= pageCount) {
            this.pageNum = pageCount - 1;
        }
        this.repaint();
    }

    public void gotoPage(int page) {
        this.pageNum = page;
        if (this.pageNum < 0) {
            this.pageNum = 0;
        } else if (this.pageNum >= pageCount) {
            this.pageNum = pageCount - 1;
        }
        this.repaint();
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * One-based, while pageNum is zero-based.
     */
    public int getCurrentPage() {
        return pageNum + 1;
    }

    /**
     * Saves page and rectangle position first; the saved x and y are component pixels. The scale
     * maps pixels to page units, and y is flipped because PDF coordinates start at the bottom, so
     * the point is the rectangle's top-left corner. Example: h 842 and component height 700 give
     * scale 1.2029, so ry 30 becomes 842 - 36.09 = 805.91, truncated to 805.
     */
    public Point getSigPoint() {
        AppProp.setInt("sign.position.p", pageNum);
        AppProp.setInt("sign.position.x", rx);
        AppProp.setInt("sign.position.y", ry);
        float scale = h / getHeight();
        return new Point((int) (rx * scale), (int) (h - ry * scale));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;
        AffineTransform origTransform = g2.getTransform();

        // Fits the page height to the component; the rendered width follows from the same factor.
        float scale = getHeight() / h;
        if (null != renderer) {
            try {
                renderer.renderPageToGraphics(pageNum, g2, scale);
            } catch (Exception ex) {
                logger.error("paintComponent", ex);
            }
        }

        // Clears any clip, transform or paint mode the renderer left behind, so the rectangle is
        // drawn in plain component pixels.
        g2.setClip(null);
        g2.setTransform(origTransform);
        g2.setPaintMode();

        g2.setColor(Color.RED);
        g2.drawRect(rx, ry, rw, rh);
    }

    private final class RedMouseAdapter extends MouseAdapter {

        /**
         * Puts the pointer at the rectangle's horizontal centre (100 is half of rw) and 30 pixels
         * below its top (half of rh), then clamps it inside the component; a click at (50, 20)
         * gives -50 and -10, clamped to 0 and 0.
         */
        private void calculate(int x, int y) {
            rx = x - 100;
            ry = y - 30;
            if (rx < 0) {
                rx = 0;
            }
            if (ry < 0) {
                ry = 0;
            }
            // The extra 1 keeps drawRect's right and bottom edges, which lie one pixel beyond the
            // width and height, inside the component.
            int mw = getWidth() - rw - 1;
            int mh = getHeight() - rh - 1;
            if (rx > mw) {
                rx = mw;
            }
            if (ry > mh) {
                ry = mh;
            }
            repaint();
        }

        @Override
        public void mousePressed(MouseEvent ev) {
            calculate(ev.getX(), ev.getY());
        }

        @Override
        public void mouseReleased(MouseEvent ev) {
            calculate(ev.getX(), ev.getY());
        }

        @Override
        public void mouseDragged(MouseEvent ev) {
            calculate(ev.getX(), ev.getY());
        }
    }

    /**
     * Callback run after a wheel page change.
     */
    public interface Event {

        void run();
    }

}
