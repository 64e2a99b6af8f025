/*
 * Draws a custom window title bar for a root pane and runs the window's iconify, maximize, restore
 * and close commands. addNotify finds the owning window, reads its extended state and activation,
 * and attaches a window listener and a property listener. Those listeners, and each paint, feed
 * setState and setActive. setState rebuilds the east button panel only when the state value
 * changes. setActive recolours the pane, the root pane border and the buttons. The last applied
 * extended state is kept in the state field, and the iconify, maximize and restore commands build
 * the new frame state from that field, so they rely on it having been synced first.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.HorizontalLayout;

/**
 * Title bar for a root pane drawn by the Pelrabex look and feel. It fills its background, draws
 * the window title centred and the logo at the left edge, and keeps the window state buttons at
 * the east side in step with the owning window's extended state and activation.
 */
public class PelrabexTitlePane extends JComponent {

    /**
     * Owning window, set in addNotify and cleared in removeNotify. While it is null the title,
     * frame and button commands all act as if no window existed.
     */
    private Window window;
    private final JRootPane rootPane;
    private final PelrabexRootPaneUI rootPaneUI;
    /**
     * Drawn at the left edge of the bar on every paint.
     */
    private final Icon logo = new ImageIcon(getClass().getResource("/icons/small/mt_logo.png"));
    /**
     * Rebuilt from scratch by layoutWindowStatePanel whenever the button set must change.
     */
    private final JPanel windowStatePanel;

    // Actions used by the window state buttons.
    private Action iconifyAction;
    private Action maximizeAction;
    private Action restoreAction;
    private Action closeAction;

    private PropertyChangeListener propertyChangeListener;
    private WindowListener windowListener;

    // state
    private int state;
    /**
     * Read by the buttons' paint code to pick active or inactive shades.
     */
    private boolean windowActive;

    public PelrabexTitlePane(JRootPane rootPane, PelrabexRootPaneUI ui) {
        this.rootPane = rootPane;

        rootPaneUI = ui;

        // -1 matches no real extended state, so the first setState call always lays out the
        // buttons.
        state = -1;

        setLayout(new BorderLayout());
        setOpaque(true);
        setBackground(UIColorScheme.PELRABEX_TITLE_PANE);
        // Only the height of 32 matters; BorderLayout in the root pane stretches the width.
        setPreferredSize(new Dimension(1, 32));
        JPanel fill = new JPanel();
        fill.setOpaque(false);
        // Transparent filler so the pane's own painted background and title show through the
        // centre.
        add(fill, BorderLayout.CENTER);

        windowStatePanel = new JPanel(new BorderLayout());
        windowStatePanel.setOpaque(false);
        add(windowStatePanel, BorderLayout.EAST);

        createWindowStateActions();

        setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (getFrame() != null) {
            // Syncing on each paint catches state changes that arrived without a property event.
            // setState returns early when nothing changed, so this is cheap.
            setState(getFrame().getExtendedState());
        }

        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(getBackground());
        // Fills the clip rather than the bounds, so only the damaged area is repainted.
        g2.fill(g2.getClip());

        Toolkit tk = Toolkit.getDefaultToolkit();
        // Desktop text hints, when the toolkit provides them, make the title render like native
        // text.
        Map hints = (Map) tk.getDesktopProperty("awt.font.desktophints");
        if (hints != null) {
            g2.addRenderingHints(hints);
        }

        String title = getTitle();
        if (title != null) {
            JLabel label = new JLabel();
            Font f = label.getFont();
            // The font comes from a fresh JLabel's default, scaled to 15 points.
            f = f.deriveFont(15f);
            g2.setFont(f);

            g2.setColor(getForeground());

            FontMetrics fm = g2.getFontMetrics();
 
            // center the title in the pane
            int x = (getWidth() - fm.stringWidth(title)) / 2;
            // Baseline so the glyphs sit vertically centred. With height 32, ascent 14 and descent
            // 4, y = (32 + 14 - 4) / 2 = 21.
            int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
            
            g2.drawString(title, x, y);
        }

        int x = 0;
        int y = (getHeight() - logo.getIconHeight()) / 2;
        // The logo is painted after the title, so on a narrow bar it covers the title's left end.
        logo.paintIcon(null, g2, x, y);
    }

    public void addNotify() {
        super.addNotify();

        // Detaches from a window still held from an earlier addNotify before the ancestor is
        // looked up again, so listeners are never attached twice.
        uninstallListeners();

        window = SwingUtilities.getWindowAncestor(this);
        if (window != null) {
            if (window instanceof Frame) {
                setState(((Frame) window).getExtendedState());
            } else {
                // Dialogs and other non-Frame windows have no extended state and are treated as
                // normal.
                setState(Frame.NORMAL);
            }
            setActive(window.isActive());
            installListeners();
        }
    }

