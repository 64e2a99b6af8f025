/*
 * Draws a fixed-width card with a painted title header and a scrolling vertical column of content
 * below it. The constructor reserves a transparent strip of headerSize pixels at the top.
 * paintComponent fills the header, separator, border and title behind that strip. When
 * getSettingsActions returns actions, a gear button in the strip opens them in a popup. Content
 * lives in an inner VerticalLayout panel inside a scroll pane and is changed through addAction,
 * addContent, removeAllContent and revalidateContent. Every standard add overload throws, so
 * nothing can be placed next to the header or the scroll pane.
 */
package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A panel with a title and a vertical list of panels or links.
 *
 */
public class UIColumnPanel extends JPanel
{
    /**
     * Used only for the gear button's tooltip text.
     */
    private final ResourceBundle bundle=ResourceBundle.getBundle("UIStrings",Locale.getDefault());
    
    public static final int MAX_WIDTH=300;
    public static final int PADDING=15;
    
    /**
     * Height both of the transparent top strip and of the painted header, so both areas line up.
     */
    private final int headerSize=27;
    private final int cornerRadius=10;
    
    private final Color borderColor=UIColorScheme.DASHBOARD_DEFAULT_BORDER;
    private final Color headerColor=UIColorScheme.DASHBOARD_DEFAULT_HEADER;
    
    private final String title;
    private final JScrollPane sp;
    
    protected final JPanel content;
    
    public UIColumnPanel(String title)
    {
        this.title=title;
        setFont(getFont().deriveFont(Font.BOLD,16f));
        setBorder(BorderFactory.createEmptyBorder(PADDING,PADDING,PADDING,PADDING));
        setOpaque(false);
        setBackground(Color.WHITE);
        
        setMaximumSize(new Dimension(MAX_WIDTH,Integer.MAX_VALUE));
        setPreferredSize(new Dimension(MAX_WIDTH,100));
        
        setLayout(new BorderLayout());
        
        JPanel topDummy=new JPanel();
        topDummy.setOpaque(false);
        // Under BorderLayout NORTH the width is stretched, so only the height of headerSize
        // matters.
        topDummy.setPreferredSize(new Dimension(1,headerSize));
        topDummy.setLayout(new BorderLayout());

        JPanel p=new JPanel();
        p.setOpaque(false);
        topDummy.add(p,BorderLayout.CENTER);
        
        // Subclasses override this, but it runs inside this constructor before their own field
        // initializers, so an override must not rely on its own fields.
        List<Action> settingsActions=getSettingsActions();
        if(!settingsActions.isEmpty())
        {
            topDummy.add(createSettingsComponent(settingsActions),BorderLayout.EAST);
        }
        
        // super.add is needed because this class's own add overloads all throw.
        super.add(topDummy,BorderLayout.NORTH);
        
        content=new JPanel(new VerticalLayout());
        content.setOpaque(false);

        // Content wider than the viewport is clipped, not scrolled sideways.
        sp=new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Scrolls 20 pixels per arrow click or wheel step.
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.setViewportView(content);
        sp.getViewport().setBackground(Color.WHITE);
        sp.setBorder(BorderFactory.createEmptyBorder(5,2,2,2));
        sp.setOpaque(false);
        super.add(sp,BorderLayout.CENTER);
    }
    
    protected List<Action> getSettingsActions()
    {
        return new ArrayList<Action>();
    }
    
    protected JScrollPane getScrollPane()
    {
        return sp;
    }
    
