package se.pelrabex.mt.ui.internal;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * The direction a scroll bar runs in, with the measures that depend on it.
 */
public enum ScrollBarOrientation {
    HORIZONTAL, VERTICAL;

    /**
     * The size along the scroll bar.
     */
    public int getLength(Dimension size) {
        return this == HORIZONTAL ? size.width : size.height;
    }

    /**
     * A rectangle across the whole component that starts at the given position along the scroll
     * bar and has the given length.
     */
    public Rectangle createBounds(Component container, int start, int length) {
        return this == HORIZONTAL ? new Rectangle(start, 0, length, container.getHeight())
                : new Rectangle(0, start, container.getWidth(), length);
    }
}
