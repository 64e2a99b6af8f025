package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

public class UITableCellRenderer extends DefaultTableCellRenderer {

    public UITableCellRenderer() {
        super();
    }

    /**
     * @param label JLabel the implementation of the renderer
     * @param value the value given to the renderer
     */
    public void updateRendererComponent(JLabel label, Object value) {
        label.setText(value == null ? "" : value.toString());
        label.setIcon(null);
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Set on every call, so it replaces any focus border that super installed. It gives 5 px
        // padding left and right.
        setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
        // Only rows of zero or more get the hover or plain background. A negative row keeps the
        // background set by super.
        if (!isSelected && row >= 0) {
            setBackground(isHover(table, row) ? UIColorScheme.PELRABEX_ITEM_HOVER : UIColorScheme.PELRABEX_BACKGROUND);
        }
        updateRendererComponent(this, value);
        return this;
    }

    /**
     * @param table JTable
     * @param row the current row
     * @return boolean <code>true</code> if the row is hovered by the mouse pointer <code>false</code> otherwise
     */
    public static final boolean isHover(final JTable table, final int row) {
        // A "noHover" client property of TRUE turns hover off for the whole table. A null or FALSE
        // value keeps hover on.
        if (Boolean.TRUE.equals((Boolean) table.getClientProperty("noHover"))) {
            return false;
        }
        final Integer hoverRow = (Integer) table.getClientProperty("hoverRow");
        return hoverRow != null && hoverRow == row;
    }

    /**
     * @param table JTable
     * @param row the current row
     * @param column the current column
     * @return boolean <code>true</code> if the cell is hovered by the mouse pointer <code>false</code> otherwise
     */
    public static final boolean isHover(final JTable table, final int row, final int column) {
        if (Boolean.TRUE.equals((Boolean) table.getClientProperty("noHover"))) {
            return false;
        }
        final Integer hoverColumn = (Integer) table.getClientProperty("hoverColumn");
        // A cell counts as hovered only when both the "hoverRow" and "hoverColumn" properties
        // match it.
        return isHover(table, row) && hoverColumn != null && hoverColumn == column;
    }    

}
