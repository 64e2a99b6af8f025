/*
 * Paints a panel whose background can carry translucent diagonal lines spaced STEP_SIZE apart,
 * drawn after the normal panel background. The line positions are derived from the panel's screen
 * position, so the pattern does not shift with where the panel sits. Subclasses decide on each
 * paint whether to stripe by overriding isStriped.
 */
package se.pelrabex.mt.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A JPanel which can be optionally striped.
 */
public class UIStripedPanel extends JPanel
{
  /**
   * Spacing in pixels between successive lines, along both axes.
   */
  public final static int STEP_SIZE = 5;

  private Paint paint = UIColorScheme.PELRABEX_GRAY_LIGHT;
  private Stroke stroke = new BasicStroke(2);
  /**
   * Alpha of the stripe composite, from 0 (transparent) to 1 (opaque).
   */
  private float opacity = 0.5f;

  public UIStripedPanel()
  {
  }


  public UIStripedPanel(LayoutManager layout)
  {
    super(layout);
  }


  public void setPaint(Paint paint)
  {
    this.paint = paint;
  }


  public void setOpacity(float opacity)
  {
    this.opacity = opacity;
  }


  /**
   * Override this to implement your striping logic.
   */
  protected boolean isStriped()
  {
    return true;
  }


  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);

    Graphics2D g2 = (Graphics2D)g.create();

    if (isStriped())
    {
      g2.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setPaint(paint);
      g2.setStroke(stroke);
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));

      Point origin = calculateOrigin();

      // Each line runs from (x, bottom edge) to (right edge + 1, y). Because x and y rise
      // together, every line has the same slope and climbs 45 degrees up and to the right.
      int xBase = getWidth() + 1;
      int yBase = getHeight();

      // Example: a 100x40 panel with origin (3,3) starts at x = 3 + 3 - 40 = -34 and y = 3 + 3 -
      // 100 = -94, and lines are drawn until x reaches 101.
      int x = origin.x + origin.y - (getHeight());
      int y = origin.y + origin.x - (getWidth());

      while (x < xBase)
      {
        g2.drawLine(x, yBase, xBase, y);
        x += STEP_SIZE;
        y += STEP_SIZE;
      }
    }

    g2.dispose();
  }


  /**
   * This method calculates the closest origin for the component.
   * The purpose is to align the pattern mask on pixel-bound
   * screen origins, so the pattern appears independent of
   * component position.
   */
  private Point calculateOrigin()
  {
    Point componentOrigin = new Point(0,0);
    SwingUtilities.convertPointToScreen(componentOrigin, this);

    // Snaps the screen origin back along the diagonal by the same multiple of STEP_SIZE on both
    // axes, limited by the smaller coordinate. Example: screen origin (23,12) gives quotient
    // min(4,2) = 2, so screen point (10,10), which is (-13,-2) in panel coordinates.
    int quotient = componentOrigin.x / STEP_SIZE;
    quotient = Math.min(quotient, componentOrigin.y /  STEP_SIZE);

    Point p = new Point(quotient * STEP_SIZE, quotient * STEP_SIZE);
    SwingUtilities.convertPointFromScreen(p, this);

    return p;
  }
}
