package md.cts.moldsign.msccm.panels;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import javax.swing.TransferHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts files dropped on a list or field and hands each one to the notify listener. Unlike a
 * DropTarget (VerifyDropListener) it needs no display, so the panels using it can be built without
 * one.
 */
public final class FileDropHandler extends TransferHandler {

    private static final Logger logger = LoggerFactory.getLogger(FileDropHandler.class);
    private final DragDropNotify listener;

    public FileDropHandler(DragDropNotify listener) {
        this.listener = listener;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // Only file lists are accepted. Text or other drops are refused before any data is read.
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean importData(TransferSupport support) {
        try {
            // Files are handed over one at a time. If the listener throws, the files before it
            // stay added and the rest are skipped.
            for (File file : (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)) {
                listener.onAddedFile(file);
            }
            return true;
        } catch (Exception ex) {
            // Any failure, whether reading the drop or in the listener, is logged and reported as
            // a refused import.
            logger.error("", ex);
            return false;
        }
    }
}
