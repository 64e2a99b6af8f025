/*
 * Lays out children in a single row or column where every visible child gets the same slot, as
 * large as the largest preferred size among the children. getMaxPreferredSize computes that slot
 * and, as a side effect, the visible child count that preferredLayoutSize reads right after it, so
 * the two must run in that order. layoutContainer stretches each visible child across the cross
 * axis and places them from the top or left, or with reverse from the bottom or right. Invisible
 * children take no slot.
 */
package se.pelrabex.mt.ui.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

public class UINaviBarLayout implements LayoutManager2 {
    /**
     * Default constraint passed on by the string overload; the constraint overload ignores it, so
     * no per-component state is kept.
     */
    private static final Integer HEAD = 0;
    /**
     * True stacks children vertically, false places them horizontally; reverse makes the first
     * child sit at the bottom or right end.
     */
    private boolean vertical = true;
    private boolean reverse = false;

    public UINaviBarLayout (final boolean isVertical, final boolean reverse) {
        super ();
        vertical = isVertical;
        this.reverse = reverse;
    }

    @Override
    public void addLayoutComponent (final Component comp, final Object constraints) {

    }

    @Override
    public void addLayoutComponent (final String name, final Component comp) {
        addLayoutComponent (comp, HEAD);
    }

    @Override
    public void removeLayoutComponent (final Component comp) {
    }

    public void removeAll () {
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
    public Dimension preferredLayoutSize (final Container parent) {
        // Children are read under the AWT tree lock, as in layoutContainer. The slot is multiplied
        // by the visible count along the main axis: vertical, three visible children and a 40 by
        // 20 slot give 40 by 60 before insets.
        synchronized (parent.getTreeLock ()) {
            final Dimension d = new Dimension (getMaxPreferredSize (parent));
            if (vertical) d.height = d.height * visibleCompCount;
            else d.width = d.width * visibleCompCount;
            d.width += parent.getInsets ().left + parent.getInsets ().right;
            d.height += parent.getInsets ().top + parent.getInsets ().bottom;
            return d;
        }
    }

    @Override
    public Dimension minimumLayoutSize (final Container parent) {
        return preferredLayoutSize (parent);
    }

    /**
     * Unbounded in both directions, so the container may stretch the bar freely.
     */
    @Override
    public Dimension maximumLayoutSize (final Container target) {
        return new Dimension (Integer.MAX_VALUE, Integer.MAX_VALUE);

    }

    @Override
    public void layoutContainer (final Container parent) {
        synchronized (parent.getTreeLock ()) {
            final Insets insets = parent.getInsets ();
            final int width = parent.getWidth ();
            final int height = parent.getHeight ();
            int x;
            int y;
            final Dimension max = getMaxPreferredSize (parent);
            // In reverse, positions count back from the far edge: with height 100, slot height 20
            // and no insets, the first visible child sits at y 80 and the next at 60.
            if (reverse) {
                x = width;
                y = height;
                if (vertical) {
                    for (Component c : parent.getComponents ()) {
                        if (c.isVisible ()) {
                            c.setLocation (insets.left,
                                    y - max.height - insets.bottom);
                            c.setSize (width - insets.right -insets.left,
                                    max.height);
                            y -= max.height;
                        }
                    }
                } else {
                    for (Component c : parent.getComponents ()) {
                        if (c.isVisible ()) {
                            c.setLocation (x - max.width -insets.right,
                                    insets.top);
                            c.setSize (max.width,
                                    height - insets.top - insets.bottom);
                            x -= max.width;
                        }
                    }
                }
            } else {
                // Forward placement starts at the near inset and advances one slot per visible
                // child.
                x = 0;
                y = 0;
                if (vertical) {
                    for (Component c : parent.getComponents ()) {
                        if (c.isVisible ()) {
                            c.setLocation (insets.left, y + insets.top);
                            c.setSize (width - insets.left - insets.right,
                                    max.height);
                            y += max.height;
                        }
                    }
                } else {
                    for (Component c : parent.getComponents ()) {
                        if (c.isVisible ()) {
                            c.setLocation (x + insets.left, insets.top);
                            c.setSize (max.width,
                                    height - insets.top - insets.bottom);
                            x += max.width;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared result of getMaxPreferredSize. Each call overwrites it, so preferredLayoutSize
     * returns a copy of it.
     */
    private Dimension tmp = new Dimension ();
    /**
     * Visible child count from the last getMaxPreferredSize call.
     */
    private int visibleCompCount = 0;

    private Dimension getMaxPreferredSize (Container parent) {
        // Starting at 0 means an empty container gives a 0 cross-axis size before insets are
        // added.
        int width = 0, height = 0;
        visibleCompCount = 0;
        // The maximum covers every child, visible or not, while the count covers only visible
        // ones.
        for (Component c : parent.getComponents ()) {
            if (c.isVisible ()) visibleCompCount++;
            width = Math.max (c.getPreferredSize ().width, width);
            height = Math.max (c.getPreferredSize ().height, height);
        }
        tmp.setSize (width, height);
        return tmp;
    }
}
