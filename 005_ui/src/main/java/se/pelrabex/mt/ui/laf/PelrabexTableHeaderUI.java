/*
 * Builds on the Basic table header UI. While installed, it replaces the header's default renderer
 * with its own, but only if that renderer came from the look and feel, and it restores the
 * original on uninstall. The renderer fills the rolled-over, selected or focused column with
 * half-transparent light orange and every other column with TableHeader.background, or light grey
 * when that key is missing. Each cell gets a border that draws only a right-hand divider and a
 * bottom line. Rollover changes repaint both the old and the new column so the highlight follows
 * the mouse.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.GeneralPath;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class PelrabexTableHeaderUI extends BasicTableHeaderUI {

    private final HeaderBorder border = new HeaderBorder();
    /**
     * The rollover colour is PELRABEX_ORANGE_LIGHT with alpha 128, about half opaque.
     */
    private final Color hoverBgColor
            = new Color(UIColorScheme.PELRABEX_ORANGE_LIGHT.getRed(),
                    UIColorScheme.PELRABEX_ORANGE_LIGHT.getGreen(),
                    UIColorScheme.PELRABEX_ORANGE_LIGHT.getBlue(), 128);
    private final Color headerBgColor;

    private TableCellRenderer originalHeaderRenderer;

    public PelrabexTableHeaderUI() {
        // The background is read once, here; createUI builds a new instance for each header, so
        // each header takes whatever value is in UIManager when its UI is created.
        Color c = UIManager.getColor("TableHeader.background");
        if (c == null) {
            headerBgColor = UIColorScheme.PELRABEX_GRAY_LIGHT;
        } else {
            headerBgColor = c;
        }
    }

    public static ComponentUI createUI(JComponent h) {
        return new PelrabexTableHeaderUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        // Only a UIResource renderer, one supplied by a look and feel, is replaced, so a renderer
        // set by the application is kept. The original is remembered so that uninstallUI can put
        // it back.
        originalHeaderRenderer = header.getDefaultRenderer();
        if (originalHeaderRenderer instanceof UIResource) {
            header.setDefaultRenderer(new DefaultRenderer());
        }
    }

    @Override
    public void uninstallUI(JComponent c) {
        // The original is restored only while this UI's renderer is still in place, so a renderer
        // the application installed in the meantime is left alone.
        if (header.getDefaultRenderer() instanceof DefaultRenderer) {
            header.setDefaultRenderer(originalHeaderRenderer);
        }
        super.uninstallUI(c);
    }

    @Override
    protected void rolloverColumnUpdated(int oldColumn, int newColumn) {
        header.repaint(header.getHeaderRect(oldColumn));
        header.repaint(header.getHeaderRect(newColumn));
    }

    /**
     * Header renderer that replaces the look and feel's default one, painting
     * the rollover background and the header border.
     */
    private class DefaultRenderer extends DefaultTableCellRenderer {

        DefaultRenderer() {
            setHorizontalAlignment(SwingConstants.LEADING);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column
            );

            // The rolled-over column comes from the outer UI's rollover tracking and is compared
            // with the view column being rendered.
            boolean isRollover = column == getRolloverColumn();
            setBackground((isRollover || isSelected || hasFocus) ? hoverBgColor : headerBgColor);
            setBorder(border);

            return this;
        }

        @Override
        public void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;

            // The whole cell is shifted half a pixel up and to the left before painting; the
            // border adds its own half-pixel offsets to position its 1px strokes.
            g2.translate(-0.5, -0.5);

            super.paint(g2);
        }
    }

    private class HeaderBorder implements Border {

        @Override
        public void paintBorder(Component c, Graphics g, int xPos, int yPos, int width, int height) {
            // The renderer is painted inside a CellRendererPane that belongs to the header, so the
            // border's grandparent is taken to be the JTableHeader.
            JTableHeader h = (JTableHeader) c.getParent().getParent();
            int cols = h.getColumnModel().getColumnCount();
            // The border's origin is converted into header coordinates to find which column is
            // being painted. For a cell at x 0 with width 100, the divider sits at 99.5, or at
            // 101.0 for the last column. The bottom line runs the full width at height minus 0.5.
            int xInHeader = SwingUtilities.convertPoint(c, xPos, yPos, h).x;
            int index = h.getColumnModel().getColumnIndexAtX(xInHeader);

            Graphics2D g2 = (Graphics2D) g.create();
            g2.setStroke(new BasicStroke(1f));
            g2.setPaint(UIColorScheme.PELRABEX_GRAY_MEDIUM);

            GeneralPath rect = new GeneralPath();
            final double woff = .5;
            final double x = xPos, y = yPos;

            if (cols - 1 == index) {
                rect.moveTo(x + width + 2.0 * woff, y);
                rect.lineTo(x + width + 2.0 * woff, y + height - woff);
            } else {
                rect.moveTo(x + width - woff, y);
                rect.lineTo(x + width - woff, y + height - woff);
            }
            rect.moveTo(x, y + height - woff);
            rect.lineTo(x + width, y + height - woff);
            g2.draw(rect);
            g2.dispose();
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // Every header cell gets 5px of padding on each side.
            return new Insets(5, 5, 5, 5);
        }

        @Override
        public boolean isBorderOpaque() {
            return true;
        }
    }

}
