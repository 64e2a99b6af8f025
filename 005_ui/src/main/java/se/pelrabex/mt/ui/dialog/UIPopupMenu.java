/*
 * Replaces the popup's layout with one that measures and places only a window of maxRows rows
 * starting at firstRow. A mouse wheel listener moves that window and revalidates so the layout
 * measures again. Both parts share firstRow, and the layout also clamps it when rows have been
 * removed since the last scroll.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPopupMenu;

/**
 * Popup menu that shows at most a given number of rows; the mouse wheel scrolls through the rest.
 */
public class UIPopupMenu extends JPopupMenu {

    private final int maxRows;
    /**
     * Index of the top visible row, kept between 0 and the row count minus maxRows.
     */
    private int firstRow;

    public UIPopupMenu(int maxRows) {
        this.maxRows = maxRows;
        setLayout(new RowsLayout());
        addMouseWheelListener(e -> {
            // The last allowed top row; with 10 rows and maxRows 4 it is 6, so scrolling 3 down
            // from row 5 gives min(6, 8) = 6.
            int last = Math.max(0, getComponentCount() - maxRows);
            int row = Math.min(last, Math.max(0, firstRow + e.getWheelRotation()));
            // At either end the row does not change, so no relayout is requested.
            if (row != firstRow) {
                firstRow = row;
                revalidate();
                repaint();
            }
        });
    }

    /**
     * Stacks the rows from firstRow on, at the width of the widest row; the others get no room.
     */
    private class RowsLayout implements LayoutManager {

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Insets insets = parent.getInsets();
            int width = 0;
            int height = 0;
            Component[] rows = parent.getComponents();
            // Keeps firstRow in range after rows were removed; with 3 rows and maxRows 4 the limit
            // is 0.
            firstRow = Math.min(firstRow, Math.max(0, rows.length - maxRows));
            for (int i = 0; i < rows.length; i++) {
                Dimension d = rows[i].getPreferredSize();
                // Width is taken over every row, hidden ones too, so the popup keeps its width
                // while scrolling.
                width = Math.max(width, d.width);
                if (i >= firstRow && i < firstRow + maxRows) {
                    height += d.height;
                }
            }
            return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets insets = parent.getInsets();
            // Each visible row is stretched to the popup's inner width.
            int width = parent.getWidth() - insets.left - insets.right;
            int y = insets.top;
            Component[] rows = parent.getComponents();
            for (int i = 0; i < rows.length; i++) {
                if (i >= firstRow && i < firstRow + maxRows) {
                    int h = rows[i].getPreferredSize().height;
                    rows[i].setBounds(insets.left, y, width, h);
                    y += h;
                } else {
                    // Rows outside the window get empty bounds, so they take no space and are not
                    // seen.
                    rows[i].setBounds(0, 0, 0, 0);
                }
            }
        }
    }
}
