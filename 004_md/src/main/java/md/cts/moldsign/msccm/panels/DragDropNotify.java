package md.cts.moldsign.msccm.panels;

import java.io.File;

/**
 * Told of each file dropped on a panel.
 */
public interface DragDropNotify {

    /**
     * Called once per dropped file, in the order of the dropped list.
     */
    void onAddedFile(File file);
}
