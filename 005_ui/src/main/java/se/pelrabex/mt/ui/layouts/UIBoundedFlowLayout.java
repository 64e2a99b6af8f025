/*
 * Lays out children top to bottom in columns of limited height, opening a new column to the right
 * when the next child would overflow the current one. getComponentMatrix splits the children into
 * columns in container order, preferredLayoutSize measures those columns, and layoutContainer
 * walks the same columns to place each child. The height limit is per-instance state that
 * getComponentMatrix can raise, so the tallest child always fits in one column and the raised
 * limit stays for every later call.
 */
package se.pelrabex.mt.ui.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

/**
 * Flow layout limited by size. Implements a flowing behavior with a limited
 * column height in pixels: components are stacked vertically and wrap into
 * a new column once the column height would be exceeded.
 */
public class UIBoundedFlowLayout implements  LayoutManager2 {
    /**
     * Column height limit in pixels, excluding insets; getComponentMatrix may raise it but never
     * lowers it.
     */
    private int columnHeight;

    public UIBoundedFlowLayout (final int maxColumnHeight) {
        columnHeight = maxColumnHeight;
    }

    /**
     * Constraints are ignored because columns are rebuilt from the container's children on every
     * call.
     */
    @Override
    public void addLayoutComponent (final Component comp, final Object constraints) {
    }

    @Override
    public float getLayoutAlignmentX (final Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY (final Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout (final Container target) {

    }

    @Override
    public void addLayoutComponent (final String name, final Component comp) {

    }

    @Override
    public void removeLayoutComponent (final Component comp) {

    }

    @Override
    public Dimension maximumLayoutSize (final Container target) {
        return preferredLayoutSize (target);
    }

    @Override
    public Dimension minimumLayoutSize (final Container parent) {
        return preferredLayoutSize (parent);
    }

    @Override
    public Dimension preferredLayoutSize (final Container parent) {

        final List<List<Component>> columns = getComponentMatrix (parent);

        int totalWidth = 0, maxHeight = 0;

        // Each column is as wide as its widest child; the container is the sum of those widths and
        // as tall as its tallest column.
        for (final List<Component> column : columns) {
            int columnWidth = 0, height = 0;
            for (final Component comp : column) {
                final int compWidth = comp.getPreferredSize ().width;
                if (compWidth > columnWidth) columnWidth = compWidth;
                height += comp.getPreferredSize ().height;
            }
            if (height > maxHeight) maxHeight = height;
            totalWidth += columnWidth;
        }

        // Insets come on top of the limit, so the height never exceeds columnHeight plus the
        // insets. With a limit of 100, a 90 pixel column and 5+10 insets give 105.
        maxHeight = Math.min (columnHeight + parent.getInsets ().bottom + parent.getInsets ().top,
                maxHeight + parent.getInsets ().bottom + parent.getInsets ().top);
        totalWidth += parent.getInsets ().left + parent.getInsets ().right;

        return new Dimension (totalWidth, maxHeight);

    }

    @Override
    public void layoutContainer (final Container parent) {
        // Each column starts at the left inset plus the widths of earlier columns, and its
        // children are stacked from the top inset at their preferred heights, all stretched to the
        // column width. Columns of widths 50 and 30 with left inset 5 start at x 5 and 55.
        final List<List<Component>> columns = getComponentMatrix (parent);
        int x = parent.getInsets ().left;
        for (final List<Component> column : columns) {
            int y = parent.getInsets ().top;
            final int columnWidth = getMaxWidth (column);
            for (final Component comp : column) {
                comp.setSize (columnWidth, comp.getPreferredSize ().height);
                comp.setLocation (x, y);
                y += comp.getPreferredSize ().height;
            }
            x += columnWidth;
        }
    }

    private int getMaxWidth (final List<Component> comps) {
        int max = 0;
        for (final Component c : comps) {
            if (c.getPreferredSize ().width > max) max = c.getPreferredSize ().width;
        }
        return max;
    }

    private List<List<Component>> getComponentMatrix (final Container target) {

        List<List<Component>> columns = new ArrayList<> ();
        List<Component> currentColumn = new ArrayList<> ();
        int currentHeight = 0;

        //If there is a too high component, increase max column height so it
        //stays inside a column.
        for (final Component c : target.getComponents ()) {
            if (c.getPreferredSize ().height > columnHeight) {
                columnHeight = c.getPreferredSize ().height;
            }
        }

        // A child that would push the running total past the limit closes the current column and
        // starts the next, so container order is kept. With limit 100 and heights 40, 50, 30 the
        // columns are [40, 50] and [30].
        for (final Component c : target.getComponents ()) {
            currentHeight += c.getPreferredSize ().height;
            if (currentHeight > columnHeight) {
                columns.add (currentColumn);
                currentColumn = new ArrayList<> ();
                currentColumn.add (c);
                currentHeight = c.getPreferredSize ().height;
            } else {
                currentColumn.add (c);
            }
        }
        // The last column is added only if it holds a child, so an empty container gives no
        // columns and a size of just its insets.
        if (!currentColumn.isEmpty ()) columns.add (currentColumn);
        return columns;
    }
}
