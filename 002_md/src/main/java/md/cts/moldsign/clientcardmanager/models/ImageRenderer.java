/*
 * Renders an Icon cell value centered and without text, reusing one label for every cell.
 */
package md.cts.moldsign.clientcardmanager.models;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows the certificate icon of the first table column without text.
 */
public class ImageRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // Passing null leaves the text empty while the superclass still applies selection and
        // focus colors.
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        setIcon((Icon) value);
        setHorizontalAlignment(CENTER);
        return this;
    }
}
