/*
 * Screen geometry helpers: a mouse-position lookup that turns a NullPointerException into a logged
 * null, and a search for the usable area of the screen holding a point. The usable area is the
 * screen's bounds shrunk by the toolkit's screen insets. When no screen contains the point, the
 * invoker's own screen is used, and without an invoker the nearest screen by corner distance.
 */
package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class UIUtil {
    // Logs and returns null if getMousePosition throws a NullPointerException.
    public static Point getMousePosition(Component c) {
        try {
            return c.getMousePosition();
        } catch (NullPointerException ex) {
            Logger.getLogger(UIUtil.class.getName()).log(Level.WARNING, null, ex);
        }
        
        return null;
    }
    
    /**
     * The point is in the invoker's coordinates when an invoker is given, otherwise already in
     * screen coordinates; the result is null only when no screen is found at all.
     */
    public static Rectangle getScreenBounds(Component invoker, Point point) {
        if (invoker != null) {
            point = new Point(point); // Don't modify the given point
            SwingUtilities.convertPointToScreen(point, invoker);
        }
        
        // Find screen based on point
        List<Rectangle> allScreens = new ArrayList<>();
        GraphicsConfiguration gc = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gd = ge.getScreenDevices();
        // Usable bounds are collected for each raster screen up to the match; the list is only
        // needed by the nearest-screen fallback, which runs when no screen matched.
        for (GraphicsDevice graphicsDevice : gd) {
            if (graphicsDevice.getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
                GraphicsConfiguration dgc = graphicsDevice.getDefaultConfiguration();
                Rectangle bounds = getAvailableScreenBounds(dgc);
                allScreens.add(bounds);
                // Containment uses the full screen bounds, so a point over a task bar still
                // selects that screen.
                if (dgc.getBounds().contains(point)) {
                    gc = dgc;
                    break;
                }
            }
        }
        
        // There were not screens on the mouse point,
        // fallback to the invoker's configuration.
        if (gc == null && invoker != null)
            gc = invoker.getGraphicsConfiguration();
        
        // gc has a bounds, find bound for screen area
        Rectangle screenBounds;
        if (gc != null)
            screenBounds = getAvailableScreenBounds(gc);
        else
            screenBounds = findClosestRectangle(allScreens, point);

        return screenBounds;

    }

    private static Rectangle getAvailableScreenBounds(GraphicsConfiguration gc) {
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        
        Rectangle screen = gc.getBounds();
        // For a 1920 by 1080 screen at 0,0 with a 40 pixel bottom inset this gives 0, 0, 1920,
        // 1040.
        screen.x += insets.left;
        screen.width -= (insets.left + insets.right);
        screen.y += insets.top;
        screen.height -= (insets.top + insets.bottom);
        
        return screen;
    }
    
    private static Rectangle findClosestRectangle(List<Rectangle> rectangles, Point p) {
        // Each rectangle is scored by its nearest corner; the strict less-than keeps the first
        // rectangle on ties.
        double dist = Double.MAX_VALUE;
        Rectangle closest = null;
        for (Rectangle rect : rectangles) {
            List<Point> corners = Arrays.asList(
                new Point(rect.x, rect.y),
                new Point(rect.x + rect.width, rect.y),
                new Point(rect.x + rect.width, rect.y + rect.height),
                new Point(rect.x, rect.y + rect.height)
            );
            for (Point corner : corners) {
                // Example: for the point (2000, 500), a screen at 0,0 sized 1920 by 1080 scores
                // about 506 via its corner (1920, 0), so a screen whose corner lies closer wins.
                if (corner.distance(p) < dist) {
                    dist = corner.distance(p);
                    closest = rect;
                }
            }
        }
        
        return closest;
    }
    
}
