/*
 * Look-and-feel delegate for toggle buttons. It paints a white fill, or a light grey one under
 * rollover, and when the button is selected lays a solid selection colour over that fill.
 * BasicButtonUI then draws the pressed shade, icon, text and focus on top. installDefaults also
 * sets a fill border and turns on rollover. A static listener watches the enabled property and
 * resets that border. main opens a small demo frame with four toggle buttons.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import se.pelrabex.mt.tools.URLS;

public class PelrabexToggleButtonUI extends BasicButtonUI {

    private final Handler handler = new Handler();

    public static ComponentUI createUI(JComponent c) {
        // A new delegate per component, each with its own listener instance.
        return new PelrabexToggleButtonUI();
    }

    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        // installProperty sets rolloverEnabled only when the client has not set it explicitly;
        // rollover must be on for the rollover fill in paint to appear.
        LookAndFeel.installProperty(b, "rolloverEnabled", Boolean.TRUE);
        // Replaces whatever border the button had with the fill border in the selection colour.
        b.setBorder(new PelrabexFillBorder(UIColorScheme.PELRABEX_SELECTION,1));
        b.addPropertyChangeListener(handler);
    }

    protected void uninstallDefaults(AbstractButton b) {
        super.uninstallDefaults(b);
        b.removePropertyChangeListener(handler);
    }

    public void paint(Graphics g, JComponent c) {
        // Works on a copy so colour and composite changes do not leak into super.paint, which
        // draws on the original graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        AbstractButton button = (AbstractButton) c;
        // Background fill is skipped when the content area is not filled, but the selection fill
        // below is still painted.
        if (button.isContentAreaFilled()) {
            Color color = Color.WHITE;
            if (button.getModel().isRollover()) {
                color = new Color(245,245,245);
            }
            g2.setColor(color);
            g2.fill(g2.getClip());
        }
        if (button.isSelected()) {
            Composite comp = g2.getComposite();
            // Alpha 1 makes the selection colour fully opaque, so it covers the white or rollover
            // fill.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1f));
            g2.setColor(UIColorScheme.PELRABEX_SELECTION);
            g2.fill(g2.getClip());
            g2.setComposite(comp);
        }
        g2.dispose();
        super.paint(g, c);
    }

    protected void paintButtonPressed(Graphics g, AbstractButton b) {
        // BasicButtonUI calls this only while the model is armed and pressed, before icon and
        // text. It covers the whole button, selection fill included.
        g.setColor(new Color(235,235,235));
        g.fillRect(0,0,b.getWidth(),b.getHeight());
    }


    protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect,
            Rectangle textRect, Rectangle iconRect) {
        super.paintFocus(g, b, viewRect, textRect, iconRect);
    }

    private static class Handler implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            AbstractButton b = (AbstractButton) evt.getSource();
            // Only the enabled property is handled; other property names fall through untouched.
            switch (evt.getPropertyName()) {
                case "enabled":
                    // Only a PelrabexFillBorder is replaced; a border of another type is left as
                    // the client set it.
                    if (b.getBorder() instanceof PelrabexFillBorder) {
                        if (Boolean.TRUE.equals(evt.getNewValue())) {
                            b.setBorder(new PelrabexFillBorder(UIColorScheme.PELRABEX_SELECTION,1));
                        } else {
                            b.setBorder(new PelrabexFillBorder(UIColorScheme.PELRABEX_SELECTION,1));
                        }
                    }
                    break;
            }
        }
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                try {
                    // Any failure while setting either look and feel is rethrown unchecked, which
                    // ends the demo.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    UIManager.setLookAndFeel(new PelrabexLookAndFeel());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }

                // setup the default L&F on JFrame to use a Pelrabex decoration when
                // displayed
                javax.swing.JFrame.setDefaultLookAndFeelDecorated(true);
                JFrame frame = new JFrame();

                frame.setTitle("2c8 Modeling Tool");
                frame.getContentPane().setLayout(new FlowLayout());

                // The four buttons cover enabled and disabled, each as plain text and as selected
                // with an icon.
                JToggleButton button = new JToggleButton("Button A");
                frame.getContentPane().add(button);
                button = new JToggleButton("Button B");
                button.setEnabled(false);
                frame.getContentPane().add(button);
                button = new JToggleButton("Button C");
                button.setIcon(new ImageIcon(URLS.createURL("icon:ui/1")));
                button.setSelected(true);
                frame.getContentPane().add(button);
                button = new JToggleButton("Button D");
                button.setEnabled(false);
                button.setIcon(new ImageIcon(URLS.createURL("icon:ui/1")));
                button.setSelected(true);
                frame.getContentPane().add(button);

                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(300, 300);
                frame.setLocationRelativeTo(null);

                frame.setVisible(true);
            }
        });
    }
}
