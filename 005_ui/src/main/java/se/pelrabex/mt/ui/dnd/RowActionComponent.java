/*
 * Builds the fading strip of action buttons shown on a row. The constructor turns each RowAction
 * into a borderless, fixed-size button inside a white inner panel, and paint applies the current
 * opacity as an alpha composite so the whole strip fades together. The owner drives the fade
 * through setOpacity and setVisible, and the strip starts hidden and non-opaque.
 */
package se.pelrabex.mt.ui.dnd;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

class RowActionComponent extends JPanel {

    /**
     * Fixed at construction; paint only applies the alpha composite when at least one action
     * exists.
     */
    private final boolean hasActions;
    private float opacity = 1.0F;

    private static final int ICON_SIZE = 16;
    private static final int ACTION_SIZE = 20;

    /**
     * The default layout fills the space, with 5-pixel left and right insets and none at top and
     * bottom.
     */
    public RowActionComponent(List<RowAction> actions) {
        this(actions, "fill, ins 0 5 0 5");
    }

    public RowActionComponent(List<RowAction> actions, String layoutString) {

        JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.setBackground(Color.WHITE);
        super.setLayout(new MigLayout(layoutString));

        super.setVisible(false);
        super.setOpaque(false);

        for (int column = 0; column < actions.size(); column++) {

            RowAction action = actions.get(column);

            JButton button = new JButton();
            Action swingAction = new AbstractAction("", getRescaledIcon(action.getIcon())) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // The pointer location is converted from screen to button coordinates; when no
                    // pointer info is available, the action gets the fixed point (10, 10) instead.
                    PointerInfo p = MouseInfo.getPointerInfo();
                    Point point = new Point(10, 10);
                    if (p != null) {
                        point = p.getLocation();
                        SwingUtilities.convertPointFromScreen(point, button);
                    }
                    action.actionPerformed(point, button);
                }
            };

            String tooltip = action.getToolTip();
            button.setContentAreaFilled(false);
            button.setBorderPainted(false);
            button.setAction(swingAction);

            if (tooltip != null && !tooltip.isBlank()) {
                button.setToolTipText(tooltip);
            }

            // Each button is fixed at 20 by 20 pixels, leaving a margin around the 16-pixel icon.
            panel.add(button, " w " + ACTION_SIZE + "!, h " + ACTION_SIZE + "!");

        }

        super.add(panel);

        hasActions = !actions.isEmpty();
    }

    /**
     * An icon that is already 16 by 16 is painted directly. Any other size is rendered once, at
     * its own size, into an ARGB buffer and then drawn scaled to 16 by 16 with bicubic
     * interpolation; for example, a 32 by 32 icon is buffered at 32 by 32 and halved when painted.
     */
    private Icon getRescaledIcon(Icon delegate) {
        BufferedImage tmp = null;
        if (delegate.getIconWidth() != ICON_SIZE || delegate.getIconHeight() != ICON_SIZE) {
            tmp = new BufferedImage(delegate.getIconWidth(), delegate.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = tmp.createGraphics();
            delegate.paintIcon(RowActionComponent.this, g2, 0, 0); // Draw the icon
            g2.dispose();
        }

        final BufferedImage image = tmp;

        return new Icon() {

            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = ((Graphics2D) g);
                if (image == null) {
                    delegate.paintIcon(RowActionComponent.this, g2, x, y);
                }
                else {
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g2.drawImage(image, x, y, ICON_SIZE, ICON_SIZE, null);
                }
            }

            @Override
            public int getIconWidth() {
                return ICON_SIZE;
            }

            @Override
            public int getIconHeight() {
                return ICON_SIZE;
            }
        };
    }

    public void setOpacity(float opacity) {
        // Accepts 0.0 to 1.0 inclusive; the fade animations in RowComponent map their 0 to 100
        // progress onto this range.
        if (opacity < 0.0F || opacity > 1.0F) {
            throw new IllegalArgumentException("Opacity is outside bounds");
        }
        this.opacity = opacity;
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        if (hasActions) {
            g2.setComposite(AlphaComposite.SrcOver.derive(opacity));
        }
        super.paint(g2);
    }

}
