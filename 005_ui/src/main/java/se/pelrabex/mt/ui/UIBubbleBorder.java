/*
 * Paints a speech-bubble outline with a triangular arrow on its top or bottom edge, plus optional
 * round confirm and cancel buttons in the bottom-right corner, around a Swing component. The
 * constructor attaches resize, mouse and motion listeners to that component. Resizes recompute the
 * button circles. Mouse events drive a small per-button state machine, and a release over an armed
 * button calls the onConfirm or onCancel hook. setArrowPoint picks the arrow side and offset and
 * returns a screen location that puts the arrow tip on a given point. getBorderInsets reserves
 * room for the arrow and the button row, so paintBorder's outline and the content stay apart.
 */
package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;

import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.internal.UIIconStore;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class UIBubbleBorder implements Border {

    /**
     * Fallback colours, used while setBorderColor or setBackgroundColor has left its field null.
     */
    private static final Color FILL_COLOR = Color.WHITE;
    private static final Color BORDER_COLOR = UIColorScheme.PELRABEX_WINDOW_BORDER;
    private static final int ARROW_HEIGHT = 10;
    private static final int ARROW_WIDTH = 20;
    /**
     * The arrow centre sits at least 26 px from an edge, so its 20 px base starts at least 16 px
     * in.
     */
    private static final int MIN_ARROW_OFFSET = ARROW_WIDTH + 6;
    private static final int PADDING = 9;
    private static final int BUTTON_SPACING = 4;
    private static final int BUTTON_SIZE = 24;
    /**
     * With a radius of 0, every quadTo in paintBorder collapses to a point, so the corners are
     * square.
     */
    private static final int BORDER_BEND_RADIUS = 0;

    /**
     * NONE, HOVER and ARMED accept changes and react to the mouse. DISABLED is still painted but
     * ignores changeState until enable(). INVISIBLE is never painted and keeps an empty hit shape.
     */
    private enum ButtonState {
        HOVER,
        ARMED,
        NONE,
        DISABLED,
        INVISIBLE;

        public boolean isHover() {
            return this == HOVER;
        }

        public boolean isNone() {
            return this == NONE;
        }

        public boolean isArmed() {
            return this == ARMED;
        }

        public boolean isVisible() {
            return this != INVISIBLE;
        }

        public boolean isEnabled() {
            return this == ARMED || this == HOVER || this == NONE;
        }
    }

    /**
     * Ties a button's state to the circle used both for hit testing and for painting the highlight
     * on the owning component.
     */
    private static class Button {

        private final JComponent component;
        private ButtonState state;

        private Shape shape;

        public Button(ButtonState state, JComponent component) {
            this.component = component;
            this.state = state;
            // An empty rectangle contains no point, so a button that never gets a real shape can
            // never be hit.
            this.shape = new Rectangle(0, 0, 0, 0);
        }

        final void updateShape(Shape shape) {
            // Invisible buttons keep their empty rectangle for good, because setButtonShapes can't
            // give them an area.
            if (state != ButtonState.INVISIBLE) {
                this.shape = shape;
            }
        }

        /**
         * An INVISIBLE button never changes state again. A DISABLED one changes only through
         * enable(). Cursor and repaint are touched only when leaving an enabled state, so disabling a
         * button updates neither.
         */
        final void changeState(ButtonState newState) {

            // Equal states are skipped, which avoids a repaint or cursor reset on every mouse move
            // within the same button.
            if (state.isVisible() && newState != state) {

                // small button re-painting optimisation:
                if (state.isEnabled()) {
                    if (newState.isArmed() || newState.isHover()) {
                        component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        // Only the button's own bounds are repainted, not the whole bubble.
                        component.repaint(shape.getBounds());
                    } else if (newState.isNone()) {
                        component.repaint(shape.getBounds());
                        component.setCursor(null);
                    }
                }
                if (state.isEnabled()) {
                    state = newState;
                }
            }
        }

        final ButtonState getState() {
            return state;
        }

        /**
         * Only DISABLED is lifted to NONE; any other state is left as it is.
         */
        private void enable() {
            if (state == ButtonState.DISABLED) {
                state = ButtonState.NONE;
            }
        }

        final Shape getShape() {
            return shape;
        }

        /**
         * The shape is the 24 px slot grown by 3 px on each side, a 30×30 circle. Shrinking its
         * bounds by 3 on each side gives back the 24×24 slot used to centre the icon.
         */
        final Rectangle getInnerBounds() {
            final Rectangle r = shape.getBounds();
            r.x += 3;
            r.y += 3;
            r.width -= 6;
            r.height -= 6;
            return r;
        }
    }

    /**
     * Looked up on every paint of a visible confirm button.
     */
    public static Icon getConfirmIcon() {
        return UIIconStore.getSmallIcon("check-smaller");
    }

    public static Icon getCancelIcon() {
        return UIIconStore.getTinyIcon("cancel");
    }

    /**
     * The component this border is installed on. The listeners, repaints, cursor changes and the
     * size used for layout all go through it.
     */
    private final JComponent component;

    /**
     * The side the arrow is actually drawn on. setArrowPoint resets it to BOTTOM and may switch it
     * to TOP.
     */
    private ShapeTools.Direction arrowDirection;
    /**
     * Only a value of TOP has any effect, in adjustForContainerBounds, where it forces the arrow
     * onto the top edge.
     */
    private ShapeTools.Direction preferredArrowDirection;
    /**
     * X coordinate of the arrow tip, measured from the component's left edge.
     */
    private int arrowOffset;
    private Color borderColor;
    private Color backgroundColor;

    private final Button confirmButton;
    private final Button cancelButton;

    public UIBubbleBorder(JComponent component) {
        this(component, false);
    }

    public UIBubbleBorder(JComponent component, boolean showButtons) {
        this(component, showButtons, showButtons, ShapeTools.Direction.BOTTOM, MIN_ARROW_OFFSET);
    }

    public UIBubbleBorder(JComponent component, boolean showConfirmButton, boolean showCancelButton) {
        this(component, showConfirmButton, showCancelButton, ShapeTools.Direction.BOTTOM, MIN_ARROW_OFFSET);
    }

    /**
     * The first button layout uses the component's current size, which may still be zero. The
     * resize listener redoes it once real bounds arrive.
     */
    private UIBubbleBorder(JComponent component, boolean showConfirmButton, boolean showCancelButton, ShapeTools.Direction arrowDirection, int arrowOffset) {
        this.component = component;
        this.arrowDirection = arrowDirection;
        this.arrowOffset = arrowOffset;

        this.confirmButton = new Button(showConfirmButton ? ButtonState.NONE : ButtonState.INVISIBLE, component);
        this.cancelButton = new Button(showCancelButton ? ButtonState.NONE : ButtonState.INVISIBLE, component);
        setButtonShapes(component.getSize());

        component.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                setButtonShapes(e.getComponent().getSize());
            }
        });

        // A press over a button arms it. A press anywhere else returns both buttons to NONE.
        component.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                if (isConfirmBounds(e.getPoint())) {
                    confirmButton.changeState(ButtonState.ARMED);
                } else if (isCancelBounds(e.getPoint())) {
                    cancelButton.changeState(ButtonState.ARMED);
                } else {
                    confirmButton.changeState(ButtonState.NONE);
                    cancelButton.changeState(ButtonState.NONE);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {

                // A click only counts if the button was armed by a press or a drag and the pointer
                // is still over it. The state goes to HOVER before the hook runs, so the hook may
                // dispose the window.
                if (isArmedConfirmBounds(e.getPoint())) {
                    confirmButton.changeState(ButtonState.HOVER);
                    onConfirm();
                } else if (isArmedCancelBounds(e.getPoint())) {
                    cancelButton.changeState(ButtonState.HOVER);
                    onCancel();
                } else {
                    confirmButton.changeState(ButtonState.NONE);
                    cancelButton.changeState(ButtonState.NONE);
                }
            }
        });

        component.addMouseMotionListener(new MouseAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {

                // The other button is cleared first, so at most one button shows hover after a
                // move.
                if (isConfirmBounds(e.getPoint())) {
                    cancelButton.changeState(ButtonState.NONE);
                    confirmButton.changeState(ButtonState.HOVER);
                } else if (isCancelBounds(e.getPoint())) {
                    confirmButton.changeState(ButtonState.NONE);
                    cancelButton.changeState(ButtonState.HOVER);
                } else {
                    confirmButton.changeState(ButtonState.NONE);
                    cancelButton.changeState(ButtonState.NONE);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {

                // Dragging arms a button only while the other isn't armed, so one press can't arm
                // both. Dragging off a button doesn't disarm it; the release does.
                if (!cancelButton.getState().isArmed() && isConfirmBounds(e.getPoint()) ) {
                    confirmButton.changeState(ButtonState.ARMED);
                } else if (!confirmButton.getState().isArmed() && isCancelBounds(e.getPoint()) ) {
                    cancelButton.changeState(ButtonState.ARMED);
                }
            }

        });
    }

    /**
     * Empty hooks for subclasses, called from the mouse-release handler on the event dispatch
     * thread.
     */
    protected void onConfirm() {
    }

    protected void onCancel() {
    }

    public final void setBorderColor(Color color) {
        this.borderColor = color;
    }

    /**
     * Null restores FILL_COLOR.
     */
    public final void setBackgroundColor(Color color) {
        this.backgroundColor = color;
    }

    /**
     * enable() lifts DISABLED to NONE, and changeState(NONE) then clears any hover or armed look
     * left on an already enabled button.
     */
    public final void setConfirmButtonEnabled(boolean enabled) {
        if (enabled) {
            confirmButton.enable();
            confirmButton.changeState(ButtonState.NONE);
        } else {
            confirmButton.changeState(ButtonState.DISABLED);
        }
    }

    public final void setCancelButtonEnabled(boolean enabled) {
        if (enabled) {
            cancelButton.enable();
            cancelButton.changeState(ButtonState.NONE);
        } else {
            cancelButton.changeState(ButtonState.DISABLED);
        }
    }

    /**
     * Reflects the last setArrowPoint call, or BOTTOM if it was never called.
     */
    public ShapeTools.Direction getArrowDirection() {
        return arrowDirection;
    }

    public void setPreferredArrowDirection(ShapeTools.Direction preferredArrowDirection) {
        this.preferredArrowDirection = preferredArrowDirection;
    }

    /**
     * Builds the outline clockwise from the top-left corner and inserts the arrow triangle on the
     * top edge or bottom edge. The body loses ARROW_HEIGHT on the arrow side, matching
     * getBorderInsets. Only the component's own width and height are used, not the x, y, width and
     * height arguments.
     */
    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

        final Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final Point2D arrowPoint = getArrowPoint(c);

        int cornerX = 0;
        // With a top arrow the body starts 10 px down, leaving the band above it for the arrow tip
        // at y 0.
        int cornerY = arrowDirection == ShapeTools.Direction.TOP ? ARROW_HEIGHT : 0;

        final GeneralPath path = new GeneralPath();
        path.moveTo(cornerX + BORDER_BEND_RADIUS, cornerY);

        // start at top left
        if (arrowDirection == ShapeTools.Direction.TOP) {
            // The base is 20 px wide and centred on arrowOffset. With the default offset of 26 it
            // runs from x 16 to x 36, with the tip at (26, 0).
            path.lineTo(arrowPoint.getX() - ARROW_WIDTH / 2.0, cornerY);
            path.lineTo(arrowPoint.getX(), cornerY - ARROW_HEIGHT);
            path.lineTo(arrowPoint.getX() + ARROW_WIDTH / 2.0, cornerY);
        }

        // Using width − 1 keeps the one-pixel stroke inside the component.
        cornerX = c.getWidth() - 1;
        // top right
        path.lineTo(cornerX - BORDER_BEND_RADIUS, cornerY);
        path.quadTo(cornerX, cornerY, cornerX, cornerY + BORDER_BEND_RADIUS);

        cornerY = c.getHeight() - 1;
        // A bottom arrow lifts the body's bottom edge by 10, so the tip lands on the last row,
        // height − 1.
        if (arrowDirection == ShapeTools.Direction.BOTTOM) {
            cornerY -= ARROW_HEIGHT;
        }

        // bottom right
        path.lineTo(cornerX, cornerY - BORDER_BEND_RADIUS);
        path.quadTo(cornerX, cornerY, cornerX - BORDER_BEND_RADIUS, cornerY);

        if (arrowDirection == ShapeTools.Direction.BOTTOM) {
            // bottom center
            path.lineTo(arrowPoint.getX() + ARROW_WIDTH / 2.0, cornerY);
            path.lineTo(arrowPoint.getX(), cornerY + ARROW_HEIGHT);
            path.lineTo(arrowPoint.getX() - ARROW_WIDTH / 2.0, cornerY);
        }
        cornerX = 0;
        // bottom left
        path.lineTo(cornerX + BORDER_BEND_RADIUS, cornerY);
        path.quadTo(cornerX, cornerY, cornerX, cornerY - BORDER_BEND_RADIUS);

        cornerX = 0;
        cornerY = arrowDirection == ShapeTools.Direction.TOP ? ARROW_HEIGHT : 0;
        path.lineTo(cornerX, cornerY + BORDER_BEND_RADIUS);
        path.quadTo(cornerX, cornerY, cornerX + BORDER_BEND_RADIUS, cornerY);

        path.closePath();

        // The outline is filled first and stroked second, so the stroke stays on top of the fill.
        g2.setColor(backgroundColor == null ? FILL_COLOR : backgroundColor);
        g2.fill(path);
        g2.setColor(borderColor == null ? BORDER_COLOR : borderColor);
        g2.draw(path);

        if (confirmButton.getState().isVisible() || cancelButton.getState().isVisible()) {
            if (confirmButton.getState().isVisible()) {
                final Icon icon = getConfirmIcon();

                // Hover fills the circle with the selection colour and armed fills it with the
                // accent colour. NONE and DISABLED draw only the icon.
                if (confirmButton.getState().isHover()) {
                    g2.setColor(UIColorScheme.PELRABEX_SELECTION);
                    g2.fill(confirmButton.getShape());
                } else if (confirmButton.getState().isArmed()) {
                    g2.setColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
                    g2.fill(confirmButton.getShape());
                }

                final Rectangle iconBounds = confirmButton.getInnerBounds();

                // Centres the icon in the 24 px slot. A 16 px icon, for example, is drawn 4 px in
                // from the slot on each axis.
                icon.paintIcon(c, g2,
                        iconBounds.x + (iconBounds.width - icon.getIconWidth()) / 2,
                        iconBounds.y + (iconBounds.height - icon.getIconHeight()) / 2);
            }

            if (cancelButton.getState().isVisible()) {
                final Icon icon = getCancelIcon();

                if (cancelButton.getState().isHover()) {
                    g2.setColor(UIColorScheme.PELRABEX_SELECTION);
                    g2.fill(cancelButton.getShape());
                } else if (cancelButton.getState().isArmed()) {
                    g2.setColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
                    g2.fill(cancelButton.getShape());
                }

                final Rectangle iconBounds = cancelButton.getInnerBounds();

                icon.paintIcon(c, g2,
                        iconBounds.x + (iconBounds.width - icon.getIconWidth()) / 2,
                        iconBounds.y + (iconBounds.height - icon.getIconHeight()) / 2);
            }
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // Padding is 9 on every side, plus 10 on the arrow side, plus 28 below the content when
        // either button is visible. A bottom arrow with buttons gives top 9 and bottom 47.
        int top = PADDING;
        int bottom = PADDING;

        if (arrowDirection == ShapeTools.Direction.TOP) {
            top += ARROW_HEIGHT;
        }

        if (arrowDirection == ShapeTools.Direction.BOTTOM) {
            bottom += ARROW_HEIGHT;
        }

        if (confirmButton.getState().isVisible() || cancelButton.getState().isVisible()) {
            bottom += BUTTON_SPACING + BUTTON_SIZE;
        }

        return new Insets(top, PADDING, bottom, PADDING);
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }

    /**
     * Takes a point in invoker coordinates, or in screen coordinates when invoker is null, and
     * returns the screen location for the bubble's window. Component bounds are read here, so the
     * component must already be sized, for example by pack().
     */
    public Point setArrowPoint(Component invoker, Point arrowPoint) {

        final Rectangle screenBounds = UIUtil.getScreenBounds(invoker, arrowPoint);
        final Rectangle componentBounds = component.getBounds();
        // Copied so that the conversion and clamping below don't change the caller's Point.
        arrowPoint = new Point(arrowPoint);

        if (invoker != null) {
            SwingUtilities.convertPointToScreen(arrowPoint, invoker);
        }

        // Clamps the tip point into the screen rectangle returned by UIUtil.getScreenBounds.
        if (arrowPoint.y < screenBounds.y) {
            arrowPoint.y = screenBounds.y;
        } else if (arrowPoint.y > screenBounds.y + screenBounds.height) {
            arrowPoint.y = screenBounds.y + screenBounds.height;
        }

        if (arrowPoint.x < screenBounds.x) {
            arrowPoint.x = screenBounds.x;
        } else if (arrowPoint.x > screenBounds.x + screenBounds.width) {
            arrowPoint.x = screenBounds.x + screenBounds.width;
        }

        arrowDirection = ShapeTools.Direction.BOTTOM;
        arrowOffset = MIN_ARROW_OFFSET;

        // The first placement sits above the point, with a bottom arrow at offset 26, so x = px −
        // 26 and y = py − height put the tip on the point.
        final Rectangle result = new Rectangle(arrowPoint.x - MIN_ARROW_OFFSET, arrowPoint.y - componentBounds.height, componentBounds.width, componentBounds.height);

        // The parent window's bounds, with its origin converted to screen coordinates, decide the
        // flip and the right-edge shift. Without an invoker or a window, the screen bounds are
        // used.
        Rectangle containerBounds = screenBounds;
        if (invoker != null) {
            final Window parentWindow = SwingUtilities.getWindowAncestor(invoker);
            if (parentWindow != null) {
                containerBounds = parentWindow.getBounds();
                final Point p = new Point(0, 0);
                SwingUtilities.convertPointToScreen(p, parentWindow);
                containerBounds.setLocation(p);
            }
        }

        adjustForContainerBounds(result, containerBounds);

        // Screen clamping moves the whole bubble without changing arrowOffset, so here the tip can
        // end up beside the requested point.
        if (result.x < screenBounds.x) {
            result.x += screenBounds.x - result.x;
        } else if (result.x + result.width > screenBounds.x + screenBounds.width) {
            result.x -= (result.x + result.width) - (screenBounds.x + screenBounds.width);
        }

        if (result.y < screenBounds.y) {
            result.y += screenBounds.y - result.y;
        } else if (result.y + result.height > screenBounds.y + screenBounds.height) {
            result.y -= (result.y + result.height) - (screenBounds.y + screenBounds.height);
        }

        // The arrow side may have changed, which moves the buttons and changes the insets. That is
        // why the shapes are recomputed and the layout revalidated.
        setButtonShapes(component.getSize());
        component.revalidate();

        return result.getLocation();
    }

    /**
     * Lays out two 24 px slots 4 px apart in the bottom-right corner, inside the padding and above
     * a bottom arrow. Cancel takes the right slot. Confirm takes the left one, or the right one
     * when cancel is invisible. For a 400×300 component with a bottom arrow: x = 339, y = 257, and
     * the right circle is (364, 254, 30, 30).
     */
    private void setButtonShapes(Dimension d) {

        int x = d.width - PADDING - 2 * BUTTON_SIZE - BUTTON_SPACING;
        int y = d.height - PADDING - BUTTON_SIZE;

        if (arrowDirection == ShapeTools.Direction.BOTTOM) {
            y -= ARROW_HEIGHT;
        }

        final Rectangle leftBounds = new Rectangle(x, y, BUTTON_SIZE, BUTTON_SIZE);
        final Rectangle rightBounds = new Rectangle(x + BUTTON_SIZE + BUTTON_SPACING, y, BUTTON_SIZE, BUTTON_SIZE);

        if (confirmButton.getState() != ButtonState.INVISIBLE) {
            final Rectangle confirmBounds = cancelButton.getState() != ButtonState.INVISIBLE ? leftBounds : rightBounds;
            confirmButton.updateShape(new Ellipse2D.Double(confirmBounds.x - 3, confirmBounds.y - 3, confirmBounds.width + 6, confirmBounds.height + 6));
        }
        if (cancelButton.getState() != ButtonState.INVISIBLE) {
            cancelButton.updateShape(new Ellipse2D.Double(rightBounds.x - 3, rightBounds.y - 3, rightBounds.width + 6, rightBounds.height + 6));
        }

        // The whole component is repainted because both circles may have moved.
        component.repaint();
    }

    private void adjustForContainerBounds(final Rectangle result, final Rectangle containerBounds) {

        // If the bubble would stick out above the container, or TOP is preferred, it moves down by
        // its own height. That puts its top edge, and the new top arrow's tip, on the point.
        if (result.y < containerBounds.y || preferredArrowDirection == ShapeTools.Direction.TOP) {
            result.y += result.height;
            arrowDirection = ShapeTools.Direction.TOP;
        }

        final int componentRightEdge = result.x + result.width;
        final int containerRightEdge = containerBounds.x + containerBounds.width;

        if (componentRightEdge > containerRightEdge) {

            final int diff = componentRightEdge - containerRightEdge;

            // The shift is capped so the arrow keeps at least 26 px from both edges. With width
            // 370 and a 50 px overflow, the cap is 318, the bubble moves 50 left and arrowOffset
            // rises to 76. Overflow on the left isn't handled here.
            final int available = result.width - 2 * MIN_ARROW_OFFSET;
            final int move = Math.min(diff, available);

            if (move > 0) {
                result.x -= move;
                arrowOffset += move;
            }
        }
    }

    /**
     * The tip is on row 0 for a top arrow and on the last row for a bottom arrow, at x =
     * arrowOffset.
     */
    private Point2D getArrowPoint(Component c) {
        if (arrowDirection == ShapeTools.Direction.TOP) {
            return new Point(arrowOffset, 0);
        } else {
            return new Point(arrowOffset, c.getHeight() - 1);
        }
    }

    /**
     * Used on release, so a click needs both the ARMED state and a pointer still inside the
     * circle.
     */
    private boolean isArmedConfirmBounds(Point point) {
        return confirmButton.getState().isArmed() && isConfirmBounds(point);
    }

    /**
     * The hit test uses the circle, so the corners of its bounding square don't count.
     */
    private boolean isConfirmBounds(Point point) {
        return confirmButton.getShape().contains(point);
    }

    private boolean isArmedCancelBounds(Point point) {
        return cancelButton.getState().isArmed() && isCancelBounds(point);
    }

    private boolean isCancelBounds(Point point) {
        return cancelButton.getShape().contains(point);
    }

    /**
     * Demo: a press on the panel opens a modal, undecorated dialog whose root pane carries the
     * bubble with both buttons. Escape, confirm and cancel each dispose the dialog.
     */
    public static void main(String[] args) {

        SwingUtilities.invokeLater(() -> {

            try {
                // If the system look and feel can't be set, the default one stays in effect.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ignore) {
            }

            final JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(600, 600);

            final JPanel pnl = new JPanel();
            frame.getContentPane().setLayout(new BorderLayout());
            frame.getContentPane().add(pnl);
            pnl.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    final JDialog popup = new JDialog(frame, true);
                    popup.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(
                            KeyEvent.VK_ESCAPE, 0), "closeOnEscape");
                    popup.getRootPane().getActionMap().put("closeOnEscape", new AbstractAction() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            popup.dispose();
                        }
                    });

                    popup.setUndecorated(true);
                    popup.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
                    // A translucent window background needs the undecorated window set just above.
                    // Because the border isn't opaque, the area outside the outline, such as
                    // around the arrow, shows through.
                    popup.setBackground(new Color(0, 0, 0, 0));

                    popup.getRootPane().setBorder(new UIBubbleBorder(popup.getRootPane(), true) {

                        @Override
                        public void onCancel() {
                            System.out.println("cancel");
                            popup.dispose();
                        }

                        @Override
                        public void onConfirm() {
                            System.out.println("confirm");
                            popup.dispose();
                        }
                    });

                    popup.getContentPane().setLayout(new BorderLayout());

                    final JTextArea text = new JTextArea();
                    text.setBorder(BorderFactory.createLineBorder(Color.BLACK));
                    text.setPreferredSize(new Dimension(350, 200));

                    popup.getContentPane().add(text, BorderLayout.CENTER);

                    // pack() must come before setArrowPoint, which reads the root pane's size to
                    // place the bubble.
                    popup.pack();

                    final Point location = ((UIBubbleBorder) popup.getRootPane().getBorder()).setArrowPoint(pnl, e.getPoint());

                    popup.setLocation(location);
                    // The dialog is modal, so this call blocks until the dialog is disposed.
                    popup.setVisible(true);
                }
            });

            frame.setLocationRelativeTo(null);
            frame.setVisible(true);

        });
    }
}
