/*
 * Shows list elements as captioned, pre-scaled images that flow left to right and wrap, and draws
 * the selection as a translucent rounded rectangle that glides and fades between cells.
 * setImageFor scales and stores an image per element, and the private renderer looks that image up
 * for each cell, together with the caption from the text renderer. Selection changes and component
 * events call updateSelectionBounds, which sets the target rectangle and alpha and restarts a
 * Trident timeline. The timeline drives setSelectionBounds and setSelectionAlpha, and
 * paintComponent draws whatever those hold on top of the cells.
 */
package se.pelrabex.mt.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.swing.SwingRepaintCallback;
import org.pushingpixels.trident.callback.TimelineCallbackAdapter;
import org.pushingpixels.trident.ease.Spline;
import org.pushingpixels.trident.interpolator.PropertyInterpolator;

import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.text.UITextRenderer;

/**
 *
 * A list showing images in a "flowed" layout.
 */
public class UIImageList extends JList implements ListSelectionListener, ComponentListener
{
  /**
   * Animates the selection overlay. It is created once in init and restarted by
   * updateSelectionBounds; its duration in milliseconds comes from m_animLen.
   */
  private Timeline m_timeline;
  private int m_animLen = 200;

  /**
   * Scaled images keyed by list element, so lookups rely on the element's equals and hashCode.
   * Elements without an entry render as a caption only.
   */
  private Map<Object, Image> m_images = new HashMap<>();
  private Dimension m_imageSize = new Dimension(100, 100);

  private int m_selectionBorderWidth = 1;
  private int m_selectionBorderRoundness = 0;
  private Color m_selectionBorderColor = UIColorScheme.PELRABEX_IMAGE_LIST_BORDER_COLOR;

  /**
   * Rectangle actually painted by paintComponent; the timeline replaces it with interpolated
   * values through setSelectionBounds.
   */
  private Rectangle m_selectionBounds = new Rectangle(0, 0, 100, 120);

  /**
   * Start and end of the bounds animation. Both objects are registered with the timeline in init
   * and are only changed in place with setBounds, never reassigned.
   */
  private Rectangle m_currentSelectionBounds = new Rectangle(0, 0, 0, 0);
  private Rectangle m_newSelectionBounds = new Rectangle(0, 0, 0, 0);
  /**
   * Produces the caption under each image; the default uses the element's toString.
   */
  private UITextRenderer m_textRenderer = new UITextRenderer()
  {
    @Override
    public String render(Object object)
    {
      return object.toString();
    }
  };

  /**
   * Current overlay opacity, 0 to 1, used as the composite alpha in paintComponent; it starts
   * invisible.
   */
  private float m_selAlpha = 0.f;
  /**
   * Target opacity: 1 when a cell is selected, 0 when none is. The interpolator in init reads this
   * field directly on every pulse.
   */
  private float m_newSelAlpha = 1.f;


  public UIImageList()
  {
    // Together with a visible row count of -1, cells flow left to right and wrap to fit the
    // list width.
    super.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    super.setVisibleRowCount(-1);
    // super is called here because this class's own setCellRenderer ignores its argument.
    super.setCellRenderer(new ImageRenderer());

    // Mostly transparent white (alpha 60 of 255), because it is painted as an overlay on top of
    // the cells.
    setSelectionBackground(new Color(255, 255, 255, 60));
    setSelectionForeground(Color.black);
    setOpaque(true);
    // Single selection keeps the overlay to one rectangle, since updateSelectionBounds tracks only
    // getSelectedIndex.
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    addListSelectionListener(this);
    addComponentListener(this);
    // updateSelectionBounds dereferences m_timeline, so init has to run before any selection or
    // component event is handled.
    init();
  }


  @Override
  public String getToolTipText()
  {
    return super.getToolTipText();
  }


  /**
   * Copies the image into an ARGB buffer at its own size, then scales that buffer to m_imageSize
   * with bicubic interpolation. The result is stored under the element, replacing any earlier
   * image for it; the list is not repainted here.
   */
  public void setImageFor(Object object, Image image)
  {
    // We have to do this crap in order
    // to downscale the image. Grr!
    BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bi.createGraphics();
    g.drawImage(image, 0, 0, null);
    g.dispose();

    bi = UIImageUtils.getScaledInstance(bi,
                           m_imageSize.width,
                           m_imageSize.height,
                           RenderingHints.VALUE_INTERPOLATION_BICUBIC, true);
    m_images.put(object, bi);
  }


