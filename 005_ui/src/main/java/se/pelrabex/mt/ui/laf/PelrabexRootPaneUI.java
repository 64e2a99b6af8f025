/*
 * Decorates a root pane only while its window decoration style is other than NONE. Installing sets
 * the style's border from the UI defaults, adds the title pane to the layered pane, swaps in a
 * layout that stacks title pane, menu bar and content, and hooks a mouse handler onto the parent
 * window. Uninstalling undoes each step and puts back the former layout. The mouse handler shares
 * the window and titlePane fields with the UI, and both are null whenever nothing is decorated.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRootPaneUI;

/**
 * Root pane UI for windows that the look and feel decorates: it puts a PelrabexTitlePane above the
 * menu bar and content, gives the root pane the window border, and lets the user move the window
 * by its title pane (a double click maximizes or restores a frame) and resize it by its border.
 */
public class PelrabexRootPaneUI extends BasicRootPaneUI {

    /**
     * Indexed by JRootPane's decoration style constants, which run from NONE at 0 to
     * WARNING_DIALOG at 8; NONE has no key because decorations are never installed for it.
     */
    private static final String[] BORDER_KEYS = {null, "RootPane.frameBorder", "RootPane.plainDialogBorder",
            "RootPane.informationDialogBorder", "RootPane.errorDialogBorder", "RootPane.colorChooserDialogBorder",
            "RootPane.fileChooserDialogBorder", "RootPane.questionDialogBorder", "RootPane.warningDialogBorder"};

    private JRootPane root;
    private PelrabexTitlePane titlePane;
    private LayoutManager savedLayout;
    /**
     * The window the mouse handler is attached to; null when undecorated or when the root pane's
     * parent is not a window.
     */
    private Window window;
    private final WindowMouseHandler mouseHandler = new WindowMouseHandler();

    public static ComponentUI createUI(JComponent c) {
        return new PelrabexRootPaneUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        root = (JRootPane) c;
        if (root.getWindowDecorationStyle() != JRootPane.NONE) {
            installDecorations();
        }
    }

    @Override
    public void uninstallUI(JComponent c) {
        uninstallDecorations();
        super.uninstallUI(c);
        root = null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        super.propertyChange(e);
        // Any style change tears down the old title pane and border before a new set, if any, is
        // built, so switching from FRAME to PLAIN_DIALOG also changes the border.
        if ("windowDecorationStyle".equals(e.getPropertyName())) {
            uninstallDecorations();
            if (root.getWindowDecorationStyle() != JRootPane.NONE) {
                installDecorations();
            }
        } else if ("ancestor".equals(e.getPropertyName()) && titlePane != null) {
            // A root pane added to another parent moves the mouse handler to that window; without
            // a title pane nothing is listened to.
            installWindowListeners();
        }
    }

    private void installDecorations() {
        LookAndFeel.installBorder(root, BORDER_KEYS[root.getWindowDecorationStyle()]);
        titlePane = new PelrabexTitlePane(root, this);
        root.getLayeredPane().add(titlePane, JLayeredPane.FRAME_CONTENT_LAYER);
        savedLayout = root.getLayout();
        root.setLayout(new DecoratedLayout());
        installWindowListeners();
        root.revalidate();
        root.repaint();
    }

    private void uninstallDecorations() {
        // The guard makes this a no-op when nothing is decorated, so uninstallUI and
        // propertyChange may call it at any time.
        if (titlePane == null) {
            return;
        }
        uninstallWindowListeners();
        root.getLayeredPane().remove(titlePane);
        titlePane = null;
        root.setLayout(savedLayout);
        savedLayout = null;
        LookAndFeel.uninstallBorder(root);
        root.revalidate();
        root.repaint();
    }

    private void installWindowListeners() {
        // Detaching first keeps the handler from being registered twice or staying on a former
        // window.
        uninstallWindowListeners();
        window = root.getParent() instanceof Window ? (Window) root.getParent() : null;
        if (window != null) {
            window.addMouseListener(mouseHandler);
            window.addMouseMotionListener(mouseHandler);
        }
    }

