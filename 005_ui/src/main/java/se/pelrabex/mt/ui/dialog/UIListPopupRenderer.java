/*
 * Renders list rows through one shared DefaultListCellRenderer. Its colors are then overwritten
 * with striped or selection colors, and an overridable hook fills in text and icon.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

public class UIListPopupRenderer<T> implements ListCellRenderer<T> {
    private final DefaultListCellRenderer renderer;

    public UIListPopupRenderer() {
        this.renderer = new DefaultListCellRenderer();
    }

    /**
     * Default hook: shows toString(), or an empty string for null, and clears any icon.
     */
    public void updateRendererComponent(int index, JLabel label, T value) {
        label.setText(value == null ? "" : value.toString());
        label.setIcon(null);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
        // DefaultListCellRenderer returns itself, so the colors set on renderer below apply to c.
        // They must come after this call, which sets its own colors.
        final Component c = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        colorRow(index, isSelected);
        updateRendererComponent(index, (JLabel)c, value);
        return c;
    }

    private void colorRow(int row, boolean selected) {
        if (selected) {
            renderer.setBackground(UIColorScheme.LIST_SELECTION_BACKGROUND);
            renderer.setForeground(UIColorScheme.LIST_SELECTION_FOREGROUND);
        } else {
            renderer.setForeground(UIColorScheme.LIST_FOREGROUND);
            // Unselected rows alternate by index: rows 0 and 2 get the even background, row 3 the
            // odd one.
            renderer.setBackground(row % 2 == 0 ? UIColorScheme.LIST_EVEN_BACKGROUND : UIColorScheme.LIST_ODD_BACKGROUND);
        }
    }
}
