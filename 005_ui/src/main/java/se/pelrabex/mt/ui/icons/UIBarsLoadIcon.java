package se.pelrabex.mt.ui.icons;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.pushingpixels.trident.Timeline;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Animated loading icon. A resize line sweeps across the square. Bars near it grow up to full
 * height and opacity, and others rest at reduced height and 0.25 opacity.
 */
public class UIBarsLoadIcon extends ImageIcon implements UIRunnableIcon {

    /**
     * Guards toRefresh and stopTimer, which the EDT, the timeline and the caller may all touch.
     */
    private final Object LOCK = new Object();

    private final Dimension size;
    private int numBars = 3;
    private final List<Paint> fills;
    private final List<Paint> borders;
    private final List<Shape> basicShapes;

    private boolean motionBlur;
    /**
     * Written by the timeline and read while painting, on different threads.
     */
    private volatile float resizePosition;
    private volatile float oldResizePosition;
    private final Timeline timeline;
    /**
     * Null exactly while stopped; isRunning depends on this.
     */
    private List<Component> toRefresh;

    // Resting bar height is täljare / nämnare of the icon height
    private final double täljare = 35.0;
    private final double nämnare = 100.0;

    /**
     * Duration of one loop of the animation, in milliseconds.
     */
    private final int animationDuration = 1000;
    private Timer stopTimer;
    private final Runnable repainter;

    private float gapWidth;
    private float barWidth;

    /**
     * Creates a new bars load icon with the specified size. The bars
     * are filled with colors between MAIN_COLOR_LIGHT and MAIN_COLOR_MEDIUM,
     * and borders are MAIN_COLOR_DARK.
     * @param size Size of the new bars load icon
     * @param numBars The number of bars to display in the animation
     * @throws IllegalArgumentException If the dimension isn't quadratic or if width or height
     * are less than or equal to 0, or if numBars is less than 1.
     */
    public UIBarsLoadIcon(Dimension size, int numBars) throws IllegalArgumentException {
        // super must come first. A non-positive size therefore already fails in BufferedImage with
        // IllegalArgumentException, before the checks below run.
        super(new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB));

        if (size.width <= 0 || size.height <= 0) {
            throw new IllegalArgumentException("Size width and height cannot be less than or equal to 0.");
        }

        if (size.width != size.height) {
            throw new IllegalArgumentException("Size must be quadratic.");
        }

        if (numBars <= 0) {
            throw new IllegalArgumentException("The number of bars must be greater than 0.");
        }

        this.timeline = new Timeline(this);
        // Trident animates resizePosition through setResizePosition. The range ends at 2 widths so
        // the line can pass the last bar by a full width, letting every bar shrink back before the
        // loop restarts.
        this.timeline.addPropertyToInterpolate("resizePosition", 0.0f, 2.0f);
        this.timeline.setDuration(animationDuration);
        this.motionBlur = false;

        this.size = size;
        this.numBars = numBars;
        this.fills = new ArrayList<>();
        this.borders = new ArrayList<>();
        this.basicShapes = new ArrayList<>();
        Color fill = UIColorScheme.MAIN_COLOR_LIGHT;
        Color fill2 = UIColorScheme.MAIN_COLOR_MEDIUM;
        Color border = UIColorScheme.MAIN_COLOR_DARK;

        for (int i = 0; i < numBars; i++) {
            // Bar 0 gets weight 1, which is MAIN_COLOR_MEDIUM. Each following bar moves 0.1 closer
            // to MAIN_COLOR_LIGHT.
            fills.add(interpolate(fill, fill2, 1f - 0.1f * i));
            borders.add(border);
        }

