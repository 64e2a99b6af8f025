/*
 * Shows a title as a bold white label inside a transparent panel, so whatever lies behind it shows
 * around the text; setTitle replaces the text later.
 */
package se.pelrabex.mt.ui.menu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.UISwingUtils;

/**
 * A titled separator line
 * 
 */
@SuppressWarnings("serial")
public class UITitledSeparator extends JPanel {
    private static Color FONT_COLOR = Color.WHITE;
    private JLabel label;
    private Font preferredFont;

    /**
     * Constructor
     * 
     * @param aTitle
     *            a title to display. May be null
     */
    public UITitledSeparator(String aTitle) {
        super();
        // A leading space pads the text; a null title becomes " null" through string
        // concatenation.
        this.label = new JLabel(" "+aTitle);
        this.preferredFont = new Font("Tahoma", Font.BOLD, 12);

        this.label.setOpaque(false);
        this.label.setForeground(FONT_COLOR);
        this.label.setFont(UISwingUtils.i18n(this.preferredFont));
        this.label.setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 10));
        setLayout(new BorderLayout());
        add(this.label, BorderLayout.CENTER);
        setOpaque(false);
    }

    public void setTitle(String title) {
        // Unlike the constructor, this adds no leading space.
        this.label.setText(title);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws nothing and skips super, so with the panel non-opaque only the child label paints.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.dispose();
    }
}
