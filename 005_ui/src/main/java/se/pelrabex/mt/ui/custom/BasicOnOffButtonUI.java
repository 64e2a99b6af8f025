/*
 * Draws an on/off toggle as a rounded track with a white round knob that slides sideways, and
 * animates the knob offset and the track color together. A mouse release on an enabled button
 * flips its "on" property, and entering or leaving sets "rollover". The property listener restarts
 * the UIAnimation when "on" changes and otherwise recomputes the color at once. The animation
 * callback writes buttonPosition and color, the same fields paintButton reads, and then repaints.
 * Mouse and property events only reach this class after installUI has added the listeners.
 */
package se.pelrabex.mt.ui.custom;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import se.pelrabex.mt.ui.animation.UIAnimation;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class BasicOnOffButtonUI extends ComponentUI {

    /**
     * The track geometry is 41 by 18 with end radius 9, half the height, so each end is a
     * semicircle.
     */
    final private double x = 0, y = 0, h = 18, w = 41, r = 9;
    /**
     * Control-point distance for approximating a quarter circle with a cubic Bézier (about 0.5523
     * times r, so about 4.97 for r = 9).
     */
    final private double cons = 4*(Math.sqrt(2)-1)/3*(r);
    /**
     * Moves the end of the bottom edge and of the top edge one pixel toward the left.
     */
    final private double offset = 1;
    
    final private Color offColor = UIColorScheme.PELRABEX_GRAY_MEDIUM;
    final private Color offColorRoll = new Color(215,215,215);
    final private Color onColor = UIColorScheme.PELRABEX_ORANGE_MEDIUM;
    final private Color onColorRoll = UIColorScheme.PELRABEX_MENU_BAR_BACKGROUND_HOVER;
    
    /**
     * Both shapes are rebuilt on every paint, because the track is centered in the component's
     * current size.
     */
    private GeneralPath toggleBG;
    private Ellipse2D state;
    
    private final OnOffButton button;
    
    // animation variables
    private int buttonPosition;
    /**
     * Current track color, written by the constructor, the property listener and the animation
     * callback.
     */
    private Color color;
    private int startPos, endPos;
    
    private final MouseAdapter mouseHandler = new MouseAdapter() {

        @Override
        public void mouseReleased(MouseEvent e) {
            // Toggling happens on release, and only on the component that saw the press, since
            // Swing sends the release there.
            trySwitchState(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            OnOffButton oob = (OnOffButton)e.getComponent();
            if (oob.isEnabled())
                oob.setRollover(true);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            OnOffButton oob = (OnOffButton)e.getComponent();
            if (oob.isEnabled())
                oob.setRollover(false);
        }

        // Disabled buttons ignore the click; otherwise setOn fires "on", which starts the slide
        // animation.
        private void trySwitchState(MouseEvent e) {
            OnOffButton oob = (OnOffButton)e.getComponent();
            if (oob.isEnabled()) {
                if (!oob.isOn())
                    oob.setOn(true);
                else if (oob.isOn())
                    oob.setOn(false);
            }
        }

    };
    
    private final PropertyChangeListener changeHandler;
    private final UIAnimation animation;
    
    public BasicOnOffButtonUI (OnOffButton oob) {
        button = oob;
        // Knob offset is 0 when off and 23 when on; 23 moves the 14-pixel knob from x+2 to x+25,
        // leaving 2 pixels of track on the right of the 41-wide track.
        buttonPosition = button.isOn() ? 23 : 0;
        
        // "rollover" and "enabled" changes jump straight to the final color for the current state,
        // with no animation.
        changeHandler = (PropertyChangeEvent evt) -> {
            if (evt.getPropertyName().equals("on")) {
                restartAnimation();
            } else {
                color = getColor(0, true);
                oob.repaint();
            }
        };
        
        // The callback gets the interpolated knob offset; on completion it snaps to the exact end
        // offset from isOn, so the knob never rests at a rounded midway value.
        animation = new UIAnimation((progress, done) -> {
            color = getColor(progress, done);
            if (done) {
                buttonPosition = button.isOn() ? 23 : 0; 
            } else {
                buttonPosition = progress;
            }
            button.repaint();
        }, 5);
        
        // Picks the same color getColor returns when done and not rolled over, so the first paint
        // matches the state.
        color = button.isEnabled() ? (button.isOn() ? UIColorScheme.PELRABEX_ORANGE_MEDIUM :
                                                      UIColorScheme.PELRABEX_GRAY_MEDIUM)
                                   : UIColorScheme.PELRABEX_GRAY_LIGHT;
        
    }
    
    /**
     * Factory used by the UI manager; any other component type, or null, gets an
     * IllegalArgumentException.
     */
    public static ComponentUI createUI (JComponent c) {
        if (c instanceof OnOffButton)
            return new BasicOnOffButtonUI((OnOffButton)c);
        
        else throw new IllegalArgumentException("This UI is designed for " 
                + OnOffButton.class.getName() + ", not " 
                + ((c == null) ? "[null]" : c.getClass().getName()) + ".");
    }
    
    @Override
    final public void paint (Graphics g, JComponent c) {
        super.paint(g, c);
        paintButton((Graphics2D)g, (OnOffButton)c);
    }
    
    /**
     * Centers the track in the component, e.g. a 42 by 19 component gives a 0.5 pixel inset on
     * each axis.
     */
    protected void paintButton (Graphics2D g2, OnOffButton oob) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        toggleBG = new GeneralPath();
        double x = this.x + (oob.getWidth() - w)/2;
        double y = this.y + (oob.getHeight() - h)/2;
        state = new Ellipse2D.Double(x + 2, y + 2, r + 5, r + 5);
        
        toggleBG.moveTo(x + r, y);
        toggleBG.curveTo(x + r - cons, y, x, y + r - cons, x, y + r);
        toggleBG.curveTo(x, y + r + cons, x + r - cons, y + h, x + r, y + h);
        toggleBG.lineTo(x + w - r - offset, y + h);
        toggleBG.curveTo(x + w - r + cons, y + h, x + w, y + r + cons, x + w, y + r);
        toggleBG.curveTo(x + w, y + r - cons, x + w - r + cons, y, x + w - r, y);
        toggleBG.lineTo(x + r + offset, y);
        
        g2.setPaint(color);
        
        g2.fill(toggleBG);

        g2.setPaint(Color.WHITE);
        // The translate happens after the track is filled, so only the knob moves.
        g2.translate(buttonPosition, 0);
        g2.fill(state);
    }
    
    @Override
    public void installUI (JComponent c) {
        super.installUI(c);
        installListeners((OnOffButton)c);
    }

    @Override
    public void uninstallUI (JComponent c) {
        super.uninstallUI(c);
        uninstallListeners((OnOffButton)c);
    }
    
    @Override
    public Dimension getPreferredSize (JComponent c) {
        // One pixel wider and taller than the track; minimum and maximum return the same size, so
        // layouts keep the button fixed.
        return new Dimension(42,19);
    }

    @Override
    public Dimension getMinimumSize (JComponent c) {
        return getPreferredSize(c);
    }

    @Override
    public Dimension getMaximumSize (JComponent c) {
        return getPreferredSize(c);
    }
    
    protected void installListeners (OnOffButton oob) {
        oob.addMouseListener(mouseHandler);
        oob.addPropertyChangeListener("on", changeHandler);
        oob.addPropertyChangeListener("rollover", changeHandler);
        oob.addPropertyChangeListener("enabled", changeHandler);
    }
    
    /**
     * Removes exactly the listeners installListeners added, under the same property names.
     */
    protected void uninstallListeners (OnOffButton oob) {
        oob.removeMouseListener(mouseHandler);
        oob.removePropertyChangeListener("on", changeHandler);
        oob.removePropertyChangeListener("rollover", changeHandler);
        oob.removePropertyChangeListener("enabled", changeHandler);
    }
    
    /**
     * A reversal mid-run starts from the knob's current offset, so the knob never jumps.
     */
    private void restartAnimation() {
        int runTime = 300;
        startPos = buttonPosition;
        endPos = button.isOn() ? 23 : 0;

        UIAnimation.CancelInfo ci = animation.cancel();
        if (!ci.wasDone) {
            // The new run lasts as long as the cancelled one had already run: a 300 ms run
            // cancelled with 100 ms left reverses in 200 ms.
            animation.start(startPos, endPos, runTime - ci.timeLeft, UIAnimation.CUBIC_OUT);
        } else {
            animation.start(startPos, endPos, runTime, UIAnimation.CUBIC_OUT);
        }
    }
    
    private Color getColor (int absoluteProgress, boolean done) {
        // Progress is a knob position, so a move from 0 to 23 gives position 11 a weight of 11/23
        // ≈ 0.48. The weight follows the full knob travel, so a run that starts midway blends
        // from the color at its current position.
        double relativeProgress = Math.abs((double)absoluteProgress / 23);
        // Rollover swaps in the lighter off color and the hover on color for both ends of the
        // blend.
        Color start = button.isRollover() ? offColorRoll : offColor;
        Color end = button.isRollover() ? onColorRoll : onColor;
        
        if (done)
            return (button.isEnabled() ? (button.isOn() ? end : start) : UIColorScheme.PELRABEX_GRAY_LIGHT);
        else {
            // Each channel is blended linearly, e.g. a channel going from 215 to 115 at weight
            // 0.48 gives 215 - 100 * 0.48 = 167.
            int r = (int)(start.getRed() + (end.getRed() - start.getRed()) * relativeProgress);
            int g = (int)(start.getGreen() + (end.getGreen() - start.getGreen()) * relativeProgress);
            int b = (int)(start.getBlue() + (end.getBlue() - start.getBlue()) * relativeProgress);
            // If a weight outside 0..1 pushes a channel outside 0..255, Color throws and the plain
            // end color for the state is used.
            try {
                return new Color(r, g, b);
            } catch (IllegalArgumentException ex) {
                return (button.isEnabled() ? (button.isOn() ? onColor : offColor) : UIColorScheme.PELRABEX_GRAY_LIGHT);
            }
        }
    }
    
}
