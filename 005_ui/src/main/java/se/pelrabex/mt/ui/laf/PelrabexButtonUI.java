/*
 * Draws Swing buttons for this look and feel. It turns rollover on, gives each button a
 * PelrabexButtonBorder, fills or outlines the area inside a one-pixel inset according to the
 * rollover and pressed state, and paints disabled text in a configurable colour. A property
 * listener, added in installDefaults and removed in uninstallDefaults, swaps the colour of a
 * PelrabexFillBorder when the button is enabled or disabled. paint draws its background first and
 * then lets BasicButtonUI draw the pressed fill, icon and text on top. main opens a demo frame
 * with enabled and disabled buttons, with and without an icon.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import se.pelrabex.mt.tools.URLS;

public class PelrabexButtonUI extends BasicButtonUI {
    private final Handler handler = new Handler();
    private final Color disabledColor = new Color(200, 200, 200);

    /**
     * Creates a new delegate for each component, so each button is served by its own Handler
     * field.
     */
    public static ComponentUI createUI(final JComponent c) {
        return new PelrabexButtonUI();
    }

    @Override
    protected void installDefaults(final AbstractButton b) {
        super.installDefaults(b);
        // installProperty leaves rolloverEnabled unchanged if the application has already set it
        // on the button.
        LookAndFeel.installProperty(b, "rolloverEnabled", Boolean.TRUE);
        // Any border already on the button is replaced.
        b.setBorder(new PelrabexButtonBorder(b, 1));
        b.addPropertyChangeListener(this.handler);
    }

    @Override
    protected void uninstallDefaults(final AbstractButton b) {
        super.uninstallDefaults(b);
        b.removePropertyChangeListener(this.handler);
    }

    @Override
    public void paint(final Graphics g, final JComponent c) {
        // Drawing goes to a copy of the Graphics so its colour changes do not leak. The copy is
        // disposed before super.paint uses the original.
        final Graphics2D g2 = (Graphics2D)g.create();
        final AbstractButton button = (AbstractButton)c;
        if (button.isContentAreaFilled()) {
            g2.setColor(button.getModel().isRollover() ? UIColorScheme.PELRABEX_SELECTION : c.getBackground());
            // The 1-pixel inset leaves the outermost ring for the border. For example, an 80x24
            // button is filled from (1,1) over an area of 78x22.
            g2.fillRect(1, 1, c.getWidth() - 2, c.getHeight() - 2);
        }
        // Without a content area, only a rollover outline is drawn, in the selection colour.
        if (button.isContentAreaFilled() == false) {
            if (button.getModel().isRollover()) {
                g2.setColor(UIColorScheme.PELRABEX_SELECTION);
                g2.draw(new Rectangle(1, 1, button.getWidth() - 2, button.getHeight() - 2));
            }
        }
        g2.dispose();
        // BasicButtonUI draws the pressed state, icon and text after this background.
        super.paint(g, c);
    }

    @Override
    protected void paintButtonPressed(final Graphics g, final AbstractButton b) {
        // A button without a content area skips the press fill when the long client property is
        // set to any non-null value, and otherwise fills with the selection colour. Filled buttons
        // use a fixed RGB colour.
        if (b.isContentAreaFilled() == false) {
            if (b.getClientProperty("se.pelrabex.please.dont.paint.the.content.area.if.I.ask.you.to.not.paint.content.area") != null) {
                return;
            }
            g.setColor(UIColorScheme.PELRABEX_SELECTION);
        }
        else {
            g.setColor(new Color(240, 202, 90));
        }
        g.fillRect(1, 1, b.getWidth() - 2, b.getHeight() - 2);
    }

    @Override
    protected void paintFocus(final Graphics g, final AbstractButton b, final Rectangle viewRect, final Rectangle textRect,
            final Rectangle iconRect) {
        super.paintFocus(g, b, viewRect, textRect, iconRect);
    }

    @Override
    protected void paintText(final Graphics g, final AbstractButton b, Rectangle textRect, final String text) {
        if (b.isEnabled() == false) {
            // For disabled text, the rectangle is moved by +1,+1 and the draw call subtracts 1 on
            // both axes. The text therefore lands at the original x with its baseline at y plus
            // ascent; for example, x 10, y 4 and ascent 12 draw at (10,16).
            textRect = new Rectangle(textRect.x + 1, textRect.y + 1, textRect.width, textRect.height);
            final FontMetrics fm = g.getFontMetrics(b.getFont());
            final int mnemonicIndex = b.getDisplayedMnemonicIndex();
            // The colour is looked up in this order: the button's own client property if it is a
            // Color, then the UIManager default, then the fixed light gray field.
            final Object o = b.getClientProperty("Button.disabledForeground");
            Color c;
            if (o instanceof Color) {
                c = (Color)o;
            }
            else {
                c = UIManager.getColor("Button.disabledForeground");
            }
            if (c == null) {
                c = this.disabledColor;
            }
            g.setColor(c);
            // Passing the mnemonic index keeps the mnemonic underline on disabled text.
            BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, mnemonicIndex, textRect.x - 1, textRect.y + fm.getAscent() - 1);
        }
        else {
            super.paintText(g, (JComponent)b, textRect, text);
        }
    }

    private boolean isDefaultButton(final AbstractButton button) {
        return (button instanceof JButton) && ((JButton)button).isDefaultButton();
    }

    private static class Handler implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // The cast holds because the handler is added only to AbstractButton instances, in
            // installDefaults.
            final AbstractButton b = (AbstractButton)evt.getSource();
            // Only PelrabexFillBorder borders are swapped on an enabled change. Other borders
            // stay as they are.
            switch (evt.getPropertyName()) {
                case "enabled":
                    if (b.getBorder() instanceof PelrabexFillBorder) {
                        // An enabled button gets the medium gray fill border and a disabled one
                        // the light gray, each 1 pixel wide. A new border is created on every
                        // change.
                        if (Boolean.TRUE.equals(evt.getNewValue())) {
                            b.setBorder(new PelrabexFillBorder(UIColorScheme.PELRABEX_GRAY_MEDIUM, 1));
                        }
                        else {
                            b.setBorder(new PelrabexFillBorder(UIColorScheme.PELRABEX_GRAY_LIGHT, 1));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // The system look and feel is set first and then replaced by
                    // PelrabexLookAndFeel. A failure in either step ends the demo with an
                    // unchecked exception.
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
                // The demo buttons cover the enabled and disabled states, each with and without an
                // icon.
                JButton button = new JButton("Button A");
                frame.getContentPane().add(button);
                button = new JButton("Button B");
                button.setEnabled(false);
                frame.getContentPane().add(button);
                button = new JButton("Button C");
                button.setIcon(new ImageIcon(URLS.createURL("icon:ui/1")));
                frame.getContentPane().add(button);
                button = new JButton("Button D");
                button.setEnabled(false);
                button.setIcon(new ImageIcon(URLS.createURL("icon:ui/1")));
                frame.getContentPane().add(button);
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                frame.setSize(300, 300);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
