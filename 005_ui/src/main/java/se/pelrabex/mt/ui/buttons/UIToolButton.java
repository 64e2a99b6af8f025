/*
 * Paints a fixed-size toolbar button for a Swing Action: it draws the Action's icon, a hover and
 * press highlight, and a selection outline, and it runs the Action when a press is released over
 * the button. The constructor takes the size and highlight shape from a TYPE_ constant, takes the
 * icon, disabled icon and tooltip from the Action, and installs an inner mouse handler. The
 * handler only changes fadeCycle and pressed and then asks for a repaint. paint reads those
 * fields, so every visible change goes from mouse event to field to paint. An optional linked
 * button gets a weaker highlight while this one is hovered.
 */
package se.pelrabex.mt.ui.buttons;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.icons.UIGrayscaleIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class UIToolButton extends JComponent implements PropertyChangeListener {
    private static final int BUTTON_HEIGHT = 34;
    private static final int BUTTON_MIDDLE_WIDTH = 34;
    private static final int BUTTON_END_WIDTH = 34;
    private static final int BUTTON_MORE_WIDTH = 13;
    private static final int CURVE = 7;

    /**
     * Layout types accepted by the constructor. createSize and setType map each one to a width and
     * a highlight shape, and the two MORE variants use the narrow 13-pixel width.
     */
    public static final int TYPE_LEFT = 0;
    public static final int TYPE_MIDDLE = 1;
    public static final int TYPE_RIGHT = 2;
    public static final int TYPE_MORE = 3;
    public static final int TYPE_ALONE = 4;
    public static final int TYPE_RIGHT_MORE = 5;

    private Action action;
    private int x = 0;
    private int y = 0;
    /**
     * Opacity of the highlight, from 0 to 1, used as the alpha in paint. It is 0 when not hovered,
     * 1 when this button is hovered, and 0.5 when the linked partner is hovered.
     */
    private float fadeCycle = 0f;
    /**
     * True between a mouse press and release while the action is enabled. While it is true, paint
     * fills the highlight shape.
     */
    private boolean pressed;
    private Icon icon;
    private Icon disabledIcon;
    /**
     * Highlight outline, built once by setType at origin 0,0 from the layout type.
     */
    private Shape outerShape;
    /**
     * Fixed component size including a 2-pixel margin. The icon is also centred within this box.
     */
    private Dimension size;
    /**
     * Partner button that this button lights at half opacity while it is hovered. It may be null.
     */
    private UIToolButton linkedButton;

    public UIToolButton(final int type, final Action action) {
        super();
        if (action == null) {
            throw new IllegalArgumentException("Action can not be null");
        }

        // createSize gives 36x36 for most types and 15x36 for the MORE types. The 2 extra pixels
        // on each axis leave room around the 34-pixel-high shape.
        this.size = createSize(type);
        this.setType(type);

        this.setAction(action);

        // A single handler instance serves both listener interfaces and reaches this button's
        // fields through the enclosing instance.
        final MouseHandler handler = new MouseHandler();
        this.addMouseListener(handler);
        this.addMouseMotionListener(handler);

        this.setToolTipText((String)action.getValue(Action.SHORT_DESCRIPTION));
    }

    /**
     * Repaints on any property change, so the button can be registered as a listener of its Action
     * and redraw when the enabled or selected state changes.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        this.repaint();
    }

    public void setLinkedButton(final UIToolButton linkedButton) {
        this.linkedButton = linkedButton;
    }

    /**
     * The icon lookup prefers a custom "toolIcon" value and falls back to SMALL_ICON. An ImageIcon
     * gets its disabled form from GraphicsUtil; any other icon is wrapped in UIGrayscaleIcon.
     * Because the method is final, no subclass override can run when the constructor calls it.
     */
    public final void setAction(final Action action) {
        this.action = action;
        this.icon = (Icon)action.getValue("toolIcon");
        if (this.icon == null) {
            this.icon = (Icon)action.getValue(Action.SMALL_ICON);
        }
        if (this.icon instanceof ImageIcon) {
            this.disabledIcon = GraphicsUtil.createDisabledIcon(this.icon);
        }
        else {
            this.disabledIcon = new UIGrayscaleIcon(this.icon);
        }
        this.setToolTipText((String)action.getValue(Action.SHORT_DESCRIPTION));
        this.repaint();
    }

    public Action getAction() {
        return this.action;
    }

    @Override
    public void paint(final Graphics g) {
        final Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Hover and pressed highlight
        final Composite oldComposite = g2.getComposite();
        // The highlight alpha follows fadeCycle, so with fadeCycle 0 the outline and the press
        // fill are drawn but cannot be seen.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, this.fadeCycle));
        g2.setColor(UIColorScheme.PELRABEX_SELECTION);
        g2.draw(this.outerShape);
        if (this.pressed) {
            g2.fill(this.outerShape);
        }

        // The selection outline is redrawn fully opaque over the faded one, but only while the
        // action is enabled.
        if (this.getAction().isEnabled()) {
            if (this.isSelected()) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                g2.setColor(UIColorScheme.PELRABEX_SELECTION);
                g2.draw(this.outerShape);
            }
        }

        // The composite is restored before the icon is drawn, so the icon never takes on the
        // highlight's transparency.
        g2.setComposite(oldComposite);

        this.paintIcon(g2, this.x, this.y);
    }

    /**
     * Reads the selected state under the key string that Action.SELECTED_KEY holds. Any value
     * other than Boolean.TRUE, or a missing action, counts as not selected.
     */
    public boolean isSelected() {
        if (this.getAction() != null) {
            return Boolean.TRUE.equals(this.getAction().getValue("SwingSelectedKey"));
        }
        else {
            return false;
        }
    }

    public void setSelected(boolean selected) {
        if (this.getAction() != null) {
            // The state is stored on the Action rather than on the button, and isSelected reads it
            // back from there.
            this.getAction().putValue("SwingSelectedKey", selected);
        }
        this.repaint();
    }

    /**
     * Every builder returns a Rectangle at x,y, so the types differ only in width: 13 pixels for
     * TYPE_MORE and TYPE_RIGHT_MORE, and 34 for the others.
     */
    private void setType(final int type) {
        switch (type) {
            case TYPE_LEFT:
                this.outerShape = this.createLeftEndShape(this.x, this.y, BUTTON_MIDDLE_WIDTH, BUTTON_HEIGHT, CURVE);
                break;
            case TYPE_MIDDLE:
                this.outerShape = this.createMiddleShape(this.x, this.y, BUTTON_MIDDLE_WIDTH, BUTTON_HEIGHT);
                break;
            case TYPE_RIGHT:
                this.outerShape = this.createRightEndShape(this.x, this.y, BUTTON_MIDDLE_WIDTH, BUTTON_HEIGHT, CURVE);
                break;
            case TYPE_MORE:
                this.outerShape = this.createMiddleShape(this.x, this.y, BUTTON_MORE_WIDTH, BUTTON_HEIGHT);
                break;
            case TYPE_ALONE:
                this.outerShape = this.createAloneShape(this.x, this.y, BUTTON_MIDDLE_WIDTH, BUTTON_HEIGHT, CURVE);
                break;
            case TYPE_RIGHT_MORE:
                this.outerShape = this.createRightEndShape(this.x, this.y, BUTTON_MORE_WIDTH, BUTTON_HEIGHT, CURVE);
                break;
            default:
                break;
        }
    }

    private void paintIcon(final Graphics2D g2, int x, int y) {
        // The x and y arguments are ignored and recomputed to centre the icon in the size minus
        // its 2-pixel margin. For example, a 36-wide button with a 16-wide icon gives (36-2)/2-8 =
        // 9.
        x = (this.size.width - 2) / 2 - (this.icon.getIconWidth() / 2);
        y = (this.size.height - 2) / 2 - (this.icon.getIconHeight() / 2);
        if (this.action.isEnabled()) {
            this.icon.paintIcon(null, g2, x, y);
        }
        else {
            this.disabledIcon.paintIcon(null, g2, x, y);
        }
    }

    private Shape createAloneShape(final int x, final int y, final int width, final int height, final int curve) {
        return this.createMiddleShape(x, y, width, height);
    }

    private Shape createMiddleShape(final int x, final int y, final int width, final int height) {
        return new Rectangle(x, y, width, height);
    }

    private Shape createRightEndShape(final int x, final int y, final int width, final int height, final int curve) {
        return this.createMiddleShape(x, y, width, height);
    }

    private Shape createLeftEndShape(final int x, final int y, final int width, final int height, final int curve) {
        return this.createMiddleShape(x, y, width, height);
    }

    private static Dimension createSize(final int type) {
        int height = BUTTON_HEIGHT;
        int width = BUTTON_MIDDLE_WIDTH;

        // Both MORE types take the narrow width, and LEFT and RIGHT take BUTTON_END_WIDTH, which
        // equals the middle width. So TYPE_MORE yields 15x36 and TYPE_LEFT yields 36x36.
        if (type == TYPE_MORE) {
            width = BUTTON_MORE_WIDTH;
        }
        else if (type == TYPE_RIGHT_MORE) {
            width = BUTTON_MORE_WIDTH;
        }
        if ((type == TYPE_LEFT) || (type == TYPE_RIGHT)) {
            width = BUTTON_END_WIDTH;
        }

        return new Dimension(width + 2, height + 2);
    }

    @Override
    public Dimension getPreferredSize() {
        // A clone is returned so that a caller who changes the Dimension cannot alter the stored
        // size. The minimum and maximum sizes return the same value, which fixes the size in
        // layouts that honour them.
        return (Dimension)this.size.clone();
    }

    @Override
    public Dimension getMinimumSize() {
        return this.getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return this.getPreferredSize();
    }

    private class MouseHandler implements MouseListener, MouseMotionListener {
        @Override
        public void mouseClicked(final MouseEvent e) {
        }

        @Override
        public void mouseDragged(final MouseEvent e) {
        }

        @Override
        public void mouseMoved(final MouseEvent e) {
        }

        @Override
        public void mouseEntered(final MouseEvent e) {
            // The hover highlight is shown only when the action is enabled. The linked button gets
            // half opacity at the same time.
            if (UIToolButton.this.action.isEnabled()) {
                UIToolButton.this.fadeCycle = 1.0f;
                UIToolButton.this.repaint();
                if (UIToolButton.this.linkedButton != null) {
                    UIToolButton.this.linkedButton.fadeCycle = 0.5f;
                    UIToolButton.this.linkedButton.repaint();
                }
            }
        }

        @Override
        public void mouseExited(final MouseEvent e) {
            // Leaving the button clears both highlights even when the action is disabled, so a
            // highlight set before the action was disabled does not remain.
            UIToolButton.this.fadeCycle = 0f;
            UIToolButton.this.repaint();
            if (UIToolButton.this.linkedButton != null) {
                UIToolButton.this.linkedButton.fadeCycle = 0f;
                UIToolButton.this.linkedButton.repaint();
            }
        }

        @Override
        public void mousePressed(final MouseEvent e) {
            if (UIToolButton.this.action.isEnabled()) {
                UIToolButton.this.pressed = true;
                UIToolButton.this.repaint();
            }
        }

        @Override
        public void mouseReleased(final MouseEvent e) {
            if (UIToolButton.this.action.isEnabled()) {
                UIToolButton.this.pressed = false;
                UIToolButton.this.repaint();
                // The action fires only if the release point is still inside the button, so
                // dragging off before releasing cancels the click. The event point is in the
                // button's own coordinates, which is what contains expects.
                if (e.getComponent().contains(e.getPoint())) {
                    UIToolButton.this.action.actionPerformed(new ActionEvent(UIToolButton.this, ActionEvent.ACTION_PERFORMED, "clicked"));
                }
            }
        }
    }
}