    private void uninstallWindowListeners() {
        if (window != null) {
            window.removeMouseListener(mouseHandler);
            window.removeMouseMotionListener(mouseHandler);
            window = null;
        }
    }

    /**
     * Title pane, menu bar and content pane from top to bottom inside the border; layered pane
     * and glass pane fill the inside.
     */
    private class DecoratedLayout implements LayoutManager {

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        /**
         * Width is the widest of the visible title pane, menu bar and content pane, height their
         * sum, plus the insets; widths 300, 200, 250 and heights 24, 20, 150 with 4-pixel insets
         * give 308 by 202.
         */
        private Dimension size(Container parent, boolean preferred) {
            JRootPane rp = (JRootPane) parent;
            Insets insets = rp.getInsets();
            int width = 0;
            int height = 0;
            for (Component c : new Component[] {titlePane, rp.getJMenuBar(), rp.getContentPane()}) {
                if (c != null && c.isVisible()) {
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    width = Math.max(width, d.width);
                    height += d.height;
                }
            }
            return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return size(parent, true);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return size(parent, false);
        }

        @Override
        public void layoutContainer(Container parent) {
            JRootPane rp = (JRootPane) parent;
            Insets insets = rp.getInsets();
            int w = rp.getWidth() - insets.left - insets.right;
            int h = rp.getHeight() - insets.top - insets.bottom;
            // The layered and glass panes share the inside; title pane, menu bar and content pane
            // sit in the layered pane, so their y starts at 0 there.
            rp.getLayeredPane().setBounds(insets.left, insets.top, w, h);
            rp.getGlassPane().setBounds(insets.left, insets.top, w, h);
            int y = 0;
            if (titlePane != null) {
                int th = titlePane.getPreferredSize().height;
                titlePane.setBounds(0, 0, w, th);
                y += th;
            }
            if (rp.getJMenuBar() != null && rp.getJMenuBar().isVisible()) {
                int mh = rp.getJMenuBar().getPreferredSize().height;
                rp.getJMenuBar().setBounds(0, y, w, mh);
                y += mh;
            }
            // The content pane takes the rest, never a negative height: a 300-high root pane with
            // 4-pixel insets, a 24-pixel title and a 20-pixel menu bar leaves 292, so content
            // starts at 44 and is 248 high.
            rp.getContentPane().setBounds(0, y, w, Math.max(0, h - y));
        }
    }

    /**
     * Moves the window while the title pane is dragged and resizes it while its border is dragged.
     */
    private class WindowMouseHandler extends MouseInputAdapter {

        /**
         * -1 means no drag; DEFAULT_CURSOR (0) means the title pane is dragged to move the window;
         * a resize cursor tells which edges the drag moves.
         */
        private int dragCursor = -1;
        /**
         * Each drag event is measured against these press values, not against the previous event.
         */
        private Point pressScreen;
        private Rectangle pressBounds;

        private boolean isResizable() {
            // A maximized frame counts as not resizable, and windows other than frames and dialogs
            // never are.
            return window instanceof Frame ? ((Frame) window).isResizable()
                    && (((Frame) window).getExtendedState() & Frame.MAXIMIZED_BOTH) == 0
                    : window instanceof java.awt.Dialog && ((java.awt.Dialog) window).isResizable();
        }

        /**
         * The resize cursor for a point on the border, the default cursor inside it.
         */
        private int cursorAt(Point p) {
            // The border strip is as wide as the root pane's insets, measured in from the window's
            // edges; with 5-pixel insets a point at (2, 2) is north and west and gets
            // NW_RESIZE_CURSOR.
            Insets insets = root.getInsets();
            boolean west = p.x < insets.left;
            boolean east = p.x >= window.getWidth() - insets.right;
            boolean north = p.y < insets.top;
            boolean south = p.y >= window.getHeight() - insets.bottom;
            if (!isResizable() || !(west || east || north || south)) {
                return Cursor.DEFAULT_CURSOR;
            }
            if (north) {
                return west ? Cursor.NW_RESIZE_CURSOR : east ? Cursor.NE_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR;
            }
            if (south) {
                return west ? Cursor.SW_RESIZE_CURSOR : east ? Cursor.SE_RESIZE_CURSOR : Cursor.S_RESIZE_CURSOR;
            }
            return west ? Cursor.W_RESIZE_CURSOR : Cursor.E_RESIZE_CURSOR;
        }

