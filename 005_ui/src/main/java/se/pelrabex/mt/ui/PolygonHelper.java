package se.pelrabex.mt.ui;

import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for polygon math
 */
public class PolygonHelper {

    /**
     * Find a point within the polygon defined by the given area.
     * The area must be polygonal and all of its polygons must have clockwise
     * orientation, otherwise null is returned.
     * <p>
     * Convex vertex v: defined as in (v -1, v +1, v)(if cross-product over consecutive edges is convex)
     * <p>
     * 1. Find any convex vertex v of the last polygon of the area.
     * 2. Define the triangle points (v - 1, v + 1 and v) and test if it contains any other point in the polygon.
     * 3. If a point is contained - find the closest one q and return the
     * midpoint between v and q.
     * 4. Otherwise return the midpoint of the (v - 1, v + 1) edge.
     * <p>
     * Notice: returning null does not mean there is no possible point,
     * it only means the algorithm was not able to find one.
     *
     * @param area the area within a point is to be searched for
     * @return a point within the area or null if no such point can be found
     */
    public static Point2D findAnyPointInPolygonalArea(Area area) {
        // An empty area has no path segments to scan, so this returns early.
        if (area.isEmpty()) {
            return null;
        }
        // Only straight-edged areas are handled; the segment switch below still rejects curves.
        if (!area.isPolygonal()) {
            return null;
        }

        /** IMPLEMENTATION NOTES
         * For determining if a point is contained in the area,
         * Polygon.contains() is used. Therefore this does not work for line shapes.
         * Convert area to PathIterator in order to gather all polygons that
         * defines the area
         */
        PathIterator it = area.getPathIterator(null);

        // currentSegment writes up to three coordinate pairs; only the first pair is read for
        // MOVETO and LINETO.
        double[] dd = new double[6];

        /** This list of polygons will contain points defining all polygons
         * of the area */
        java.util.List<List<Point2D>> polys = new ArrayList<>();

        /** The polygon to add points to; a new one is started at each
         * MOVETO segment */
        List<Point2D> currentPoly = new ArrayList<>();
        while (!it.isDone()) {
            // SEG_CLOSE adds no point, because each polygon's closing edge is implied by the index
            // wrap in nextAndPrevIndices.
            switch (it.currentSegment(dd)) {
                case PathIterator.SEG_MOVETO:
                    currentPoly = new ArrayList<>();
                    polys.add(currentPoly);
                    // falls through to add the starting point
                case PathIterator.SEG_LINETO:
                    currentPoly.add(new Point2D.Double(dd[0], dd[1]));
                    break;
                case PathIterator.SEG_CLOSE:
                    break;
                default:
                    Logger.getLogger(UISwingUtils.class.getName()).log(Level.WARNING,
                            "Trying to find a point in an area that is not polygonal.");
                    return null;
            }
            it.next();
        }

        /** Compute clockwise-vs-counter-clockwise order for each polygon */
        List<Point2D> vertices = null;
        for(List<Point2D> poly : polys) {
            double sum = 0;
            for (int i = 0; i < poly.size(); i++) {
                int nextPointIndex = nextAndPrevIndices(i, poly.size())[0];
                Point2D current = poly.get(i);
                Point2D next = poly.get(nextPointIndex);

                // The sum is twice the enclosed area, and its sign depends on traversal direction.
                // For example, (0,0),(0,1),(1,1),(1,0) gives 0 + 2 + 0 + 0 = 2, which is kept.
                double edgeArea = (next.getX() - current.getX()) * (next.getY() + current.getY());
                sum += edgeArea;
            }

            /** Assume counter-clockwise order indicates negative
             * yAxis direction of surface area summation */
            if (sum < 0) {
                // One polygon with a negative sum aborts the whole search; it is not just skipped.
                return null;
            }

            // After the loop this holds the last polygon, and it is the same list stored in polys.
            vertices = poly;
        }

        // Reached only when the path had no MOVETO segment.
        if (vertices == null) {
            return null;
        }

        /** Find any vertex v in the original polygon that is convex when tested
         * against its neighbouring vertices v -1 and v + 1 */
        int convexIndex = findConvexVertexIndex(vertices);
        if (convexIndex == -1) {
            /** No convex vertex found */
            return null;
        }

        /** Build a triangle from vertex v, v - 1 and v + 1 */
        Point2D v = vertices.get(convexIndex);
        int[] nextAndPrev = nextAndPrevIndices(convexIndex, vertices.size());
        Point2D a = vertices.get(nextAndPrev[0]);
        Point2D b = vertices.get(nextAndPrev[1]);

        // Removal is by coordinate equality. The triangle corners are dropped so contains() cannot
        // pick one of them as q.
        vertices.remove(v);
        vertices.remove(a);
        vertices.remove(b);

        /** Define triangle using Polygon */
        Polygon triangle = new Polygon();
        // Coordinates are truncated to int, so the test triangle can differ slightly from the true
        // one for fractional vertices.
        triangle.addPoint((int) v.getX(), (int) v.getY());
        triangle.addPoint((int) a.getX(), (int) a.getY());
        triangle.addPoint((int) b.getX(), (int) b.getY());

        /** Find the vertex q inside the triangle that is closest to v */
        double minDistanceToV = Double.MAX_VALUE;
        Point2D q = null;
        for (Point2D vertex : vertices) {
            if (triangle.contains(vertex)) {
                if (q == null) {
                    q = vertex;
                    minDistanceToV = vertex.distance(v);
                    continue;
                }

                double newDistance = vertex.distance(v);
                // The comparison is strict, so the first vertex found wins a tie.
                if (minDistanceToV > newDistance) {
                    q = vertex;
                    minDistanceToV = newDistance;
                }
            }
        }

        if (q == null) {
            /** The triangle contains no other vertex points, so return the
             * center point of the (v - 1, v + 1) edge. */
            return new Point2D.Double((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);

        }

        /** Return the midpoint between v and the closest contained vertex q */
        return new Point2D.Double((v.getX() + q.getX()) / 2, (v.getY() + q.getY()) / 2);
    }

    /**
     * Returns the first index whose turn with its neighbours passes isConvex, or -1 if none does.
     */
    private static int findConvexVertexIndex(List<Point2D> vertices) {

        for (int i = 0; i < vertices.size(); i++) {
            Point2D toTest = vertices.get(i);

            int[] nextAndPrev = nextAndPrevIndices(i, vertices.size());
            int n = nextAndPrev[0];
            int p = nextAndPrev[1];

            Point2D next = vertices.get(n);
            Point2D prev = vertices.get(p);
            // The argument order (next, vertex, prev) sets which turn sign counts as convex.
            if (isConvex(next, toTest, prev)) {
                return i;
            }
        }

        return -1;
    }

    static boolean isConvex(Point2D a, Point2D b, Point2D c) {
        double ax = a.getX();
        double ay = a.getY();
        double bx = b.getX();
        double by = b.getY();
        double cx = c.getX();
        double cy = c.getY();

        // This is the z-component of (b - a) x (c - b). For a=(0,0), b=(1,0), c=(1,1) it gives 1*1
        // - 0*0 = 1, which is convex. Collinear points give 0 and are not convex.
        return ((bx - ax) * (cy - by)) - ((by - ay) * (cx - bx)) > 0;
    }

    /**
     * Wraps indices around the ring, for example given 0 with length 4 gives {1, 3} and given 3
     * gives {0, 2}. Expects length of at least 2.
     */
    private static int[] nextAndPrevIndices(int given, int length) {
        int next = given + 1;
        int prev = given - 1;
        if (given == 0) {
            next = 1;
            prev = length - 1;
        } else if (given == length - 1) {
            next = 0;
            prev = length - 2;
        }

        return new int[]{next, prev};
    }
}
