package se.pelrabex.mt.ui.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.SwingUtilities;

/**
 * Flow layout whose preferred size follows its wrapping: at the container's current width the
 * rows that do not fit move down, and the preferred height grows to hold them. Before the
 * container has a width, all components count as one row.
 */
public class UIWrappedLayout extends FlowLayout {

    /**
     * Height last reported as preferred; a layout at a width that wraps differently asks the
     * parent for a new layout.
     */
    private int reportedHeight = -1;

    public UIWrappedLayout(int align) {
        super(align);
    }

    public UIWrappedLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        Dimension size = wrappedSize(target, true);
        reportedHeight = size.height;
        return size;
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return wrappedSize(target, false);
    }

    @Override
    public void layoutContainer(Container target) {
        super.layoutContainer(target);
        if (reportedHeight >= 0 && wrappedSize(target, true).height != reportedHeight) {
            SwingUtilities.invokeLater(() -> {
                target.invalidate();
                Container parent = target.getParent();
                (parent != null ? parent : target).validate();
            });
        }
    }

    private Dimension wrappedSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int available = target.getWidth() == 0 ? Integer.MAX_VALUE
                    : target.getWidth() - insets.left - insets.right - 2 * getHgap();
            int width = 0;
            int height = 0;
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                if (rowWidth > 0 && rowWidth + getHgap() + d.width > available) {
                    width = Math.max(width, rowWidth);
                    height += rowHeight + getVgap();
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            width = Math.max(width, rowWidth);
            height += rowHeight;
            return new Dimension(width + insets.left + insets.right + 2 * getHgap(),
                    height + insets.top + insets.bottom + 2 * getVgap());
        }
    }
}
