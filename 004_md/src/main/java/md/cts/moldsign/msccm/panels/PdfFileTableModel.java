/*
 * Table model for a list of PDF paths: column 0 shows the file name and the next column the full
 * path. Rows are added one at a time with an insert event, and clear removes them all.
 */
package md.cts.moldsign.msccm.panels;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The opened PDF files: name and full path, one row per path.
 */
public class PdfFileTableModel extends AbstractTableModel {

    /**
     * The caller supplies the titles, and their count sets the number of columns.
     */
    private final String[] columnNames;
    private final List<String> paths = new ArrayList<>();

    public PdfFileTableModel(String[] columnNames) {
        this.columnNames = columnNames;
    }

    public String getRow(int row) {
        return paths.get(row);
    }

    /**
     * add does not check for duplicates itself. Callers use contains first to keep one row per
     * path.
     */
    public boolean contains(String path) {
        return paths.contains(path);
    }

    /**
     * The new row is always last, so the insert event covers just index size-1. For example,
     * adding a third path reports row 2.
     */
    public void add(String path) {
        paths.add(path);
        fireTableRowsInserted(paths.size() - 1, paths.size() - 1);
    }

    public void clear() {
        paths.clear();
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return paths.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        String path = paths.get(row);
        // For example, "/docs/a.pdf" shows "a.pdf" in column 0 and the full path in the other
        // column.
        return col == 0 ? new File(path).getName() : path;
    }
}
