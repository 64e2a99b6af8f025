/*
 * A heading bar that shows uppercase bold text over a thin underline, with optional clickable icon
 * actions on the right and an optional collapse toggle. setCollapsible and setCollapsed change
 * state only when the value differs. Each then calls updateCollapsedState, which swaps the arrow
 * icon, mouse listener and cursor, and fires a property change. The heading hides nothing itself;
 * owners listen for "collapsed" to show or hide their section. While collapsible, a click anywhere
 * on the panel flips collapsed.
 */
package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A label used as a heading for section titles
 *
 */
public class UIHeadingLabel extends JPanel
{
    /**
     * Read only when the constructor builds the underline border; later changes have no effect.
     */
    private Color color=UIColorScheme.MAIN_COLOR_MEDIUM;
    private final JLabel label;
    private final JPanel actionsPanel;
    
    private boolean collapsible;
    private boolean collapsed;
    private final MouseListener collapseListener;
    
    public UIHeadingLabel()
    {
        // Outer empty border leaves a 5-pixel gap under a 1-pixel underline.
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0,0,5,0),BorderFactory.createMatteBorder(0,0,1,0,color)));
        setOpaque(false);
        setLayout(new BorderLayout());
        
        add(label=new JLabel(),BorderLayout.CENTER);
        
        label.setFont(new Font("Verdana", Font.BOLD, 10));
        label.setForeground(UIColorScheme.PELRABEX_GRAY_DARK);

        actionsPanel=new JPanel(new HorizontalLayout());
        add(actionsPanel,BorderLayout.EAST);
        
        collapsed=false;
        collapsible=false;
        
        // Kept as one instance so updateCollapsedState can remove exactly this listener.
        collapseListener=new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e)
            {
                setCollapsed(!collapsed);
            }
        };
    }
    
    public void setText(String text)
    {
        // Upper-cased with the default locale; a null text throws NullPointerException.
        label.setText(text.toUpperCase());
    }
    
    public boolean isCollapsible()
    {
        return collapsible;
    }
    
    public void setCollapsible(boolean collapsible)
    {
        if(collapsible!=this.collapsible)
        {
            this.collapsible=collapsible;
            updateCollapsedState();
            
            // The old value is always the negation, since this only runs on a real change.
            firePropertyChange("collapsible",!collapsible,collapsible);
        }
    }
    
    public boolean isCollapsed()
    {
        return collapsed;
    }
    
    public void setCollapsed(boolean collapsed)
    {
        if(collapsed!=this.collapsed)
        {
            this.collapsed=collapsed;
            updateCollapsedState();
            
            firePropertyChange("collapsed",!collapsed,collapsed);
        }
    }
    
    public void addAction(HeadingAction action)
    {
        // An icon-only label, centred, with a hand cursor to show it is clickable.
        JLabel actionLabel=new JLabel("",action.getIcon(),JLabel.CENTER);
        actionsPanel.add(actionLabel);
        actionLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        actionLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // The point is relative to actionLabel, so an action can place a popup next to its
                // icon.
                action.performAction(actionLabel,e.getPoint());
            }
        });
    }
    
    private void updateCollapsedState()
    {
        if(collapsible)
        {
            if(collapsed)
            {
                label.setIcon(new HiDpiIcon(URLS.createURL("icon:ui/162")));
            }else
            {
                label.setIcon(new HiDpiIcon(URLS.createURL("icon:ui/163")));
            }
            // Removing before adding keeps a single registration, even though this runs on every
            // toggle.
            removeMouseListener(collapseListener);
            addMouseListener(collapseListener);
            
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }else
        {
            // Not collapsible: no arrow, no click toggle, normal cursor, whatever collapsed holds.
            label.setIcon(null);
            removeMouseListener(collapseListener);
            setCursor(Cursor.getDefaultCursor());
        }
    }
    
    /**
     * What addAction needs: an icon to show, and a callback that receives the clicked label and
     * point.
     */
    public interface HeadingAction
    {
        public void performAction(Component component,Point point);
        public Icon getIcon();
    }
}
