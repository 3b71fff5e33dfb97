/*
 * A panel that shows a certificate's details list in a two-column table above a read-only text
 * area. The table model reads the panel's own copy of the list. Selecting a row puts that row's
 * detailed value in the text area. refreshInfo replaces the list, tells the table, and empties the
 * text area, so no detail from the old list stays on screen.
 */
package md.cts.moldsign.msccm.panels;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

import md.cts.moldsign.transferobjects.models.CertificateDetailsModel;

/**
 * Details of the selected signature: one row per field with its short value; the detailed value of
 * the selected row (e.g. the signer's DN one part per line) is shown below the table.
 */
public class DetailsCertInfoTab extends JPanel {

    /**
     * The table column titles come from this translations bundle.
     */
    private final ResourceBundle resource = ResourceBundle.getBundle("translations");
    /**
     * This list is owned by the panel and filled only by refreshInfo. DetailsTableModel reads it
     * directly, so it must be changed only together with a table event.
     */
    private final List<CertificateDetailsModel> details = new ArrayList<>();
    private final DetailsTableModel tableModel = new DetailsTableModel();
    private JTable uiDetailsTable;
    private JTextArea uiDetailedValue;

    /**
     * initComponents must run first, because refreshInfo writes to uiDetailedValue, which is null
     * until the components exist.
     */
    public DetailsCertInfoTab(List<CertificateDetailsModel> details) {
        initComponents();
        refreshInfo(details);
    }

    /**
     * The list is copied, so a caller that changes its own list later does not change the table.
     * fireTableDataChanged drops the selection, and the text area is cleared to match.
     */
    public void refreshInfo(List<CertificateDetailsModel> details) {
        this.details.clear();
        this.details.addAll(details);
        tableModel.fireTableDataChanged();
        uiDetailedValue.setText("");
    }

    private void initComponents() {
        uiDetailsTable = new JTable(tableModel);
        uiDetailsTable.setFillsViewportHeight(true);
        uiDetailsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Single selection keeps the text area tied to exactly one row.
        uiDetailsTable.getSelectionModel().addListSelectionListener(this::onRowSelected);
        final JScrollPane scrollPaneTable = new JScrollPane(uiDetailsTable);

        uiDetailedValue = new JTextArea();
        uiDetailedValue.setEditable(false);
        uiDetailedValue.setLineWrap(true);
        final JScrollPane scrollPaneValue = new JScrollPane(uiDetailedValue);

        final GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollPaneTable, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addComponent(scrollPaneValue, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(scrollPaneTable, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollPaneValue, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE));
    }

    /**
     * Adjusting events, such as a drag still in progress, are skipped so the text is set once. Row
     * -1 is skipped too, which happens when the selection is cleared, e.g. after refreshInfo.
     */
    private void onRowSelected(ListSelectionEvent e) {
        final int row = uiDetailsTable.getSelectedRow();
        if (!e.getValueIsAdjusting() && row != -1) {
            uiDetailedValue.setText(details.get(row).getDetailedValue());
            // Moving the caret to 0 scrolls a long value back to its start instead of leaving the
            // view at its end.
            uiDetailedValue.setCaretPosition(0);
        }
    }

    /**
     * Field label (the model's English label) and short value.
     */
    private final class DetailsTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            // The row count follows the panel's details list, so it changes only when refreshInfo
            // refills that list.
            return details.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int col) {
            return col == 0 ? resource.getString("details.column.field") : resource.getString("details.column.value");
        }

        @Override
        public Object getValueAt(int row, int col) {
            // Column 0 shows the detail's name; every other column shows its short value. The
            // detailed value appears only in the text area.
            return col == 0 ? details.get(row).getName() : details.get(row).getValue();
        }
    }
}
