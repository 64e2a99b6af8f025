/*
 * Stroke that draws a shape's outline as spaced round dots instead of a line. A first pass over
 * the flattened path counts its line segments to find the step between dots. A second pass adds a
 * dot at the first segment, then one every step, and one at the last point for any remainder.
 */
package se.pelrabex.mt.ui.icons;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

class DottedStroke implements Stroke {

    private int elements;
    private int radius;

    public DottedStroke(int numDots, int dotSize) {
        this.elements = numDots;
        this.radius = dotSize;
    }

    @Override
    public Shape createStrokedShape(Shape p) {
        GeneralPath result = new GeneralPath();
        // Flatness 0 asks for the finest subdivision the iterator allows, so curves become many
        // short line segments.
        PathIterator pi = new FlatteningPathIterator(p.getPathIterator(null), 0.0d);
        double[] buffer = new double[6];

        // Count the number of nodes in the path
        Point2D.Double previous = new Point2D.Double();
        // Skips the opening segment, and only SEG_LINETO segments are counted, so moves and closes
        // add no dots.
        pi.next();
        double numNodes = 0.0d;
        while (!pi.isDone()) {
            int type = pi.currentSegment(buffer);
            switch (type) {
                case PathIterator.SEG_LINETO:
                    Point2D.Double current = new Point2D.Double(buffer[0], buffer[1]);
                    numNodes++;
                    previous = current;
                    break;
            }
            pi.next();
        }
        double emitFrequency = numNodes / (double) elements;

        pi = new FlatteningPathIterator(p.getPathIterator(null), 0d);
        pi.next();
        numNodes = 0.0d;
        previous = new Point2D.Double(0.0d, 0.0d);
        boolean first = true;
        while (!pi.isDone()) {
            int type = pi.currentSegment(buffer);
            switch (type) {
                case PathIterator.SEG_LINETO:
                    Point2D.Double current = new Point2D.Double(buffer[0], buffer[1]);
                    numNodes++;
                    previous = current;
                    if (first) {
                        emit(result, current);
                        first = false;
                    }

                    // Example: 100 segments and 10 dots give a step of 10. Dots fall at segments
                    // 1, 10, 20 and so on up to 100, eleven in all, with nothing left over.
                    if (numNodes >= emitFrequency) {
                        emit(result, current);
                        numNodes = 0.0d;
                    }
                    break;
            }
            pi.next();
        }
        if (numNodes != 0) {
            // We had a few nodes left over, append one at the end
            emit(result, previous);
        }
        return result;
    }

    private void emit(GeneralPath p, Point2D centerOver) {
        // Dot diameter equals dotSize, and the centre offset uses integer division, so a size of 5
        // shifts by 2.
        p.append(new Ellipse2D.Double(centerOver.getX() - (radius / 2), centerOver.getY() - (radius / 2), radius, radius), false);
    }

}
