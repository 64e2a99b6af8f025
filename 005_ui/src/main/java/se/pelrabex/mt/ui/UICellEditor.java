/*
 * Starts editing a table's text cell only when the same cell value is clicked a second time within
 * two seconds, on F2, or when editing is started without a mouse or key event. The constructor
 * that takes the table adds two listeners: a table mouse listener that clears the remembered click
 * when a press misses an editable cell, and a focus listener that commits the edit when the text
 * field loses focus. isCellEditable stores the clicked value and time on each table mouse event
 * and compares them with the previous ones. With the check box and combo box constructors, table
 * stays null, so mouse events match none of the branches and return false.
 */
package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This class
 * - makes sure that cell editors are activated on the second click
 *
 */
public class UICellEditor extends DefaultCellEditor
{
    private JTextField textField=null;
    private long lastTime;
    private Object lastValue;
    private JTable table;
    
    public UICellEditor(JCheckBox box){super(box);}
    
    public UICellEditor(JComboBox box) {super(box);}
    
    public UICellEditor(final JTable table, JTextField textField)
    {
        super(textField);
        this.table = table;
        this.textField = textField;
        setClickCountToStart(1);
        
        table.addMouseListener(new MouseAdapter()
        {            
            @Override
            public void mousePressed(MouseEvent e)
            {
                // A press outside any editable cell, or outside all rows and columns, forgets the
                // last click, so the next click on an editable cell cannot pair with an older one.
                if(!isEditable(table,e.getPoint()))
                {
                    lastValue=null;
                    lastTime=0;
                }
            }
        });
        textField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e) {
                // Commits the typed value when focus moves elsewhere, so the edit is not left
                // open.
                stopCellEditing();
            }
        });
    }
    
    @Override
    public boolean isCellEditable(EventObject anEvent)
    {
        
        if(anEvent instanceof MouseEvent && anEvent.getSource()==table)
        {
            MouseEvent e = (MouseEvent) anEvent;
            Object previousValue=lastValue;
            lastValue = valueAt(table, e.getPoint());
            long previousTime=lastTime;
            // previousValue==lastValue compares references, so only the very same value object
            // matches. Clicks at t=1000 and t=2500 on one cell return true because 1500<2000,
            // while t=3500 would not. The second event of a fast double click has a click count of
            // 2, so it does not start editing.
            lastTime = System.currentTimeMillis();

            // editable when the same cell value is clicked again within two seconds
            return e.getClickCount()==1 && lastValue!=null && previousValue==lastValue && 
            (lastTime-previousTime)<2000;
        }
        else if(anEvent instanceof KeyEvent)
        {
            // Only F2 starts editing from the keyboard; any other key returns false.
            return ((KeyEvent) anEvent).getKeyCode()==KeyEvent.VK_F2;
        }
        else if(anEvent==null || anEvent instanceof ActionEvent){
            // JTable.editCellAt(row,column) passes a null event, so editing started from code is
            // always allowed.
            return true;
        }
        return false;
    }
    
    /**
     * Selects the whole text of a text field editor once it is shown
     * 
     */
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, 
        boolean isSelected, int row, int column)
    {
        Component c = super.getTableCellEditorComponent(table, value, isSelected, 
            row, column);
        if(c instanceof JTextField)
        {
            // Deferred until the current event is handled, after the table has added the editor
            // component.
            SwingUtilities.invokeLater(()->{
                ((JTextField)c).selectAll();
            });
        }
        
        return c;
    }
    
    private Object valueAt(JTable table, Point p)
    {
        int r = table.rowAtPoint(p);
        int c = table.columnAtPoint(p);
        // rowAtPoint and columnAtPoint return -1 outside the table, and null then makes
        // isCellEditable reject the click.
        return r==-1||c==-1 ? null : table.getValueAt(r, c);
    }
    
    private boolean isEditable(JTable table, Point p)
    {
        int r = table.rowAtPoint(p);
        int c = table.columnAtPoint(p);
        return r==-1||c==-1 ? false : table.isCellEditable(r, c);
    }
}
