/*
 * Provides an undecorated, transparent dialog whose content pane is framed by a UIBubbleBorder,
 * placed by show() at a point relative to an invoker. It closes through close(), the Enter and
 * Escape keys, the border's buttons or, when hideable, loss of focus. Every path ends in
 * setVisible(false). A component listener then calls exactly one of onHide, onConfirm or onCancel,
 * chosen from the hidden and confirmOnClose flags, and disposes the dialog. show() resets both
 * flags, so each showing starts undecided.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.UIBubbleBorder;
import se.pelrabex.mt.ui.UIWorkingGlassPane;

@SuppressWarnings("serial")
public abstract class UIPopup extends JDialog
{
    /**
     * Number of outstanding setBusy(true) calls; the glass pane is shown while it is above zero.
     */
    private int busyCount = 0;

    /**
     * Set when focus loss hid the popup; it is checked before confirmOnClose, so onHide wins.
     */
    private boolean hidden;

    /**
     * Set by close() and read by the hide listener: true selects onConfirm, false selects
     * onCancel.
     */
    private boolean confirmOnClose = false;

    /**
     * Only the border's confirm button reads this; the Enter key leaves an invalid popup open
     * either way.
     */
    private boolean closeOnValidationError = true;

    /**
     * Decides both auto-hiding on focus loss and modality.
     */
    private boolean hideable;

    private final UIBubbleBorder bubbles;

    /**
     * The shorter constructors fill in these defaults: no parent (resolved to a known window), no
     * buttons, hideable.
     */
    public UIPopup() {
        this(null);
    }

    public UIPopup(Window parent) {
        this(parent, false);
    }

    public UIPopup(boolean showButtons) {
        this(null, showButtons);
    }

    public UIPopup(Window parent, boolean showButtons) {
        this(parent, showButtons, true);
    }

    public UIPopup(boolean showButtons, boolean hideable) {
        this(null, showButtons, hideable);
    }

    public UIPopup(boolean showConfirmButton, boolean showCancelButton, boolean hideable) {
        this(null, showConfirmButton, showCancelButton, hideable);
    }

    public UIPopup(Window parent, boolean showButtons, boolean hideable) {
        this(parent, showButtons, showButtons, hideable);
    }

    public UIPopup(Window parent, boolean showConfirmButton, boolean showCancelButton, boolean hideable) {
        // A null parent becomes the active window, or else the first known window, or null when
        // there is none. Hideable popups are modeless; others are application-modal.
        super(parent == null ? getActiveWindow() : parent,
                hideable ? Dialog.ModalityType.MODELESS : Dialog.ModalityType.APPLICATION_MODAL);
        this.hideable = hideable;
        // APPLICATION_EXCLUDE keeps this dialog from being blocked by application-modal dialogs.
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        // Fully transparent colors on the root pane and the dialog, so the undecorated window
        // paints no opaque background of its own.
        getRootPane().setBackground(new Color(0, 0, 0, 0));
        setBackground(new Color(0, 0, 0, 0));

        addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                // Runs later on the event thread and re-reads hideable and visibility, so a popup
                // already closed or made non-hideable in the meantime is left alone.
                SwingUtilities.invokeLater(() -> {
                    if (UIPopup.this.hideable && UIPopup.this.isVisible()) {
                        // If a confirming close is pending, hidden stays false so the listener
                        // still runs onConfirm.
                        if (!confirmOnClose) {
                            hidden = true;
                        }
                        setVisible(false);
                    }
                });
            }
        });

        // Bound for the whole focused window, so Enter works from any child. Invalid input keeps
        // the popup open.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "confirm");
        getRootPane().getActionMap().put("confirm", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isInputValid()) {
                    close(true);
                }
            }
        });
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                // Example: focus loss after show gives onHide, close(true) or Enter gives
                // onConfirm, and Escape or close(false) gives onCancel.
                if (hidden) {
                    onHide();
                }
                else if (confirmOnClose) {
                    onConfirm();
                } else {
                    onCancel();
                }
                // The constructor sets DISPOSE_ON_CLOSE, so each hide releases the window unless
                // the close operation is changed.
                if (getDefaultCloseOperation() == DISPOSE_ON_CLOSE) {
                    dispose();
                }
            }
        });

        // The border receives the content pane and one flag for each button, and its button
        // callbacks route back into close().
        bubbles = new UIBubbleBorder((JComponent) getContentPane(), showConfirmButton, showCancelButton) {
            @Override
            protected void onCancel() {
                UIPopup.this.close(false);
            }

            @Override
            protected void onConfirm() {
                // Valid input confirms. Invalid input cancels when closeOnValidationError is true
                // (the default) and otherwise leaves the popup open.
                if (UIPopup.this.isInputValid()) {
                    UIPopup.this.close(true);
                } else if (closeOnValidationError) {
                    UIPopup.this.close(false);
                }
            }

            @Override
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                super.paintBorder(c, g, x, y, width, height);
            }
        };
        ((JPanel) getContentPane()).setBorder(bubbles);
        getRootPane().setBorder(null);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    public void setBorderColor(Color color) {
        this.bubbles.setBorderColor(color);
    }

    public void setBackgroundColor(Color color) {
        this.bubbles.setBackgroundColor(color);
    }

    /**
     * Sizing the root pane as well keeps it matched to the window at once rather than at the next
     * layout.
     */
    @Override
    public void setSize(Dimension d) {
        super.setSize(d);
        getRootPane().setSize(d);
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        getRootPane().setSize(width, height);
    }

    public void setPreferredArrowDirection(ShapeTools.Direction direction) {
        this.bubbles.setPreferredArrowDirection(direction);
    }

    /**
     * x and y go with the invoker to the border's setArrowPoint, which returns the screen location
     * used for the dialog.
     */
    public void show(Component invoker, int x, int y, boolean pack) {
        final Point arrowPoint = new Point(x, y);
        // Clears the outcome of any earlier showing, so a stale flag cannot pick the wrong
        // callback.
        this.hidden = false;
        this.confirmOnClose = false;
        // Packing comes before the location is computed, so the size is settled first.
        if (pack) {
            pack();
        }
        Point screenLocation = (getBorder()).setArrowPoint(invoker, arrowPoint);
        setLocation(screenLocation);
        setVisible(true);
    }

    public void show(Component invoker, int x, int y) {
        show(invoker, x, y, true);
    }

    /**
     * Uses no invoker.
     */
    public void show(int x, int y) {
        show(null, x, y);
    }

    /**
     * The flag is stored before hiding, because hiding triggers the listener that reads it.
     */
    public void close(boolean confirm) {
        this.confirmOnClose = confirm;
        setVisible(false);
    }

    /**
     * Keeps the arrow edge in place after a height change. With the arrow at the bottom, growth
     * from 100 to 140 pixels moves y from 500 to 460. Other directions keep the top edge fixed.
     */
    public void reposition(Rectangle oldBounds) {
        Point location = getLocation();
        Rectangle bounds = getBounds();
        final int yDiff = bounds.height - oldBounds.height;
        if (getBorder().getArrowDirection() == ShapeTools.Direction.BOTTOM) {
            location.y -= yDiff;
        }
        setLocation(location);
    }

    public void setConfirmButtonEnabled(boolean enable) {
        getBorder().setConfirmButtonEnabled(enable);
    }

    public void setCancelButtonEnabled(boolean enable) {
        getBorder().setCancelButtonEnabled(enable);
    }

    /**
     * Modality follows hideable as in the constructor. A dialog that is already visible may pick
     * up the new modality only after it is hidden and shown again.
     */
    public void setHideable(boolean hideable) {
        this.hideable = hideable;
        setModalityType(hideable ? Dialog.ModalityType.MODELESS : Dialog.ModalityType.APPLICATION_MODAL);
    }

    public void setCloseOnValidationError(boolean closeOnValidationError) {
        this.closeOnValidationError = closeOnValidationError;
    }

    private UIBubbleBorder getBorder() {
        return this.bubbles;
    }

    protected abstract void onConfirm();

    protected abstract void onCancel();

    protected abstract void onHide();

    /**
     * Subclasses override this to gate the Enter key and the border's confirm button.
     */
    protected boolean isInputValid() {
        return true;
    }

    /**
     * Calls nest: two true calls need two false calls before the glass pane hides. Extra false
     * calls reset the count to zero and hide it again.
     */
    protected void setBusy(boolean busy) {
        if (busy && ++busyCount == 1) {
            // The working glass pane is installed on first use and replaces any other glass pane.
            if (!(getGlassPane() instanceof UIWorkingGlassPane)) {
                final UIWorkingGlassPane workingGlassPane = new UIWorkingGlassPane(UIWorkingGlassPane.TickerType.MEDIUM);
                setGlassPane(workingGlassPane);
            }
            if (!getGlassPane().isVisible()) {
                getGlassPane().setVisible(true);
            }
        } else if (!busy && --busyCount <= 0) {
            getGlassPane().setVisible(false);
            busyCount = 0;
        }
    }

    /**
     * Returns the first active window, otherwise the first window the application knows, and null
     * when there are none.
     */
    private static Window getActiveWindow() {
        for (Window w : Window.getWindows()) {
            if (w.isActive()) {
                return w;
            }
        }
        return Window.getWindows().length == 0 ? null : Window.getWindows()[0];
    }

    /**
     * Demo: a popup trigger on a gray panel opens a hideable popup with both buttons and two
     * sample buttons at the mouse point.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                // If setting the look and feel fails, the default look and feel stays.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            }

            final JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().setLayout(new BorderLayout());
            final JPanel panel = new JPanel();
            panel.setBackground(Color.LIGHT_GRAY);
            frame.getContentPane().add(panel);

            final UIPopup popup = new UIPopup(true, true) {
                @Override
                protected void onCancel() {
                    // just a demo
                }

                @Override
                protected void onConfirm() {
                    // just a demo
                }

                @Override
                protected void onHide() {
                    // just a demo
                }
            };
            final JPanel content = new JPanel(new VerticalLayout());
            content.add(new JButton("A button"));
            content.add(new JButton("Another button"));
            popup.add(content);
            panel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Both press and release are checked, because platforms differ in which of
                    // them is the popup trigger.
                    if (e.isPopupTrigger()) {
                        showPopup(e);
                    }
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        showPopup(e);
                    }
                }

                private void showPopup(MouseEvent e) {
                    popup.show(panel, e.getX(), e.getY());
                }
            });
            frame.setSize(400,400);
            frame.setLocationRelativeTo(null);
            frame.setLocation(0, 0);
            frame.setVisible(true);
        });
    }
}