    public void removeNotify() {
        super.removeNotify();

        uninstallListeners();
        // Clearing the window makes later button presses and title lookups do nothing until the
        // pane is shown again.
        window = null;
    }

    private void installListeners() {
        if (window != null) {
            windowListener = createWindowListener();
            window.addWindowListener(windowListener);
            propertyChangeListener = createWindowPropertyChangeListener();
            window.addPropertyChangeListener(propertyChangeListener);
        }
    }

    private void uninstallListeners() {
        if (window != null) {
            // The listener fields are left as they are; installListeners replaces them with fresh
            // handlers.
            window.removeWindowListener(windowListener);
            window.removePropertyChangeListener(propertyChangeListener);
        }
    }

    private WindowListener createWindowListener() {
        return new WindowHandler();
    }

    private PropertyChangeListener createWindowPropertyChangeListener() {
        return new PropertyChangeHandler();
    }

    /**
     * Requests the Window to close by dispatching a
     * <code>WINDOW_CLOSING</code> event to it.
     */
    private void close() {
        Window w = getWindow();

        if (w != null) {
            // A closing event lets the window's default close operation and its own listeners
            // decide what happens, instead of disposing it here.
            w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        }
    }

    private void iconify() {
        Frame frame = getFrame();

        if (frame != null) {
            // OR keeps the maximized bits. From MAXIMIZED_BOTH (6), iconify yields 7, so restore
            // later returns to the maximized window.
            frame.setExtendedState(state | Frame.ICONIFIED);
        }
    }

    private void maximize() {
        Frame frame = getFrame();

        if (frame != null) {
            frame.setExtendedState(state | Frame.MAXIMIZED_BOTH);
        }
    }

    private void restore() {
        Frame frame = getFrame();

        if (frame == null) {
            return;
        }

        // Iconified takes priority. State 7 becomes 6, still maximized; state 6 becomes 0, normal.
        if ((state & Frame.ICONIFIED) != 0) {
            frame.setExtendedState(state & ~Frame.ICONIFIED);
        } else {
            frame.setExtendedState(state & ~Frame.MAXIMIZED_BOTH);
        }
    }

