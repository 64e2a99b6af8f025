// Stand-in for the product's shared library se.pelrabex.mt.tools.geom: geometry of shapes and labels.
package se.pelrabex.mt.tools.geom;

import java.awt.Rectangle;

public final class ShapeTools {

    /** A side of a shape (or its inside, CENTER). */
    public enum Direction {
        TOP, BOTTOM, LEFT, RIGHT, CENTER
    }

    private ShapeTools() {
    }

    /**
     * The side of the shape on which the other rectangle (e.g. a label) lies: CENTER when its
     * centre is inside the shape, otherwise the side its centre is furthest beyond, measured
     * relative to the two rectangles' sizes.
     */
    public static Direction side(Rectangle shape, Rectangle r) {
        double cx = r.getCenterX();
        double cy = r.getCenterY();
        if (shape.contains(cx, cy)) {
            return Direction.CENTER;
        }
        double dx = (cx - shape.getCenterX()) / Math.max(1, shape.width + r.width);
        double dy = (cy - shape.getCenterY()) / Math.max(1, shape.height + r.height);
        if (Math.abs(dy) >= Math.abs(dx)) {
            return dy < 0 ? Direction.TOP : Direction.BOTTOM;
        }
        return dx < 0 ? Direction.LEFT : Direction.RIGHT;
    }
}
