package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Raw JList is used here, so the unchecked warnings from it are silenced for the whole class.
 */
@SuppressWarnings("unchecked")
public class UIListCellRenderer extends DefaultListCellRenderer {

    public UIListCellRenderer() {
        super();
    }

    /**
     * @param label JLabel the implementation of the {@link DefaultListCellRenderer#getListCellRendererComponent(JList, Object, int, boolean, boolean) renderer}
     * @param value the value given to {@link DefaultListCellRenderer#getListCellRendererComponent(JList, Object, int, boolean, boolean) the renderer}
     */
    public void updateRendererComponent(JLabel label, Object value) {
        label.setText(value == null ? "" : value.toString());
        label.setIcon(null);
    }

    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Selected rows keep the selection background that super already set. Only unselected rows
        // get the hover or the plain background.
        if (!isSelected) {
            setBackground(isHover(list, index) ? UIColorScheme.PELRABEX_ITEM_HOVER : UIColorScheme.PELRABEX_BACKGROUND);
        }
        // Runs after super, so this hook replaces the text and icon that super set.
        updateRendererComponent(this, value);
        return this;
    }

    /**
     * @param list List
     * @param row the current row
     * @return boolean <code>true</code> if the row is hovered by the mouse pointer <code>false</code> otherwise
     */
    public static final boolean isHover(JList list, int row) {
        final Integer hoverRow = (Integer) list.getClientProperty("hoverRow");
        // The Integer is unboxed, so values are compared. A missing "hoverRow" property means no
        // row is hovered.
        return hoverRow != null && hoverRow == row;
    }

}