    @Override
    protected void paintComponent(Graphics g)
    {
        // Works on a copy so that the hint and colour changes do not leak to other painting; the
        // copy is disposed at the end.
        Graphics2D g2=(Graphics2D)g.create();
        Insets insets=getInsets();
                
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        
        // The area inside the PADDING border; for example, a 300x200 panel gives a 270x170
        // rectangle at (15,15).
        Rectangle bounds=new Rectangle(
            insets.left,
            insets.top,
            getWidth()-insets.left-insets.right,
            getHeight()-insets.top-insets.bottom);
        
        // The panel is non-opaque, so Swing paints no background; this fills it here.
        g2.setColor(getBackground());
        g2.fillRect(bounds.x,bounds.y,bounds.width,bounds.height);

        g2.setColor(headerColor);
        g2.fillRoundRect(bounds.x,bounds.y,bounds.width+1,headerSize,cornerRadius,cornerRadius);
        g2.fillRect(bounds.x,bounds.y,bounds.width,headerSize);
        
        g2.setColor(borderColor);
        // Separator line along the bottom edge of the header.
        g2.drawLine(bounds.x,bounds.y+headerSize,bounds.x+bounds.width,bounds.y+headerSize);
        
        g2.setColor(borderColor);
        g2.drawRect(bounds.x,bounds.y,bounds.width,bounds.height);
        
        g2.addRenderingHints(MTRenderingHints.getDesktopRenderingHints());
        
        g2.setColor(UIColorScheme.PELRABEX_GRAY_DARK);
        
        FontMetrics fm=g.getFontMetrics(getFont());
        // Centres the baseline in the header. With headerSize 27 and ascent 16, y = bounds.y + 13
        // + 8 - 1 = bounds.y + 20.
        int y=bounds.y+headerSize/2+fm.getAscent()/2-1;
        
        // The title is indented by cornerRadius, which is 10 pixels.
        g2.drawString(title,bounds.x+cornerRadius,y);
        g2.dispose();
    }
    
    public UIHyperlinkLabel addAction(Action action,Icon icon)
    {
        // The given icon replaces the action's SMALL_ICON that addAction(action) set.
        UIHyperlinkLabel ret=addAction(action);
        ret.setIcon(icon);
        
        return ret;
    }
    
    public UIHyperlinkLabel addAction(Action action)
    {
        // The action's NAME must be a String, or the cast throws ClassCastException.
        UIHyperlinkLabel label=new UIHyperlinkLabel((String)action.getValue(Action.NAME));
        label.setAction(action);
        label.setIcon((Icon)action.getValue(Action.SMALL_ICON));
        // A left inset of 20 indents links under the header.
        label.setBorder(BorderFactory.createEmptyBorder(5,20,5,10));
        label.setFont(label.getFont().deriveFont(Font.PLAIN,15f));
        
        content.add(label);
        // Lays the new label out at once; addContent does not revalidate, so callers of addContent
        // need revalidateContent.
        content.revalidate();
        
        return label;
    }
    
    public void addContent(JComponent c)
    {
        content.add(c);
    }
    
    public void removeAllContent()
    {
        content.removeAll();
        content.revalidate();
    }
    
    public void revalidateContent()
    {
        content.revalidate();
        repaint();
    }
    
    @Override
    public Component add(Component comp)
    {
        // Direct children would sit beside the header and scroll pane, so all add overloads reject
        // them.
        throw new IllegalStateException("Use addContent()");
    }
    
    @Override
    public void add(Component comp,Object constraints)
    {
        throw new IllegalStateException("Use addContent()");
    }
    
    @Override
    public Component add(Component comp,int index)
    {
        throw new IllegalStateException("Use addContent()");
    }
    
    @Override
    public Component add(String name,Component comp)
    {
        throw new IllegalStateException("Use addContent()");
    }
    
    @Override
    public void add(Component comp,Object constraints,int index)
    {
        throw new IllegalStateException("Use addContent()");
    }
    
    private JComponent createSettingsComponent(List<Action> actions)
    {
        JButton button=new JButton(new AbstractAction("",new HiDpiIcon(URLS.createURL("icon:t16/gearwheel.png")))
        {
            {
                putValue(Action.SHORT_DESCRIPTION,bundle.getString("StartPage.settings"));
            }
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                JButton btn=(JButton)e.getSource();
                // The popup is rebuilt on each click from the same actions list given at
                // construction.
                JPopupMenu menu=new JPopupMenu();
                
                actions.stream().forEach(action->menu.add(action));
                // Opens just below the button's left edge.
                menu.show(btn,0,btn.getHeight());
            }
        });
        
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setPreferredSize(new Dimension(24,24));
        
        // BorderLayout EAST stretches to full header height; this wrapper keeps the button at
        // 24x24.
        final JPanel container=new JPanel(new FlowLayout(FlowLayout.LEFT,2,2));
        container.setOpaque(false);
        container.add(button);
        
        return container;
    }
}