  /**
   * Affects only images passed to setImageFor afterwards. The caller's Dimension is kept by
   * reference, so later changes to it also apply to later scaling.
   */
  public void setImageSize(Dimension imageSize)
  {
    this.m_imageSize = imageSize;
  }


  public Dimension getImageSize()
  {
    return m_imageSize;
  }


  public Image getImageFor(Object object)
  {
    return m_images.get(object);
  }


  public void setTextRenderer(UITextRenderer textRenderer)
  {
    this.m_textRenderer = textRenderer;
  }

  //==========================================
  // Block setting of renderer. It is set to
  // be the internal renderer.
  //==========================================
  @Override
  public void setCellRenderer(ListCellRenderer cellRenderer){}


  /**
   * super paints the cells first, then the overlay goes on top. The fill and the border share one
   * composite, so the border fades with m_selAlpha as well; at alpha 0 no part of the overlay
   * shows.
   */
  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);

    // Works on a copy, so the composite, hints and stroke set below do not carry over into the
    // caller's Graphics.
    Graphics2D g2 = (Graphics2D)g.create();

    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_selAlpha));
    g2.setColor(getSelectionBackground());
    g2.fillRoundRect(m_selectionBounds.x, m_selectionBounds.y, m_selectionBounds.width, m_selectionBounds.height, m_selectionBorderRoundness, m_selectionBorderRoundness);

    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setColor(m_selectionBorderColor);
    g2.setStroke(new BasicStroke(m_selectionBorderWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g2.drawRoundRect(m_selectionBounds.x, m_selectionBounds.y, m_selectionBounds.width, m_selectionBounds.height, m_selectionBorderRoundness, m_selectionBorderRoundness);

    g2.dispose();
  }


  /**
   * The timeline calls this with interpolated rectangles under the property name
   * "selectionBounds". It does not repaint; the repaint callback added in init does that.
   */
  public void setSelectionBounds(Rectangle selectionBounds)
  {
    this.m_selectionBounds = selectionBounds;
  }


  /**
   * Timeline setter for the "selectionAlpha" property.
   */
  public void setSelectionAlpha(float alpha)
  {
    this.m_selAlpha = alpha;
  }


  public Rectangle getSelectionBounds()
  {
    return this.m_selectionBounds;
  }


  /**
   * Read by the timeline's fromCurrent, so each fade starts from the alpha shown at that moment.
   */
  public float getSelectionAlpha()
  {
    return this.m_selAlpha;
  }

  // ================================================
  // List selection listener implementation
  // ================================================
  @Override
  public void setForeground(Color fg)
  {
    super.setForeground(fg);
    // Forwards the colour to the renderer, so captions drawn by its shared label follow the list's
    // foreground.
    ImageRenderer im = (ImageRenderer)getCellRenderer();

    if (im != null)
    {
      im.setForeground(fg);
    }
  }


  @Override
  public void valueChanged(ListSelectionEvent e)
  {
    // Skips intermediate events while a selection is still being adjusted, so the overlay animates
    // once per finished change.
    if (!e.getValueIsAdjusting())
    {
      updateSelectionBounds();
    }
  }

  // ================================================
  // Component listener implementation
  // ================================================

  @Override
  public void componentResized(ComponentEvent e)
  {
    // Resizing reflows the wrapped cells, so the selected cell's bounds can change.
    updateSelectionBounds();
  }


  @Override
  public void componentMoved(ComponentEvent e)
  {
    updateSelectionBounds();
  }


  @Override
  public void componentShown(ComponentEvent e)
  {
    updateSelectionBounds();
  }


  @Override
  public void componentHidden(ComponentEvent e){}


  /**
   * Sets the animation target from the selected cell, or a fade-out point when nothing is
   * selected, then restarts the timeline toward that target.
   */
  private void updateSelectionBounds()
  {
    int index = getSelectedIndex();

    if (index > -1)
    {
      m_newSelectionBounds.setBounds(this.getCellBounds(index, index));
      m_newSelAlpha = 1.f;
    }
    else
    {
      // With no selection, the target collapses to a zero-size point at the middle and fades out.
      // Example: width 200 gives x 100.
      m_newSelectionBounds.setBounds(this.getWidth() / 2, this.getHeight() / 2, 0, 0);
      m_newSelAlpha = 0.f;
    }

    // Cancelling first stops a running animation so that play can start over.
    // m_currentSelectionBounds is updated only when a run reaches DONE.
    if (!m_timeline.isDone())
    {
      m_timeline.cancel();
    }
    m_timeline.play();

  }


  private void init()
  {
    // The timeline targets this list, so the property names resolve to its selectionBounds and
    // selectionAlpha accessors.
    m_timeline = new Timeline(this);
    m_timeline.setDuration(m_animLen);
    m_timeline.addPropertyToInterpolate("selectionBounds", m_currentSelectionBounds, m_newSelectionBounds);
    // The value passed to to() is fixed here at 1, so the interpolator ignores its to argument and
    // reads m_newSelAlpha on each pulse. Example: going from 1 toward a new target of 0, position
    // 0.25 gives 1 + (0 - 1) * 0.25 = 0.75.
    m_timeline.addPropertyToInterpolate(Timeline.<Float>property("selectionAlpha").fromCurrent().to(m_newSelAlpha)
      .interpolatedWith(new PropertyInterpolator<Float>()
      {
        @Override
        public Class getBasePropertyClass()
        {
          return Float.class;
        }

        @Override
        public Float interpolate(Float from, Float to, float timelinePosition)
        {
          return from + (m_newSelAlpha - from) * timelinePosition;
        }
      }));
    // Non-linear easing applied to the timeline position before the interpolators see it.
    m_timeline.setEase(new Spline(0.8f));
    // Repaints the list on each pulse so paintComponent shows the interpolated overlay.
    m_timeline.addCallback(new SwingRepaintCallback(this));
    m_timeline.addCallback(new TimelineCallbackAdapter()
    {
      @Override
      public void onTimelineStateChanged(Timeline.TimelineState oldState, Timeline.TimelineState newState, float durationFraction, float timelinePosition)
      {
        if (newState.equals(Timeline.TimelineState.DONE))
        {
          // Makes the finished target the starting point of the next animation.
          m_currentSelectionBounds.setBounds(m_newSelectionBounds);
        }
      }
    });
    // The tooltip shows the text after the last '/' of the element under the mouse, e.g.
    // "photos/cat.png" gives "cat.png". Elements without a '/' get no tooltip, because it is
    // cleared first.
    this.addMouseMotionListener(new MouseMotionAdapter()
    {
      @Override
      public void mouseMoved(MouseEvent e)
      {
        JList l = (JList)e.getSource();
        ListModel m = l.getModel();
        int index = l.locationToIndex(e.getPoint());
        l.setToolTipText(null);

        if (index > -1)
        {
          String s = m.getElementAt(index).toString();

          if (s.lastIndexOf("/") > -1)
            l.setToolTipText(s.substring(s.lastIndexOf("/")+1));
        }
      }
    });
  }

  // ======================================
  // Renderer
  // ======================================

  private class ImageRenderer extends DefaultListCellRenderer
  {
    /**
     * One label is reused for every cell. Each call overwrites its font, text and icon and returns
     * the label itself, not this renderer. isSelected and cellHasFocus are unused, because the
     * selection is shown by the overlay in paintComponent.
     */
    private JLabel imageLabel;

    public ImageRenderer()
    {
      imageLabel = new JLabel();
      imageLabel.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
    }


    @Override
    public void setForeground(Color fg)
    {
      super.setForeground(fg);
      // imageLabel is still null if this runs from the superclass constructor.
      if (imageLabel != null)
      {
        imageLabel.setForeground(fg);
      }
    }


    @Override
    public Component getListCellRendererComponent(
      JList list, Object value,
      int index,
      boolean isSelected,
      boolean cellHasFocus)
    {
      imageLabel.setFont(UIImageList.this.getFont());
      imageLabel.setText(m_textRenderer.render(value));

      // Elements without a stored image get their icon cleared, so an icon from a previously
      // rendered cell does not carry over on the shared label.
      if (m_images.get(value) != null)
      {
        // A new HiDpiIcon wraps the stored, already scaled image on every render.
        HiDpiIcon icon = new HiDpiIcon(new Image[]{m_images.get(value)});
        imageLabel.setIcon(icon);
      }
      else
      {
        imageLabel.setIcon(null);
      }

      imageLabel.setHorizontalAlignment(JLabel.CENTER);
      imageLabel.setVerticalAlignment(JLabel.CENTER);
      imageLabel.setHorizontalTextPosition(JLabel.CENTER);
      // Places the caption centred below the image.
      imageLabel.setVerticalTextPosition(JLabel.BOTTOM);

      return imageLabel;
    }
  }
}
