/*
 * Gives every child the full size of the parent and places them side by side from left to right,
 * shifted by a horizontal offset so one child at a time is in view. Size queries return the
 * matching size of one framing child, chosen by a TRUE constraint or else the first child.
 * translate sets the offset and records the parent width, so a later plain layout can scale the
 * offset to a new width.
 */
package se.pelrabex.mt.ui.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.function.Function;

public class UISwitchLayout implements LayoutManager2 {
    private Component framingComponent;
    /**
     * x is the current offset; oldW is the parent width at the last translate, 0 until then.
     */
    private int x, oldW;
    @Override
    public void addLayoutComponent (final Component comp, final Object constraints) {
        boolean isFraming = false;
        // Only Boolean.TRUE marks the framing child; any other constraint becomes "false" and
        // leaves the current framing child in place.
        if (constraints != null && constraints.equals (Boolean.TRUE)) isFraming = true;
        addLayoutComponent (Boolean.toString (isFraming), comp);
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
    public void addLayoutComponent (final String cons, final Component comp) {
        if (cons.equalsIgnoreCase ("true")) framingComponent = comp;
    }

    @Override
    public void removeLayoutComponent (final Component comp) {
        // Removing the framing child also clears the offset, so sizes fall back to the first child
        // and layout restarts at 0.
        if (framingComponent != null && comp.equals (framingComponent)) {
            framingComponent = null;
            x = 0;
            oldW = 0;
        }
    }

    @Override
    public Dimension maximumLayoutSize (final Container parent) {
        return getDimension (parent, (comp) -> {
            return comp.getMaximumSize ();
        });
    }

    @Override
    public Dimension preferredLayoutSize (final Container parent) {
        return getDimension (parent, (comp) -> {
            return comp.getPreferredSize ();
        });
    }

    @Override
    public Dimension minimumLayoutSize (final Container parent) {
        return getDimension (parent, (comp) -> {
            return comp.getMinimumSize ();
        });
    }

    public void translate (int x, Container parent) {
        this.x = x;
        layoutContainer (parent, true);
        oldW = parent.getWidth ();
    }

    @Override
    public void layoutContainer (final Container parent) {
        layoutContainer (parent, false);
    }

    private void layoutContainer (final Container parent, boolean translating) {
        //Every component fills the whole parent; they are placed side by side
        //horizontally, shifted by the current translation.
        int x = this.x, y = 0, w = parent.getWidth (), h = parent.getHeight ();
        // On a resize the offset is scaled by the width ratio, using long so the product cannot
        // overflow: offset -400 recorded at width 400 becomes -600 at width 600. The stored offset
        // stays unchanged.
        if (!translating && this.x != 0 && oldW != 0) x = (int) ((long) this.x * w / oldW);
        for (int i = 0; i < parent.getComponentCount (); i++) {
            final Component c = parent.getComponent (i);
            c.setBounds (new Rectangle (x, y, w, h));
            x += w;
        }
    }

    //Sizes follow the framing component, defaulting to the first child.
    private Dimension getDimension (Container parent, Function<Component, Dimension> mapper) {
        if (framingComponent == null && parent.getComponentCount () == 0) return new Dimension (0, 0);
        // The first child becomes the framing child and stays so until it is removed.
        if (framingComponent == null && parent.getComponentCount () != 0) framingComponent = parent.getComponent (0);
        return mapper.apply (framingComponent);
    }
}
