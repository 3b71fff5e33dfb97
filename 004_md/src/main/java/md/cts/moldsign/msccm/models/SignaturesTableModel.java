/*
 * Table model for the references a XAdES file's signatures point at. Column 0 shows the reference
 * URI and column 1 the local path chosen for it, which stays empty until a path is set. The list
 * is copied in through setRefs. Rows are read back by index with getReferenceAt.
 */
package md.cts.moldsign.msccm.models;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

import md.cts.moldsign.transferobjects.models.XAdES.SigningReferenceModel;

/**
 * Files referenced by the signatures of a XAdES file: the reference and the local path set for it.
 */
public class SignaturesTableModel extends AbstractTableModel {

    private final ResourceBundle resource = ResourceBundle.getBundle("translations");
    /**
     * The column titles are read from the translations bundle once, when the model is constructed.
     */
    private final String[] columnNames = {resource.getString("pdfverify.pathcolumn.name"), resource.getString("pdfverify.pathcolumn.path")};
    private final List<SigningReferenceModel> refs = new ArrayList<>();

    /**
     * Copies the given list into the model's own list, so later changes to the caller's list do
     * not show in the table. Passing null throws from addAll after the old rows have already been
     * cleared.
     */
    public void setRefs(List<SigningReferenceModel> refs) {
        this.refs.clear();
        this.refs.addAll(refs);
        fireTableDataChanged();
    }

    public void clear() {
        refs.clear();
    }

    /**
     * Null for a row that is not there.
     */
    public SigningReferenceModel getReferenceAt(int row) {
        // For example, with 2 references, rows -1 and 2 both give null instead of throwing.
        return row >= 0 && row < refs.size() ? refs.get(row) : null;
    }

    @Override
    public int getRowCount() {
        return refs.size();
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
        SigningReferenceModel ref = refs.get(row);
        // Any column other than 0 returns the path.
        return col == 0 ? ref.getReference() : ref.getPath();
    }
}
