/*
 * Renders one model element as a rounded, clickable chip showing the viewer's icon and title. The
 * chip keeps the element's model index and reports it through the callback on every click. Its
 * border is its main state: solid for ordinary elements and dashed for partially selected ones.
 * Each has a hover variant with a highlighted background, swapped in on mouse enter and back on
 * mouse exit. A null element is shown as a loading placeholder that still reports clicks but never
 * changes its border.
 */
package se.pelrabex.mt.ui.chips.impl;

import static se.pelrabex.mt.ui.laf.UIColorScheme.PELRABEX_BORDER_COLOR;
import static se.pelrabex.mt.ui.laf.UIColorScheme.PELRABEX_BUTTON_DEFAULT_BUTTON_BORDER_COLOR;
import static se.pelrabex.mt.ui.laf.UIColorScheme.PELRABEX_GRAY_LIGHT;
import static se.pelrabex.mt.ui.laf.UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK;
import static se.pelrabex.mt.ui.laf.UIColorScheme.PELRABEX_ITEM_HOVER;
import static se.pelrabex.mt.ui.laf.UIColorScheme.PELRABEX_TEXT_COLOR;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;

public class Span<E> extends JPanel {
    private static final Logger LOG = Logger.getLogger(Span.class.getName());

    private final E element;
    /**
     * Fixed when the chip is made; Page rebuilds chips after every model change, which keeps this
     * value current.
     */
    private final int indexInModel;
    private final UIChecklistItemViewer<E> viewer;
    private final Consumer<Integer> chipTouched;

    private final JLabel titleLabel = new JLabel();
    private final JLabel infoLabel = new JLabel();