    private void setActive(boolean isActive) {
        windowActive = isActive;
        Color bg = isActive ? UIColorScheme.PELRABEX_TITLE_PANE : UIColorScheme.PELRABEX_GRAY_LIGHT;
        setBackground(bg);
        if (windowActive) {
            // Active windows get a line in the window-border colour. Inactive ones use the
            // background colour, so the line blends in. Below the title both cases add a 5 pixel
            // matte in the background colour on the left, bottom and right.
            rootPane.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(
                            UIColorScheme.PELRABEX_WINDOW_BORDER, 1),
                    BorderFactory.createMatteBorder(0, 5, 5, 5, bg)));
        } else {
            rootPane.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(bg, 1),
                    BorderFactory.createMatteBorder(0, 5, 5, 5, bg)));
        }
        setForeground(isActive ? UIColorScheme.PELRABEX_GRAY_DARK: UIColorScheme.PELRABEX_GRAY_DARK.brighter());
        // Repaints the whole root pane because the border and every button's shade depend on
        // windowActive.
        getRootPane().repaint();
    }

    private void createWindowStateActions() {
        // Each action's NAME and SMALL_ICON are read by WindowStateButton. The name also decides
        // which colour set the button paints with.
        iconifyAction = new AbstractAction("iconify",
                new ImageIcon(getClass().getResource("/icons/tiny/navigate_minus_white.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                iconify();
            }
        };

        restoreAction = new AbstractAction("restore",
                new ImageIcon(getClass().getResource("/icons/tiny/windows_white.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                restore();
            }
        };

        // Named "min"; any name other than "close" or "iconify" paints with the neutral grey set,
        // as "restore" does.
        maximizeAction = new AbstractAction("min",
                new ImageIcon(getClass().getResource("/icons/tiny/window_white.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                maximize();
            }
        };

        closeAction = new AbstractAction("close",
                new ImageIcon(getClass().getResource("/icons/tiny/close_white.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        };
    }

    private void layoutWindowStatePanel(int state) {
        Frame frame = getFrame();

        // remove all
        windowStatePanel.removeAll();

        // The strut under the buttons lifts them 7 pixels above the bottom of the bar.
        windowStatePanel.add(Box.createVerticalStrut(7), BorderLayout.SOUTH);

        JPanel buttonPanel = new JPanel(new HorizontalLayout());

        windowStatePanel.add(buttonPanel, BorderLayout.CENTER);

        // Only a resizable Frame gets iconify and maximize or restore. Dialogs and fixed-size
        // frames show the close button alone.
        if (frame != null && frame.isResizable()) {
            buttonPanel.add(new WindowStateButton(iconifyAction));
            // Tests both maximize bits, so a window maximized in one direction only also gets the
            // restore button.
            if ((state & Frame.MAXIMIZED_BOTH) != 0) {
                buttonPanel.add(new WindowStateButton(restoreAction));
            } else {
                buttonPanel.add(new WindowStateButton(maximizeAction));
            }
        }

        buttonPanel.add(new WindowStateButton(closeAction));

        // Needed because components were replaced after the panel was laid out.
        windowStatePanel.revalidate();
        windowStatePanel.repaint();
    }

    private void setState(int state) {
        setState(state, false);
    }

    /**
     * updateRegardless forces a rebuild when the button set depends on something other than the
     * state value, such as a resizable change. The field is stored only after the layout succeeds.
     */
    private void setState(int state, boolean updateRegardless) {
        if (this.state == state && !updateRegardless) {
            return;
        }

        layoutWindowStatePanel(state);

        this.state = state;
    }


    private String getTitle() {
        Window w = getWindow();

        if (w instanceof Frame) {
            return ((Frame) w).getTitle();
        } else if (w instanceof Dialog) {
            return ((Dialog) w).getTitle();
        }
        // Null means paintComponent draws no title.
        return null;
    }

    private Window getWindow() {
        return window;
    }

    private Frame getFrame() {
        Window w = getWindow();
        if (w instanceof Frame) {
            return (Frame) w;
        }
        return null;
    }

    private int getWindowDecorationStyle() {
        return getRootPane().getWindowDecorationStyle();
    }

    private class PropertyChangeHandler implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent pce) {
            String name = pce.getPropertyName();
            switch (name) {
                // Falls through to "state": a resizable change keeps the same extended state but
                // may add or remove buttons, hence the forced rebuild.
                case "resizable":

                case "state":
                    Frame frame = getFrame();

                    if (frame != null) {
                        setState(frame.getExtendedState(),true);
                    }
                    if ("resizable".equals(name)) {
                        getRootPane().repaint();
                    }
                    break;
                case "title":
                    repaint();
                    break;
                // Orientation and icon changes only need a relayout and repaint; any other
                // property name is ignored.
                case "componentOrientation":
                    revalidate();
                    repaint();
                    break;
                case "iconImage":
                    revalidate();
                    repaint();
                    break;
            }
        }
    }

    private class WindowHandler extends WindowAdapter {

        /**
         * Activation events are the only source of windowActive after addNotify.
         */
        public void windowActivated(WindowEvent ev) {
            setActive(true);
        }

        public void windowDeactivated(WindowEvent ev) {
            setActive(false);
        }
    }

    // a label acting as a button: a painted background with the action's
    // icon on top, highlighted while the mouse is over it
    private class WindowStateButton extends JLabel {

        /**
         * True while the pointer is over the label.
         */
        private boolean active;
        private String name;
        
        public WindowStateButton(Action action) {
            setText("");
            setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
            setIcon((Icon) action.getValue(Action.SMALL_ICON));
            name = (String) action.getValue(Action.NAME);
            addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    active = true;
                    repaint();
                }

                public void mouseExited(MouseEvent e) {
                    active = false;
                    repaint();
                }

                // The action fires only if the pointer is still over the label on release, so
                // pressing and dragging off cancels it.
                public void mouseReleased(MouseEvent e) {
                    if (active) {
                        action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                    }
                }
            });
        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            if ("close".equals(name)) {
                g2.setColor(new Color(180, 180, 180));
                if (!windowActive) {
                    g2.setColor(new Color(210, 210, 210));
                }
                // Base shade depends on window activation; on hover a 70 percent tint of the
                // button's colour is blended over it.
                g2.fill(g2.getClipBounds());
                if (active) {
                    Composite c = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
                    g2.setColor(new Color(230, 90, 90));
                    g2.fill(g2.getClipBounds());
                    g2.setComposite(c);
                }
            } else if ("iconify".equals(name)) {
                g2.getClip().getBounds();

                g2.setColor(new Color(210, 210, 210));
                if (!windowActive) {
                    g2.setColor(new Color(240, 240, 240));
                }
                g2.fill(g2.getClipBounds());
                if (active) {
                    Composite c = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
                    g2.setColor(UIColorScheme.PELRABEX_YELLOW);
                    g2.fill(g2.getClipBounds());
                    g2.setComposite(c);
                }
            } else {
                g2.getClip().getBounds();

                g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
                if (!windowActive) {
                    g2.setColor(new Color(230,230,230));
                }
                g2.fill(g2.getClipBounds());
                if (active) {
                    Composite c = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
                    g2.setColor(new Color(145, 194, 0));
                    g2.fill(g2.getClipBounds());
                    g2.setComposite(c);
                }
            }
            // Called last so the icon is painted over the custom background.
            super.paintComponent(g);
        }
    }
}
