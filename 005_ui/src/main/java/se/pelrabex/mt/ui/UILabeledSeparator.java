/*
 * Draws a label's text with a horizontal separator line filling the rest of the width to its
 * right. paintComponent sizes a private JSeparator to the space left after the text and margins,
 * paints it at mid-height, then lets JLabel paint the text over it.
 */
package se.pelrabex.mt.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JLabel;
import javax.swing.JSeparator;

public class UILabeledSeparator extends JLabel
{
  /**
   * Never added to a container and used only as a painter, so its bounds merely set the size it
   * draws at.
   */
  JSeparator sep = new JSeparator();
  private int leftSeparatorMargin = 10;
  private int rightSeparatorMargin = 10;

  public UILabeledSeparator()
  {
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    Graphics2D g2 = (Graphics2D)g.create();
    Rectangle clip = g2.getClipBounds();

    // This centres vertically on the whole component, not on the clip.
    int center = getHeight() / 2;

    // Width of the text in the current font. The line starts this many pixels, plus the left
    // margin, from the component's left edge.
    Rectangle2D stringBounds = getFontMetrics(getFont()).getStringBounds(getText(), g);

    int sepStart = (int)stringBounds.getWidth() + leftSeparatorMargin;
    // Example: width 300, text 80 wide, margins 10 and no insets. The line starts at 90 and is 300
    // - 90 - 0 - 0 - 10 = 200 wide, ending 10 pixels before the edge.
    sep.setBounds(0, 0, this.getWidth() - sepStart -
        getInsets().right -
        getInsets().left -
        rightSeparatorMargin,
        5);

    // Set rendering origin to end of label text plus
    // the left separator margin
    g2.translate(sepStart, center);
    sep.paint(g2);
    g2.dispose();

    super.paintComponent(g);
  }

  public void setSeparatorMargins(int separatorMargins)
  {
    this.leftSeparatorMargin = separatorMargins;
    this.rightSeparatorMargin = separatorMargins;
  }


  public void setLeftSeparatorMargin(int leftSeparatorMargin)
  {
    this.leftSeparatorMargin = leftSeparatorMargin;
  }

  public void setRightSeparatorMargin(int rightSeparatorMargin)
  {
    this.rightSeparatorMargin = rightSeparatorMargin;
  }


  /**
   * Returns only the left margin.
   */
  public int getSeparatorMargins()
  {
    return leftSeparatorMargin;
  }

}
