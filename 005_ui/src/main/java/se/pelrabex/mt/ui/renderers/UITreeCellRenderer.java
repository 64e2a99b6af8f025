package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

public class UITreeCellRenderer extends DefaultTreeCellRenderer {

    public UITreeCellRenderer() {
        super();
        // Without opacity, the background set in getTreeCellRendererComponent would not be
        // painted.
        setOpaque(true);
    }

    /**
     * @param label JLabel the implementation of the renderer
     * @param value the value given to renderer  
     */
    public void updateRendererComponent(JLabel label, Object value) {
        label.setText(value == null ? "" : value.toString());
        label.setIcon(null);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // Unlike the list and table renderers, selected rows get an explicit selection color here.
        // Super's default is not kept.
        if (!selected) {
            setBackground(isHover(tree, row) ? UIColorScheme.PELRABEX_ITEM_HOVER : UIColorScheme.PELRABEX_BACKGROUND);
        } else {
            setBackground(UIColorScheme.PELRABEX_SELECTION);
        }
        updateRendererComponent(this, value);
        return this;
    }

    /**
     * @param tree JTree
     * @param row the current row
     * @return boolean <code>true</code> if the row is hovered by the mouse pointer <code>false</code> otherwise
     */
    public static final boolean isHover(final JTree tree, final int row) {
        final Integer hoverRow = (Integer) tree.getClientProperty("hoverRow");
        // The row is compared against the "hoverRow" client property of the tree. The Integer is
        // unboxed, so values are compared.
        return hoverRow != null && hoverRow == row;
    }

}
