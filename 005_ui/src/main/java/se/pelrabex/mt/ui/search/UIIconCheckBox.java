/*
 * Paints a check box row by hand when the UI is a BasicRadioButtonUI: first the look-and-feel
 * check icon, then an optional extra icon, then the text, each placed left to right. setStaticIcon
 * stores the extra icon and asks for new layout and paint. getPreferredSize widens the size the UI
 * reports by the icon width plus the same 2 pixel gap the painting uses. With any other UI the
 * normal Swing painting and sizing are used.
 */
package se.pelrabex.mt.ui.search;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicRadioButtonUI;

import se.pelrabex.mt.tools.graphics.MTRenderingHints;

/**
 * A JCheckBox that shows an additional static icon.
 */
public class UIIconCheckBox extends JCheckBox {

    private Optional<Icon> icon = Optional.empty();

    /**
     * Cached metrics for the current font, used to place the text baseline; setFont keeps them in
     * step with the font.
     */
    private FontMetrics fontMetrics = getFontMetrics(getFont());


    public void setStaticIcon(final Icon icon) {
        // A null icon removes the extra icon; revalidate is needed because getPreferredSize
        // depends on whether an icon is present.
        this.icon = Optional.ofNullable(icon);
        revalidate();
        repaint();
    }

    @Override
    public void setFont(final Font aFont) {
        fontMetrics = getFontMetrics(aFont);
        super.setFont(aFont);
    }

    @Override
    protected void paintComponent(final Graphics g) {
        // The custom layout needs getDefaultIcon, which only a BasicRadioButtonUI offers.
        if (getUI() instanceof BasicRadioButtonUI == false) {
            super.paintComponent(g);
            return;
        }

        final BasicRadioButtonUI basicUI = (BasicRadioButtonUI) getUI();
        // Works on a copy so the changed hints, font and colour stay off the caller's Graphics;
        // the copy is disposed at the end.
        final Graphics2D g2d = (Graphics2D) g.create();
        
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        final Rectangle clip = g2d.getClipBounds();
        if ( isOpaque()) {
            g2d.setColor( getBackground());
            g2d.fillRect( clip.x, clip.y, clip.width, clip.height);
        }

        final Insets insets = getInsets();
        int currentX = insets.left;

        final Icon checkBoxIcon = basicUI.getDefaultIcon();
        // Centres the check icon vertically but never above the top inset, e.g. height 24, icon
        // 16, inset 2 gives y = max(2, 4) = 4.
        int y = Math.max( insets.top, (getHeight() - checkBoxIcon.getIconHeight()) / 2);
        checkBoxIcon.paintIcon( this, g2d, currentX, y);

        currentX += checkBoxIcon.getIconWidth() + getIconTextGap();

        if ( icon.isPresent()) {
            y = Math.max( insets.top, (getHeight() - icon.get().getIconHeight()) / 2);
            icon.get().paintIcon( this, g2d, currentX, y - 1);
            currentX += icon.get().getIconWidth() + 2;
        }

        g2d.setFont( getFont());
        final Color disabledColor = UIManager.getColor( "Label.disabledForeground");
        g2d.setColor( isEnabled() ? getForeground() : disabledColor);
        
        // Baseline that centres one text line, e.g. height 24, font height 16, ascent 12 gives (24
        // - 16) / 2 + 12 = 16.
        y = Math.max(insets.top, (getHeight() - fontMetrics.getHeight()) / 2 + fontMetrics.getAscent());

        // General antialiasing, used above for the icons, is switched off before the text is drawn
        // with the desktop rendering hints.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.addRenderingHints(MTRenderingHints.getDesktopRenderingHints());
        g2d.drawString( getText(), currentX + 4, y);

        g2d.dispose();
    }


    @Override
    public Dimension getPreferredSize() {
        final Dimension dim = super.getPreferredSize();
        // Adds room only when paintComponent does its own layout, matching the 2 pixel gap it
        // leaves after the icon.
        if ( getUI() instanceof BasicRadioButtonUI && icon.isPresent()) {
            dim.width += icon.get().getIconWidth() + 2;
            dim.height = Math.max( dim.height, icon.get().getIconHeight() + 4);
        }
        return dim;
    }
}