        private boolean onTitlePane(MouseEvent e) {
            // The event point is in the coordinates of the component that received it, so it is
            // converted to the title pane's before the hit test.
            Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), titlePane);
            return titlePane.contains(p);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (window != null) {
                window.setCursor(Cursor.getPredefinedCursor(cursorAt(e.getPoint())));
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // While a drag is in progress the cursor is kept, since the pointer may leave the
            // window during a resize.
            if (window != null && dragCursor < 0) {
                window.setCursor(Cursor.getDefaultCursor());
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (window == null || titlePane == null) {
                return;
            }
            int cursor = cursorAt(e.getPoint());
            // A press on the inside that is not on the title pane starts no drag.
            if (cursor != Cursor.DEFAULT_CURSOR || onTitlePane(e)) {
                dragCursor = cursor;
                pressScreen = e.getLocationOnScreen();
                pressBounds = window.getBounds();
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (dragCursor < 0) {
                return;
            }
            int dx = e.getXOnScreen() - pressScreen.x;
            int dy = e.getYOnScreen() - pressScreen.y;
            if (dragCursor == Cursor.DEFAULT_CURSOR) {
                // A maximized frame is not moved by dragging its title pane.
                if ((window instanceof Frame) && (((Frame) window).getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) {
                    return;
                }
                window.setLocation(pressBounds.x + dx, pressBounds.y + dy);
                return;
            }
            Rectangle r = new Rectangle(pressBounds);
            Dimension min = window.getMinimumSize();
            boolean west = dragCursor == Cursor.W_RESIZE_CURSOR || dragCursor == Cursor.NW_RESIZE_CURSOR
                    || dragCursor == Cursor.SW_RESIZE_CURSOR;
            boolean east = dragCursor == Cursor.E_RESIZE_CURSOR || dragCursor == Cursor.NE_RESIZE_CURSOR
                    || dragCursor == Cursor.SE_RESIZE_CURSOR;
            boolean north = dragCursor == Cursor.N_RESIZE_CURSOR || dragCursor == Cursor.NW_RESIZE_CURSOR
                    || dragCursor == Cursor.NE_RESIZE_CURSOR;
            boolean south = dragCursor == Cursor.S_RESIZE_CURSOR || dragCursor == Cursor.SW_RESIZE_CURSOR
                    || dragCursor == Cursor.SE_RESIZE_CURSOR;
            // East and south edges only change the size, never below the window's minimum size.
            if (east) {
                r.width = Math.max(min.width, pressBounds.width + dx);
            }
            if (south) {
                r.height = Math.max(min.height, pressBounds.height + dy);
            }
            // Dragging a west or north edge keeps the opposite edge fixed: with x 100 and width
            // 400, dx 50 gives width 350 at x 150; if the minimum width is 380, the width stops at
            // 380 and x at 120.
            if (west) {
                r.width = Math.max(min.width, pressBounds.width - dx);
                r.x = pressBounds.x + pressBounds.width - r.width;
            }
            if (north) {
                r.height = Math.max(min.height, pressBounds.height - dy);
                r.y = pressBounds.y + pressBounds.height - r.height;
            }
            window.setBounds(r);
            window.validate();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            dragCursor = -1;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2 && window instanceof Frame && titlePane != null && onTitlePane(e)
                    && ((Frame) window).isResizable()) {
                Frame frame = (Frame) window;
                // XOR toggles the maximized bits, so a normal frame is maximized and a maximized
                // one restored.
                frame.setExtendedState(frame.getExtendedState() ^ Frame.MAXIMIZED_BOTH);
            }
        }
    }
}
