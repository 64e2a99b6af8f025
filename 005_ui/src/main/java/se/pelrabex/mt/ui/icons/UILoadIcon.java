package se.pelrabex.mt.ui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jdesktop.swingx.color.ColorUtil;
import org.pushingpixels.trident.Timeline;

/**
 * An animated icon showing a circle.
 */
public class UILoadIcon extends ImageIcon {

    private int width;
    private int height;
    private int numTickerBars = 11;
    private int primitiveMaxSize = 3;
    private GradientPaint paint;
    private Line2D.Double gradientLine;
    private int lineLenght;
    private float theta;
    private Color color2;
    private Color color1;
    private Timeline timeline;
    private List<Component> toRefresh;
    /**
     * Runs on the event dispatch thread. It tells the image observer that the whole image changed,
     * so a component showing this icon redraws, then repaints every component passed to start.
     */
    private Runnable repainter = new Runnable() {

        @Override
        public void run() {
            if (getImageObserver() != null) {
                getImageObserver().imageUpdate(getImage(),
                        ImageObserver.ALLBITS,
                        0, 0, width, height);
            }
            if (toRefresh != null && !toRefresh.isEmpty()) {
                Iterator<Component> it = toRefresh.iterator();
                while (it.hasNext()) {
                    Component c = it.next();
                    c.repaint();
                }
            }
        }
    };

    /**
     * Creates a new instance having a size of 16x16.
     */
    public UILoadIcon() {
        this(16);
    }

    /**
     * Creates a new instance of the UILoadIcon with the specific size. This size
     * will be used for both height and width.
     *
     * @param quadraticSize
     * @throws IllegalArgumentException
     */
    public UILoadIcon(int quadraticSize) throws IllegalArgumentException {
        if (quadraticSize <= 0) {
            throw new IllegalArgumentException(
                    "Size cannot be less than or equal to 0.");
        }

        color1 = new Color(0x354900);
        color1 = ColorUtil.setSaturation(color1, 0.3f);
        color2 = new Color(0xc9d34c);
        color2 = ColorUtil.setSaturation(color2, 0.25f);
        color2 = ColorUtil.setBrightness(color2, 0.8f);

        width = quadraticSize;
        height = quadraticSize;
        // Placeholder endpoints; getRotatedLine overwrites them on every paint.
        gradientLine = new Line2D.Double(0, 0, quadraticSize / 2,
                quadraticSize / 2);
        // Half the icon size, e.g. 8 for a 16x16 icon, so the gradient spans the full icon at any
        // angle.
        lineLenght = quadraticSize / 2;
        // The timeline drives the "theta" property through setTheta and getTheta by name, so
        // renaming them stops the animation. It turns 0 to 360 degrees in 800 ms on each loop.
        timeline = new Timeline(this);
        timeline.addPropertyToInterpolate("theta", 0f, 360f);
        timeline.setDuration(800);
    }

    /**
     * A non-null toRefresh marks the icon as running, so a second start throws until stop has run.
     * The given components are copied into a new list and repainted on every frame.
     */
    public void start(Component... repaint) {
        if (toRefresh != null) {
            throw new IllegalStateException(
                    "Cannot call start while already started.");
        }
        this.toRefresh = new ArrayList<Component>();
        this.toRefresh.addAll(Arrays.asList(repaint));

        timeline.playLoop(Timeline.RepeatBehavior.LOOP);
    }

    public void start() {
        if (toRefresh != null) {
            throw new IllegalStateException(
                    "Cannot call start while already started.");
        }
        this.toRefresh = new ArrayList<Component>();
        timeline.playLoop(Timeline.RepeatBehavior.LOOP);
    }

    public void stop() {
        stop(0);
    }

    public void stop(int delay) {
        stop(delay, null);
    }

