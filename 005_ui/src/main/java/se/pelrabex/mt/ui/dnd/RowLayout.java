/*
 * Lays out one row of a drag-and-drop list. A 24-pixel RowMoveArea handle sits at position x, the
 * wrapped content sits to its right, and an optional RowActionComponent sits at the right edge.
 * Each component is placed into a slot by its type when it is added, and layoutContainer needs the
 * handle and the wrapped component to be present. pushRowMoverTo moves the handle and lays out
 * again at once, and the constructor flag chooses whether the actions shrink the content or are
 * drawn over it.
 */
package se.pelrabex.mt.ui.dnd;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.Objects;

class RowLayout implements LayoutManager2 {

    private static final Dimension MAX_SIZE = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    private static final Dimension MIN_SIZE = new Dimension(24, 24);
    private final boolean overlayActions;
    private RowMoveArea rowMoveArea;
    private RowActionComponent actionComponent;
    private Component wrapped;
    /**
     * Left edge of the handle. The starting -24 equals the handle's width, so it lies wholly left
     * of the parent until pushRowMoverTo moves it.
     */
    private int x;

    public RowLayout(boolean overlayActions) {
        this.overlayActions = overlayActions;
        this.x = -24;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        // Constraints are ignored, and each component is routed by its type alone.
        addLayoutComponent("", comp);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }

    /**
     * Each of the three slots takes one component, and adding a second of the same kind throws
     * IllegalArgumentException instead of replacing the first.
     */
    @Override
    public void addLayoutComponent(String constraint, Component comp) {
        if (comp instanceof RowMoveArea) {
            if (rowMoveArea != null) {
                throw new IllegalArgumentException("Cannot add 2 RowMoveAreas");
            } else {
                rowMoveArea = (RowMoveArea) comp;
            }
        } else if (comp instanceof RowActionComponent) {
            if (actionComponent != null) {
                throw new IllegalArgumentException("Cannot add 2 RowActionComponents");
            } else {
                actionComponent = (RowActionComponent) comp;
            }
        } else {
            if (wrapped != null) {
                throw new IllegalArgumentException("Cannot add 2 wrapped components");
            }
            wrapped = comp;
        }
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        if (comp == rowMoveArea) {
            rowMoveArea = null;
        } else if (comp == wrapped) {
            wrapped = null;
        }
    }

    @Override
    public Dimension maximumLayoutSize(Container parent) {
        if (wrapped != null) {
            Dimension dim = wrapped.getMaximumSize();
            // Every size query raises both dimensions to at least 24 so the 24x24 handle always
            // fits.
            dim.height = Math.max(dim.height, 24);
            dim.width = Math.max(dim.width, 24);
            return dim;
        }
        return MAX_SIZE;
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        if (wrapped != null) {
            Dimension dim = wrapped.getPreferredSize();
            dim.height = Math.max(dim.height, 24);
            dim.width = Math.max(dim.width, 24);
            return dim;
        }
        return MIN_SIZE;
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        if (wrapped != null) {
            Dimension dim = wrapped.getMinimumSize();
            dim.height = Math.max(dim.height, 24);
            dim.width = Math.max(dim.width, 24);
            return dim;
        }
        return MIN_SIZE;
    }

    public void pushRowMoverTo(int x, RowComponent parent) {
        this.x = x;
        layoutContainer(parent, true);
    }

    @Override
    public void layoutContainer(Container parent) {
        layoutContainer(parent, false);
    }

    private void layoutContainer(Container parent, boolean pushing) {
        // Fails with NullPointerException if the handle or the wrapped component was never added.
        Objects.requireNonNull(rowMoveArea);
        Objects.requireNonNull(wrapped);
        int prevX = rowMoveArea.getX();
        // A push to the position the handle already holds skips the layout, while an ordinary
        // layout pass always runs.
        if (prevX == x && pushing) {
            return;
        }
        if (!overlayActions) {
            layoutContainerPushActions(parent);
        } else {
            layoutContainerOverlayActions(parent);
        }
    }

    private void layoutContainerPushActions(Container parent) {
        int x = this.x;
        int y = 0;
        int w = parent.getWidth();
        int h = parent.getHeight();

        rowMoveArea.setBounds(new Rectangle(x, y, 24, 24));

        int ax = w;
        if (actionComponent != null) {
            int aw = actionComponent.getPreferredSize().width;
            // At rest (x == -24) the actions sit at w, just past the right edge, and once pushed
            // they slide in by x. For example, w = 300, aw = 40 and x = 0 give ax = 260.
            ax = x != -24 ? w - aw - x : w;
            int ay = 0;
            int ah = actionComponent.getPreferredSize().height;
            actionComponent.setBounds(ax, ay, aw, ah);
        }
        x += 24;
        // The content fills the space between handle and actions. With the numbers above it starts
        // at 24 and is 236 wide, and at rest it starts at 0 and is 300 wide.
        w = ax - x;
        wrapped.setBounds(new Rectangle(x, y, w, h));
    }

    private void layoutContainerOverlayActions(Container parent) {
        int x = this.x;
        int y = 0;
        int w = parent.getWidth();
        int h = parent.getHeight();

        rowMoveArea.setBounds(new Rectangle(x, y, 24, 24));
        x += 24;

        // In this mode the content runs to the right edge whatever the actions are, and the
        // actions are drawn on top of it.
        wrapped.setBounds(new Rectangle(x, y, w - x, h));

        if (actionComponent != null) {
            int aw = actionComponent.getPreferredSize().width;
            int ah = actionComponent.getPreferredSize().height;
            // The actions keep their preferred size, flush right and centred vertically.
            actionComponent.setBounds(w - aw, (h - ah) / 2, aw, ah);
        }
    }
}
