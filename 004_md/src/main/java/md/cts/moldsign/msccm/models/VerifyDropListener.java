/*
 * Drop target for the verify view that takes dropped files and forwards each one, in list order,
 * to the DragDropNotify given at construction. The drag callbacks do nothing; only drop does work.
 */
package md.cts.moldsign.msccm.models;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

import md.cts.moldsign.msccm.panels.DragDropNotify;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerifyDropListener implements DropTargetListener {

	private static final Logger logger = LoggerFactory.getLogger(VerifyDropListener.class);
	
    private final DragDropNotify listener;

    public VerifyDropListener(DragDropNotify listener) {
        this.listener = listener;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        try {
            // The drop is accepted as a copy before the data is read; any failure while reading or
            // forwarding is logged, and dropComplete(true) is still reported afterwards.
            dtde.acceptDrop(DnDConstants.ACTION_COPY);

            Object transfer = dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);

            if (transfer instanceof List) {
                List<File> droppedFiles = (List<File>) transfer;

                for (File file : droppedFiles) {
                    this.listener.onAddedFile(file);
                }
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }

        dtde.dropComplete(true);
    }

}