    /**
     * The outer empty border of 3 at top, bottom and right spaces the chips apart; the rounded
     * border paints the chip shape inside it, and the inner empty border pads the labels from its
     * edge.
     */
    private final Border unselectedBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(3, 0, 3, 3),
            BorderFactory.createCompoundBorder(
                    new RoundedBorder(1, PELRABEX_BORDER_COLOR, PELRABEX_GRAY_LIGHT),
                    BorderFactory.createEmptyBorder(1, 2, 2, 2)
            )
    );

    /**
     * Same as the unselected border, but with the hover background.
     */
    private final Border unselectedHoverBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(3, 0, 3, 3),
            BorderFactory.createCompoundBorder(
                    new RoundedBorder(1, PELRABEX_BORDER_COLOR, PELRABEX_ITEM_HOVER),
                    BorderFactory.createEmptyBorder(1, 2, 2, 2)
            )
    );

    /**
     * Puts 3 pixels between the chip's left edge and the title.
     */
    private final Border internalComponentsBorder = BorderFactory.createEmptyBorder(0, 3, 0, 0);

    /**
     * The zero border adds nothing, so this equals the 3-pixel left padding.
     */
    private final Border emptyInfoTitleBorder = BorderFactory.createCompoundBorder(
            internalComponentsBorder,
            BorderFactory.createEmptyBorder(0, 0, 0, 0)
    );

    /**
     * A dashed 2-pixel outline, 10 drawn and 5 skipped, marks a partially selected element. Its
     * inner padding is one pixel less than the solid border's, so both give 2, 3, 3, 3 in total
     * and the content does not shift.
     */
    private final Border partiallySelectedBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(3, 0, 3, 3),
            BorderFactory.createCompoundBorder(
                    new RoundedBorder(2, PELRABEX_BUTTON_DEFAULT_BUTTON_BORDER_COLOR, PELRABEX_GRAY_LIGHT, new float[]{10, 5}, 0),
                    BorderFactory.createEmptyBorder(0, 1, 1, 1)
            )
    );

    private final Border partiallySelectedHoverBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(3, 0, 3, 3),
            BorderFactory.createCompoundBorder(
                    new RoundedBorder(2, PELRABEX_BUTTON_DEFAULT_BUTTON_BORDER_COLOR, PELRABEX_ITEM_HOVER, new float[]{10, 5}, 0),
                    BorderFactory.createEmptyBorder(0, 1, 1, 1)
            )
    );

    public Span(E element, int indexInModel, UIChecklistItemViewer<E> viewer, Consumer<Integer> chipTouched) {
        this.element = element;
        this.indexInModel = indexInModel;
        this.viewer = viewer;
        this.chipTouched = chipTouched;

        initComponents();
    }

    private void initComponents() {
        this.titleLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        this.titleLabel.setForeground(PELRABEX_TEXT_COLOR);
        this.titleLabel.setFont(titleLabel.getFont().deriveFont(14F));
        this.titleLabel.setBorder(emptyInfoTitleBorder);
        // Labels are not opaque, so the chip background painted by RoundedBorder shows through
        // them.
        this.titleLabel.setOpaque(false);

        this.infoLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        this.infoLabel.setForeground(PELRABEX_GRAY_MEDIUM_DARK);
        this.infoLabel.setFont(this.infoLabel.getFont().deriveFont(12F));
        this.infoLabel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
        this.infoLabel.setOpaque(false);

        // Four columns with zero gaps and one centred row; the info column has the higher shrink
        // priority, so it narrows before the title when space runs out.
        setLayout(new MigLayout("fill, insets 0",
                "0[shrinkprio 1]0[shrinkprio 10]0[align right, grow]0[align right, grow]0",
                "0[align center]0"));

        // Width may shrink to 10 pixels but not below.
        add(titleLabel, "cell 0 0, w 10:pref:max");
        add(infoLabel, "cell 1 0, w 10:pref:max");

        // A null element gets placeholder text instead of viewer data, so the viewer is never
        // called with null.
        if (element != null) {
            titleLabel.setIcon(viewer.getIcon(element));
            titleLabel.setText(viewer.getTitle(element));
            // The initial border depends on whether the viewer marks the element partially
            // selected.
            setBorder(viewer.isPartiallySelected(element) ? partiallySelectedBorder : unselectedBorder);
            setToolTipText(viewer.getTooltip(element));
        } else {
            titleLabel.setText("Loading...");
            titleLabel.setIcon(null);
            titleLabel.setIcon(null);
            titleLabel.setBorder(emptyInfoTitleBorder);
            infoLabel.setText("");
            setBorder(unselectedBorder);
        }

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Reports the stored model index on any click, including on a placeholder chip.
                chipTouched.accept(indexInModel);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // The null check keeps placeholder chips from calling the viewer and from showing
                // hover.
                if (Span.this.element != null) {
                    setBorder(viewer.isPartiallySelected(Span.this.element) ? partiallySelectedBorder : unselectedBorder);
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                if (Span.this.element != null) {
                    setBorder(viewer.isPartiallySelected(Span.this.element) ? partiallySelectedHoverBorder : unselectedHoverBorder);
                }

            }
        });
    }


    /**
     * Border that fills a rounded rectangle with a background paint and strokes its outline over
     * it, so it draws the whole chip, not just an edge. JComponent paints the border after the
     * panel background and before the children, so the labels appear on top of this fill.
     */
    private static final class RoundedBorder implements Border {

        private final Insets insets;
        private final Paint paint;
        private final Paint backgroundPaint;
        private final Stroke stroke;

        public RoundedBorder(int thickness, Paint paint, Paint background) {
            // Solid outline of the given thickness.
            this(thickness, paint, background, new BasicStroke(thickness));
        }

        public RoundedBorder(int thickness, Paint paint, Paint background, float[] dash, float dash_phase) {
            // Dashed outline with square caps and mitred joins; the dash array alternates drawn
            // and skipped lengths.
            this(thickness, paint, background, new BasicStroke(thickness, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dash, dash_phase));
        }

        private RoundedBorder(int thickness, Paint paint, Paint background, Stroke basicStroke) {
            this.paint = paint;
            this.backgroundPaint = background;
            // The same thickness is reserved on all four sides.
            insets = new Insets(thickness, thickness, thickness, thickness);
            stroke = basicStroke;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setPaint(this.backgroundPaint);
            // The fill comes first so that the outline is drawn on top of it; both use corner arcs
            // of 5 pixels.
            g2.fillRoundRect(x, y, width, height, 5, 5);
            g2.setStroke(this.stroke);
            g2.setPaint(this.paint);
            g2.drawRoundRect(x, y, width, height, 5, 5);
        }

        public Insets getBorderInsets(Component c) {
            return insets;
        }

        public boolean isBorderOpaque() {
            // Not opaque, because the area outside the rounded corners stays unpainted.
            return false;
        }
    }
}