    /**
     * Stops the animation of the Launching Icon.
     */
    public void stop(int delay, final ActionListener callback) {
        // Clearing toRefresh to null marks the icon as stopped, so start may be called again. The
        // callback gets an ACTION_PERFORMED event whose source is this icon.
        final Runnable r = new Runnable() {

            @Override
            public void run() {
                timeline.cancel();

                if (toRefresh != null) {
                    toRefresh.clear();
                    toRefresh = null;
                }

                if (callback != null) {
                    callback.actionPerformed(new ActionEvent(UILoadIcon.this,
                            ActionEvent.ACTION_PERFORMED, null));
                }
            }
        };

        // With no delay, the stop runs at once on the calling thread. Otherwise a one-shot Swing
        // timer runs it on the event dispatch thread after delay milliseconds.
        if (delay <= 0) {
            r.run();
        } else {
            final Timer t = new Timer(delay, new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    r.run();
                }

            });
            t.setRepeats(false);
            t.start();
        }
    }

    public boolean isRunning() {
        return toRefresh != null;
    }

    /**
     * The timeline may call this off the event dispatch thread, so the repaint is passed to that
     * thread. The method is synchronized to pair with getTheta, which paint reads.
     */
    public synchronized void setTheta(float theta) {
        this.theta = theta;
        if (SwingUtilities.isEventDispatchThread()) {
            repainter.run();
        } else {
            SwingUtilities.invokeLater(repainter);
        }
    }

    /**
     * Returns the current Angle of this instance.
     */
    public synchronized float getTheta() {
        return theta;
    }

    /**
     * Gets the height of this icon
     */
    public int getHeight() {
        return height;
    }

    /**
     * Gets the width of this icon.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Sets the two colors this icon will paint.
     * 
     * @param light
     *            The primary color. Will be the "lighter" color
     * @param dark
     *            The secondary color. Will be the "darker" color.
     */
    public void setColors(Color light, Color dark) {
        color1 = light;
        color2 = dark;
    }

    /**
     * Changes the darkest color of this icon.
     */
    public void setDarkColor(Color dark) {
        color2 = dark;
    }

    /**
     * Changes the lightest color of this icon.
     */
    public void setLightColor(Color light) {
        color1 = light;
    }

    /**
     * Returns the dark color of this icon
     */
    public Color getDarkColor() {
        return color2;
    }

    /**
     * Returns the light color of this icon
     */
    public Color getLightColor() {
        return color1;
    }

    public int getDotsize() {
        return primitiveMaxSize;
    }

    /**
     * Sets the size of the main elements of this icon. How big the dots are.
     * <br>
     * <b>Note</b>: the dot size is limited to half of the smaller of the
     * width and height of this icon.
     * 
     * @param size
     * @throws IllegalArgumentException
     */
    public void setDotsize(int size) throws IllegalArgumentException {
        if (size <= 0) {
            throw new IllegalArgumentException(
                    "Size cannot be less than or equal to 0.");
        } else {
            // Clamped to half the smaller side, e.g. on a 16x16 icon setDotsize(12) gives 8.
            primitiveMaxSize = Math.min(Math.min(width / 2, height / 2), size);
        }
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        paintIt(g, x, y);
    }

    public int getIconWidth() {
        return getWidth();
    }

    public int getIconHeight() {
        return getHeight();
    }

    private void paintIt(Graphics g, int x, int y) {
        // Drawing on a copy keeps the translate and hint out of the caller's Graphics. The copy is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(x, y);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // The ellipse is inset by half the dot size so edge dots stay inside the icon. For size 16
        // and dot 3 that gives origin 1 and diameter 12 (integer division).
        Ellipse2D.Double path = new Ellipse2D.Double(primitiveMaxSize / 2,
                primitiveMaxSize / 2, width - primitiveMaxSize - 1, height
                - primitiveMaxSize - 1);

        // This changes the shared gradientLine in place to match the current angle.
        getRotatedLine(gradientLine, Math.toRadians(getTheta()));

        paint = new GradientPaint(gradientLine.getP1(), color1,
                gradientLine.getP2(), color2);
        g2.setPaint(paint);
        DottedStroke stroke = new DottedStroke(numTickerBars, primitiveMaxSize);
        g2.setStroke(stroke);
        g2.draw(path);
        g2.dispose();
    }

    /**
     * Puts both endpoints lineLenght from the center, opposite each other. At theta 0 on a 16x16
     * icon, P1 is (8,0) at the top and P2 is (8,16) at the bottom.
     */
    private void getRotatedLine(Line2D.Double line, double theta) {
        double centerX = width / 2;
        double centerY = height / 2;

        line.x1 = centerX + Math.sin(theta) * lineLenght;
        line.y1 = centerY - Math.cos(theta) * lineLenght;
        line.x2 = centerX - Math.sin(theta) * lineLenght;
        line.y2 = centerY + Math.cos(theta) * lineLenght;
    }
}