        // May lower numBars below the requested count.
        setBasicShapeBounds();
        // Notifies the image observer, then repaints every registered component.
        repainter = () -> {
            if (getImageObserver() != null) {
                getImageObserver().imageUpdate(getImage(), ImageObserver.ALLBITS, 0, 0, size.width, size.height);
            }

            synchronized (LOCK) {
                if (toRefresh != null && !toRefresh.isEmpty()) {
                    toRefresh.forEach(Component::repaint);
                }
            }
        };
    }

    /**
     * Gets the number of bars that are part of this animation.
     * @return An integer with the number of bars.
     */
    public int getNumBars() {
        return numBars;
    }

    /**
     * Returns a flag indicating whether motion blur will be
     * applied to the icon when it begins moving.
     * @return True if motion blur is enabled, false otherwise.
     */
    public boolean isMotionBlur() {
        return motionBlur;
    }

    /**
     * Sets the state of the motion blur property. If it is set to
     * <i>true</i>, motions blur will be applied to the icon
     * whenever it begins moving. If it is set to <i>false</i>,
     * no motion blur will be applied.
     * @param motionBlur Whether to enable motion blur.
     */
    public void setMotionBlur(boolean motionBlur) {
        this.motionBlur = motionBlur;
    }

    /**
     * Starts the animation. If a delayed stop is pending, that stop
     * is completed immediately instead.
     * @param repaint Components to repaint during animation.
     * @throws IllegalStateException If the animation is already started.
     */
    @Override
    public void start(Component... repaint) {
        synchronized (LOCK) {
            if (stopTimer == null) {
                if (toRefresh != null) {
                    throw new IllegalStateException("Cannot call start while already started.");
                }

                // Copies the varargs so later changes to the caller's array have no effect.
                toRefresh = new ArrayList<>();
                toRefresh.addAll(Arrays.asList(repaint));
                timeline.playLoop(Timeline.RepeatBehavior.LOOP);
            } else {
                // Completes the pending stop now. The animation is not restarted, so a following
                // start call begins anew.
                for (ActionListener al : stopTimer.getActionListeners()) {
                    al.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                }

                stopTimer = null;
            }
        }
    }

    /**
     * Starts the animation without any components to repaint.
     */
    @Override
    public void start() {
        start(new Component[0]);
    }

    /**
     * Stops the animation for the icon. This does nothing if
     * it's already stopped. The stopping of the load icon is
     * immediate.
     */
    @Override
    public void stop() {
        stop(0);
    }

    /**
     * Stops the animation for the icon after the given delay.
     * @param delay Stopping delay in milliseconds
     */
    @Override
    public void stop(int delay) {
        stop(delay, null);
    }

    /**
     * Stops the animation for the icon after the given delay.
     * @param delay Stopping delay in milliseconds
     * @param callback A callback null or method to run when the icon has
     * finished stopping, or its immediate stopping if the delay is 0.
     */
    @Override
    public void stop(int delay, ActionListener callback) {
        // The timeline is cancelled and the components cleared under LOCK. The callback runs only
        // after LOCK is released.
        final Runnable r = () -> {
            synchronized (LOCK) {
                timeline.cancel();

                if (toRefresh != null) {
                    toRefresh.clear();
                    toRefresh = null;
                }
            }

            if (callback != null) {
                callback.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        };

        // A zero or negative delay stops on the calling thread. Otherwise a one-shot Swing Timer
        // stops on the EDT.
        if (delay <= 0) {
            r.run();
        } else {
            synchronized (LOCK) {
                stopTimer = new Timer(delay, e -> {
                    r.run();

                    synchronized (LOCK) {
                        stopTimer = null;
                    }
                });

                stopTimer.setRepeats(false);
                stopTimer.start();
            }
        }
    }

    /**
     * Returns whether the load icon is currently in the
     * running state.
     * @return True if the load icon is currently in the running state,
     * false if not.
     */
    @Override
    public boolean isRunning() {
        synchronized (LOCK) {
            return toRefresh != null;
        }
    }

    /**
     * Manually set the resize position. This will also trigger
     * a repaint, on the EDT.
     * @param resizePosition New position between 0 and 2 (includes)
     */
    public synchronized void setResizePosition(float resizePosition) {
        // The previous position is kept for the motion blur pass.
        this.oldResizePosition = this.resizePosition;
        this.resizePosition = resizePosition;

        // Repaint work runs on the EDT; direct when already there, queued otherwise.
        if (SwingUtilities.isEventDispatchThread()) {
            repainter.run();
        } else {
            SwingUtilities.invokeLater(repainter);
        }
    }

    public synchronized float getResizePosition() {
        return resizePosition;
    }

    public int getHeight() {
        return size.height;
    }

    public int getWidth() {
        return size.width;
    }

    /**
     * Sets the color (Paint) with which the specified bar will be painted.
     * @param bar The 0-indexed bar to set the paint of
     * @param fill The new fill paint for the bar
     * @param border The new border paint for the bar
     */
    public void setPaint(Paint fill, Paint border, int bar) {
        // The bar must be in 0..numBars-1, otherwise the list throws IndexOutOfBoundsException.
        borders.set(bar, border);
        fills.set(bar, fill);
    }

    /**
     * Gets the color (Paint) with which the bar with the specified index
     * is currently painted.
     * @param barIndex The index of the bar to check the color of. Indexing
     * starts from 0 and goes to numBars - 1.
     * @return A Paint, the color with which the specified bar index will be painted
     */
    public Paint getFillPaint(int barIndex) {
        return fills.get(barIndex);
    }

    /**
     * Gets the color (Paint) with which the outline of the bar with the
     * specified index is currently painted.
     * @param barIndex The index of the bar to check the color of. Indexing
     * starts from 0 and goes to numBars - 1.
     * @return A Paint, the color with which the specified bar index will have its border painted
     */
    public Paint getBorderPaint(int barIndex) {
        return borders.get(barIndex);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        paintIt(g, x, y, resizePosition, false);

        if (motionBlur) {
            // A second pass at the previous position, painted at 0.1 opacity, leaves a faint
            // trail.
            paintIt(g, x, y, oldResizePosition, true);
        }
    }

    @Override
    public int getIconWidth() {
        return getWidth();
    }

    @Override
    public int getIconHeight() {
        return getHeight();
    }

    /**
     * Interpolate between two colors, including their alpha values.
     *
     * @param a Starting value
     * @param b Ending value
     * @param weight Weight (0.0-1.0)
     * @return Interpolated value
     */
    public final Color interpolate(Color a, Color b, float weight) {
        float[] acols = a.getRGBComponents(null);
        float[] bcols = b.getRGBComponents(null);
        float[] ccols = new float[4];

        for (int i = 0; i < 4; i++) {
            // Linear per channel, alpha included. Weight 0 gives a and weight 1 gives b.
            ccols[i] = acols[i] + (bcols[i] - acols[i]) * weight;
        }

        return new Color(ccols[0], ccols[1], ccols[2], ccols[3]);
    }

    private void paintIt(Graphics g, final int x, final int y, float position, boolean motionBlurStage) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(x, y);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        final float pos = position;
        // The line position in pixels: pos 0.5 on a 40-wide icon gives 20.
        final float resizeLine = pos * size.width;
        double frac = -1.0;

        for (int i = 0; i < numBars; i++) {
            frac = -1.0;

            Shape shape = basicShapes.get(i);
            double distance = resizeLine - shape.getBounds2D().getX();
            AlphaComposite composite;

            if (distance < 0.0) {
                //The resize line hasn't reached the bar yet
                double upDistance = shape.getBounds2D().getX() - resizeLine;

                if (upDistance >= gapWidth) {
                    composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f);
                } else {
                    // Within one gap ahead of the line the bar grows and fades in. frac 1 gives
                    // opacity 0.25, and frac 0.25 or less gives 1.0 after clamping.
                    frac = upDistance / (double) gapWidth;
                    float opacity = 1.0f - (float) frac + 0.25f;
                    opacity = opacity > 1.0f ? 1.0f : opacity;
                    composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);
                }
            } else {
                if (distance >= size.width) {
                    //The resize line is a full width past the bar;
                    //stay at minimum size and opacity.
                    frac = -1.0;
                    composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f);
                } else {
                    // Behind the line the bar shrinks over one full icon width. frac runs from 0,
                    // full height, to 1, resting height.
                    frac = distance / (double) size.width;
                    float opacity = 1.0f - (float) frac + 0.25f;
                    opacity = opacity > 1.0f ? 1.0f : opacity;
                    composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);
                }
            }

            if (motionBlurStage) {
                // The blur pass overrides the opacity, and its border keeps this 0.1 too.
                composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f);
                paintShape(g2, shape, i, frac, composite, false);
            } else {
                paintShape(g2, shape, i, frac, composite, true);
            }
        }

        g2.dispose();
    }

    /**
     * Scales the bar's height by frac and then centers it vertically in the icon.
     */
    private void paintShape(Graphics2D g2, Shape toDraw, int colorPos, double frac, AlphaComposite composite, boolean opaqueBorder) {
        if (frac >= 0.0) {
            //Scaling factors for heights...
            double scaleY = nämnare / täljare - (nämnare / täljare - 1.0) * frac;
            AffineTransform scale = AffineTransform.getScaleInstance(1.0, scaleY);
            toDraw = scale.createTransformedShape(toDraw);
        }

        // Centering happens after scaling because the scale is anchored at y = 0.
        double centerVertically = (size.height - toDraw.getBounds2D().getHeight()) / 2.0;
        AffineTransform translate = AffineTransform.getTranslateInstance(0.0, centerVertically);
        toDraw = translate.createTransformedShape(toDraw);

        g2.setComposite(composite);
        g2.setPaint(fills.get(colorPos));
        g2.fill(toDraw);

        if (opaqueBorder) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        }

        g2.setPaint(borders.get(colorPos));
        g2.draw(toDraw);
    }

    /**
     * Places numBars bars with gapWidth before each one.
     */
    private synchronized void setBasicShapeBounds() {
        basicShapes.clear();

        // For size 32 and 3 bars: barWidth starts at 9.667 and the gap estimate at 7. gapWidth is
        // round(2.667) = 3 and barWidth is round(6.667) = 7, so the bars sit at x 3, 13 and 23.
        barWidth = (float) size.width / (float) numBars - 1.0f;
        gapWidth = size.width / (numBars + 1.0f) - 1.0f;
        gapWidth = Math.round(barWidth - gapWidth);
        // Both gap and bar are at least 2 pixels wide.
        gapWidth = gapWidth < 2.0f ? 2.0f : gapWidth;
        barWidth = Math.round(barWidth - gapWidth);
        barWidth = barWidth < 2.0f ? 2.0f : barWidth;
        float barHeight = size.height;

        for (int i = 0; i < numBars; i++) {
            RoundRectangle2D r = new RoundRectangle2D.Double(i * barWidth + (i + 1) * gapWidth, 0.0, barWidth, barHeight, 4.0, 4.0);
            //Scale down the y-component only
            AffineTransform transform = AffineTransform.getScaleInstance(1.0, täljare / nämnare);
            basicShapes.add(transform.createTransformedShape(r));
        }

        // If the last bar reaches the right edge, one bar is dropped and the layout recomputed.
        // This repeats until the bars fit.
        if (basicShapes.get(basicShapes.size() - 1).getBounds().getMaxX() >= size.width) {
            numBars--;
            setBasicShapeBounds();
        }
    }

}
