/*
 * Combo box delegate that switches to its own heavyweight popup when the combo box ends up in a
 * top-level window with a translucent background. A hierarchy listener, added in installUI, waits
 * until the combo box has both a parent and a top-level ancestor, then checks the ancestor's
 * background alpha. If the background is translucent, it sets topLevelIsTranslucent and reinstalls
 * the UI so that createPopup runs again. With the flag set, createPopup returns a BasicComboPopup
 * whose popup menu UI hands out MyPopup, which places the list in a JWindow owned by the combo
 * box's window or by a fallback frame. The arrow button also gets a white line border, and main
 * opens a demo frame with three combo boxes.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.Popup;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.PopupMenuUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.BasicPopupMenuUI;
import javax.swing.plaf.basic.ComboPopup;

public class PelrabexComboBoxUI extends BasicComboBoxUI {
    /**
     * Set once the top-level background is found to be translucent, and never cleared in this
     * class. Only createPopup reads it.
     */
    private boolean topLevelIsTranslucent = false;

    public static ComponentUI createUI(final JComponent c) {
        return new PelrabexComboBoxUI();
    }

    @Override
    public void installUI(final JComponent c) {
        // The listener is added here and removed in uninstallUI, so a reinstall triggered by the
        // listener itself registers the same listener object again.
        c.addHierarchyListener(this.hierarchyListener);
        // super.installUI builds the popup through createPopup, so the flag's value at this point
        // decides which kind of popup is used.
        super.installUI(c);
    }

    @Override
    public void uninstallUI(final JComponent c) {
        super.uninstallUI(c);
        c.removeHierarchyListener(this.hierarchyListener);
    }

    @Override
    public void configureArrowButton() {
        super.configureArrowButton();
        // Guarded because the arrow button may be absent.
        if (this.arrowButton != null) {
            this.arrowButton.setBorder(BorderFactory.createLineBorder(Color.WHITE));
        }
    }

    @Override
    protected ComboPopup createPopup() {
        if (this.topLevelIsTranslucent) {
            return new BasicComboPopup(this.comboBox) {
                @Override
                public PopupMenuUI getUI() {
                    return new BasicPopupMenuUI() {
                        @Override
                        public Popup getPopup(final JPopupMenu popup, final int x, final int y) {
                            return new MyPopup(popup.getInvoker(), popup, x, y);
                        }
                    };
                }

                // With an empty updateUI, no delegate from UIManager is installed on this popup.
                @Override
                public void updateUI() {
                }
            };
        }
        else {
            return super.createPopup();
        }
    }

    /**
     * Popup that shows its contents in a HeavyWeightWindow created in reset. hide clears and
     * disposes that window, together with any DefaultFrame parent made when the owner had no
     * window.
     */
    private static class MyPopup extends Popup {
        private Component component;

        /**
         * Creates a <code>Popup</code> containing the specified
         * <code>contents</code> at the given location, in a heavy weight window
         * owned by the window of <code>owner</code>.
         *
         * @throws IllegalArgumentException
         *             if contents is <code>null</code>
         */
        protected MyPopup(final Component owner, final Component contents, final int x, final int y) {
            // Runs the empty constructor first, then rejects null contents before any window is
            // created.
            this();
            if (contents == null) {
                throw new IllegalArgumentException("Contents must be non-null");
            }
            this.reset(owner, contents, x, y);
        }

        /**
         * Creates a <code>Popup</code> without owner or contents.
         */
        protected MyPopup() {
        }

        /** {@inheritDoc} */
        @Override
        public void show() {
            final Component comp = this.getComponent();
            if (comp != null) {
                // Component.show is the deprecated form. On a HeavyWeightWindow it packs first and
                // stays hidden if the resulting size is empty.
                comp.show();
            }
        }

        /** {@inheritDoc} */
        @Override
        public void hide() {
            final Component comp = this.getComponent();
            if (comp instanceof JWindow) {
                // The contents are removed from the content pane so they are free to be added to
                // another window.
                comp.hide();
                ((JWindow)comp).getContentPane().removeAll();
            }
            this.dispose();
        }

        /**
         * Disposes of the popup window and of the fallback parent frame, if one
         * was created.
         */
        void dispose() {
            final Component comp = this.getComponent();
            // The window ancestor is read before disposing, because a DefaultFrame parent must be
            // disposed as well.
            final Window window = SwingUtilities.getWindowAncestor(comp);
            if (comp instanceof JWindow) {
                ((Window)comp).dispose();
            }
            if (window instanceof DefaultFrame) {
                window.dispose();
            }
        }

        /**
         * Resets the <code>Popup</code> to an initial state.
         */
        final void reset(final Component owner, final Component contents, final int ownerX, final int ownerY) {
            // The window is created only while none exists. In headless mode it stays null, and
            // the instanceof checks below skip all the work.
            if (this.getComponent() == null) {
                this.component = this.createComponent(owner);
            }
            final Component c = this.getComponent();
            if (c instanceof JWindow) {
                final JWindow window = (JWindow)this.getComponent();
                // The location is set from ownerX and ownerY as given, with no conversion.
                window.setLocation(ownerX, ownerY);
                window.getContentPane().add(contents, BorderLayout.CENTER);
                // invalidate followed by validate lays out the newly added contents before any
                // pack.
                window.invalidate();
                window.validate();
                if (window.isVisible()) {
                    // Pack again to resize to the contents' preferred size
                    this.pack();
                }
            }
        }

        /**
         * Packs the popup window to the preferred size of its contents.
         */
        private void pack() {
            final Component comp = this.getComponent();
            if (comp instanceof Window) {
                ((Window)comp).pack();
            }
        }

        /**
         * Returns the parent Window for the Component <code>owner</code>. If no
         * parent window can be found, a new <code>DefaultFrame</code> is
         * returned.
         */
        private Window getParentWindow(final Component owner) {
            // For example, an owner that is a JFrame is used as it is, a combo box inside a frame
            // yields that frame, and a null or unparented owner yields a new DefaultFrame.
            Window window = null;

            if (owner instanceof Window) {
                window = (Window)owner;
            }
            else if (owner != null) {
                window = SwingUtilities.getWindowAncestor(owner);
            }
            if (window == null) {
                window = new DefaultFrame();
            }
            return window;
        }

        /**
         * Creates the heavy weight window used as the popup, or null when
         * running headless.
         */
        private Component createComponent(final Component owner) {
            if (GraphicsEnvironment.isHeadless()) {
                return null;
            }
            return new HeavyWeightWindow(this.getParentWindow(owner));
        }

        /**
         * Returns the Component to use as the popup. This may return null.
         */
        private Component getComponent() {
            return this.component;
        }

        /**
         * Always-on-top, non-focusable popup window with a white background.
         */
        private static class HeavyWeightWindow extends JWindow {
            HeavyWeightWindow(final Window parent) {
                super(parent);
                // TOOLKIT_EXCLUDE keeps the popup from being blocked by modal dialogs. Being
                // non-focusable leaves keyboard focus with the combo box, and Type.POPUP marks the
                // window as a popup to the window system.
                this.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
                this.setFocusableWindowState(false);
                this.setType(Type.POPUP);
                this.setBackground(Color.WHITE);
                // setAlwaysOnTop may throw a SecurityException. In that case the window is used
                // without staying on top.
                try {
                    this.setAlwaysOnTop(true);
                }
                catch (final SecurityException e) {
                    // Ok, do nothing
                }
            }

            @Override
            public void update(final Graphics g) {
                // Calls paint directly, skipping the background clear that the inherited update
                // performs.
                this.paint(g);
            }

            /*
             * Only shown when packing gives it a non-empty size.
             */
            @Override
            @SuppressWarnings("deprecation")
            public void show() {
                this.pack();
                if (this.getWidth() > 0 && this.getHeight() > 0) {
                    super.show();
                }
            }
        }

        /**
         * Fallback parent frame used when the owner has no window.
         */
        static class DefaultFrame extends Frame {
        }
    }

    /**
     * The field initialiser runs when the delegate is constructed, so the listener exists before
     * installUI adds it.
     */
    private final HierarchyListener hierarchyListener = new HierarchyListener() {
        @Override
        public void hierarchyChanged(final HierarchyEvent e) {
            // Bitmask test on the change flags, so other hierarchy changes, such as a change in
            // showing state, are ignored.
            if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) == HierarchyEvent.PARENT_CHANGED) {
                // All three must be non-null. For example, a combo box that is not yet in a window
                // is skipped until a later parent change.
                if ((PelrabexComboBoxUI.this.comboBox != null) && (PelrabexComboBoxUI.this.comboBox.getTopLevelAncestor() != null)
                        && (PelrabexComboBoxUI.this.comboBox.getParent() != null)) {
                    // triggered after the combo box is added to a top level container
                    final Container ancestor = PelrabexComboBoxUI.this.comboBox.getTopLevelAncestor();
                    // getAlpha returns 0 to 255, so this test holds for any background that is not
                    // fully opaque.
                    if ((ancestor.getBackground() != null) && (ancestor.getBackground().getAlpha() < 255)) {
                        PelrabexComboBoxUI.this.topLevelIsTranslucent = true;
                        // reinstall the UI so that the popup is created again
                        final JComboBox cb = PelrabexComboBoxUI.this.comboBox;
                        PelrabexComboBoxUI.this.uninstallUI(PelrabexComboBoxUI.this.comboBox);
                        PelrabexComboBoxUI.this.installUI(cb);
                    }
                }
            }
        }
    };

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure to set either look and feel ends the demo with an unchecked
                    // exception.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    UIManager.setLookAndFeel(new PelrabexLookAndFeel());

                }
                catch (final Exception ex) {
                    throw new RuntimeException(ex);
                }

                JFrame.setDefaultLookAndFeelDecorated(true);
                final JFrame frame = new JFrame();
                frame.setTitle("2c8 Modeling Tool");
                frame.getContentPane().setLayout(new FlowLayout());
                // The first combo box is disabled and then re-enabled before it is shown, the
                // second stays enabled, and the third stays disabled.
                JComboBox combo = new JComboBox(new Object[] {"Item A", "Item B", "Item C"});
                combo.setPreferredSize(new Dimension(100, 20));
                combo.setEnabled(false);
                combo.setEnabled(true);
                frame.getContentPane().add(combo);
                combo = new JComboBox(new Object[] {"Item A", "Item B", "Item C"});
                combo.setPreferredSize(new Dimension(100, 20));
                frame.getContentPane().add(combo);
                combo = new JComboBox(new Object[] {"Item A", "Item B", "Item C"});
                combo.setEnabled(false);
                combo.setPreferredSize(new Dimension(100, 20));
                frame.getContentPane().add(combo);
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                frame.setSize(300, 300);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
