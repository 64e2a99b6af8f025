/*
 * Left-side border for text components that paints a shaded gutter, a thin separator line and row
 * numbers counted from 1. paintBorder asks getNumRows how many numbers to draw. getBorderInsets
 * reserves the gutter plus a gap so the text starts to its right. Both methods throw
 * IllegalArgumentException for components that are not JTextComponents.
 */
package se.pelrabex.mt.queries.lists;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;

import javax.swing.border.Border;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainView;
import javax.swing.text.View;

import se.pelrabex.mt.ui.laf.UIColorScheme;

public class LineNumberBorder implements Border {

    private Font font;
    private int insetLeft;
    private int spaceToText;
    private Paint fg;
    private Paint bg;
    private Paint thin;

    public LineNumberBorder() {
        // Font.decode builds the logical Monospaced font at its default style and size.
        this.font = Font.decode("Monospaced");
        this.insetLeft = 30;
        this.spaceToText = 5;
        bg = new Color(240, 240, 240);
        fg = Color.BLACK;
        thin = UIColorScheme.MAIN_COLOR_MEDIUM;
    }

    public LineNumberBorder(Paint bgPaint, Paint fgPaint, Paint thinBorderPaint) {
        this.font = Font.decode("Monospaced");
        this.insetLeft = 30;
        this.spaceToText = 5;
        bg = bgPaint;
        fg = fgPaint;
        thin = thinBorderPaint;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        if (c instanceof JTextComponent textComp) {
            int rows = getNumRows(textComp);
            Graphics2D g2 = (Graphics2D) g;
            g2.setPaint(bg);
            // A stroke as wide as the gutter, drawn along its centre at x+15, fills the whole
            // strip from x to x+30.
            g2.setStroke(new BasicStroke(insetLeft));
            g2.drawLine(x + insetLeft / 2, y, x + insetLeft / 2, y + height);
            g2.setPaint(thin);
            g2.setStroke(new BasicStroke(1));
            g2.drawLine(x + insetLeft, y, x + insetLeft, y + height);
            g2.setPaint(fg);
            g2.setFont(font);
            int rowHeight = textComp.getFontMetrics(textComp.getFont()).getHeight();
            // The first baseline sits at the text font's ascent and each number moves down one
            // text line height, so the numbers follow the rows of the component's own font.
            int vertPos = y + textComp.getFontMetrics(textComp.getFont()).getAscent();
            for (int i = 1; i <= rows; i++) {
                g2.drawString(Integer.valueOf(i).toString(), x, vertPos);
                vertPos += rowHeight;
            }
        } else {
            throw new IllegalArgumentException("This border is only applicable on JTextComponents.");
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        if (c instanceof JTextComponent textComp) {
            // A 30 px gutter plus a 5 px gap gives a 35 px left inset.
            return new Insets(0, insetLeft + spaceToText, 0, 0);
        } else {
            throw new IllegalArgumentException("This border is only applicable on JTextComponents.");
        }
    }

    @Override
    public boolean isBorderOpaque() {
        return true;
    }

    private int getNumRows(JTextComponent c) {
        // A PlainView counts rows from the component height; other views sum the child views of
        // each paragraph.
        View rootView = c.getUI().getRootView(c).getView(0);
        if (rootView instanceof PlainView) {
            int compHeight = c.getHeight();
            int lineHieght = c.getFontMetrics(c.getFont()).getHeight();
            // Counts the lines that fit, not the lines the document holds, e.g. 300 px tall with
            // 15 px lines gives 20.
            return compHeight / lineHieght;
        } else {
            int cnt = rootView.getViewCount();
            int rowCount = 0;
            for (int paragraphIndex = 0; paragraphIndex < cnt; paragraphIndex++) {
                View paragraphView = rootView.getView(paragraphIndex);
                // Each child of a paragraph view is one displayed row, so a wrapped paragraph adds
                // several numbers.
                rowCount += paragraphView.getViewCount();
            }
            return rowCount;
        }
    }
}
