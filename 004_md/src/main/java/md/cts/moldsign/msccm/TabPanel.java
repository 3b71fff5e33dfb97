package md.cts.moldsign.msccm;

/**
 * A tab of the main window; MainScreen hands it the operation and file named on the command line.
 */
public interface TabPanel {

    void setSelectedFile(String action, String fileName);
}
