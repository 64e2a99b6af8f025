/*
 * A JLabel that works as a link driven by an Action. A mouse release inside the label fires the
 * action. While it is enabled, hovering underlines the text through HTML and shows a hand cursor.
 * plainText keeps the unformatted text so exiting can restore it, and setText keeps it current.
 * setAction makes the label a property listener of the action, so the label's enabled state
 * follows the action.
 */
package se.pelrabex.mt.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JLabel;

/**
 * This class handles a label that works with actions just like other UI elements, 
 * and that has "hyperlink" look (underlined) if the cursor is over the label
 * 
 */

public class UIHyperlinkLabel extends JLabel implements PropertyChangeListener
{
    private Action action;
    /**
     * Text without the HTML underline wrapper; the hover handlers show it or wrap it.
     */
    private String plainText;
    
    public UIHyperlinkLabel()
    {
        this("");
    }
    
    public UIHyperlinkLabel(String text)
    {
        super(text);
        
        plainText=text;
        
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent e)
            {
                // The contains check ignores releases after dragging out of the label.
                if(action!=null && isEnabled() && e.getComponent().contains(e.getPoint()))
                {
                    ActionEvent evt=new ActionEvent(UIHyperlinkLabel.this,ActionEvent.ACTION_PERFORMED,null);
                    action.actionPerformed(evt);
                }
            }
            
            @Override
            public void mouseEntered(MouseEvent e)
            {
                if(action!=null && isEnabled())
                {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    // super.setText bypasses this class's override, so plainText is not replaced
                    // by the HTML version.
                    UIHyperlinkLabel.super.setText("<html><u>"+plainText+"</u></html>");
                    repaint();
                }
            }
            
            @Override
            public void mouseExited(MouseEvent e)
            {
                // Runs even when disabled, so an underline is cleared if the label was disabled
                // during hover.
                setCursor(Cursor.getDefaultCursor());
                UIHyperlinkLabel.super.setText(plainText);
                repaint();
            }
        });
    }
    
    @Override
    public void setText(String text)
    {
        this.plainText=text;
        super.setText(text);
    }
    
    public void setAction(Action action)
    {
        // Detaches from the previous action so it no longer changes this label's enabled state.
        if(this.action!=null)
        {
            this.action.removePropertyChangeListener(this);
        }
        this.action=action;
        if(action!=null)
        {
            action.addPropertyChangeListener(this);
            setEnabled(action.isEnabled());
        }else
        {
            // Without an action the label is disabled and shows no hover effect.
            setEnabled(false);
        }
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Reacts only to "enabled" changes from the current action.
        if(evt.getSource()==action && evt.getPropertyName().equals("enabled"))
        {
            setEnabled((Boolean)evt.getNewValue());
        }
    }
}
