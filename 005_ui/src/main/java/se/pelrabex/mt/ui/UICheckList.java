package se.pelrabex.mt.ui;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ListModel;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import se.pelrabex.mt.ui.layouts.UIBoundedFlowLayout;

/**
 * The UI version of a list-box of checkboxes.
 */
public class UICheckList extends JComponent
{
    /**
     * The data.
     */
    private ListModel model;

    /**
     * Title label.
     */
    private JLabel titleLabel;

    /**
     * Font.
     */
    private Font font;

    /**
     * The formatter.
     */
    private Formatter formatter = new Formatter()
    {
        @Override
        public String toString(Object o)
        {
            // Null elements show as an empty label.
            return o != null ? o.toString() : "";
        }
    };

    /**
     * Create the list.
     * @param title  title label
     * @param icon  title icon
     */
    public UICheckList(String title, Icon icon)
    {
        this(new DefaultListModel(), title, icon);
    }

    /**
     * Create the list.
     * @param listModel the model for the list box.
     * @param title     the title
     * @param icon      the icon
     */
    public UICheckList(ListModel listModel, String title, Icon icon)
    {
        super.setLayout(new UIBoundedFlowLayout(500));

        titleLabel = new JLabel(title, icon, JLabel.LEFT);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 0));
        // Rows start with the title label's font.
        font = titleLabel.getFont();

        setModel(listModel);
    }

    /**
     * Gets the title font.
     * @return  the title font
     */
    public Font getFont()
    {
        return titleLabel.getFont();
    }

    /**
     * Sets the title font.
     * @param font  new font
     */
    public void setFont(Font font)
    {
        // Only rows created after this call use the new font; existing rows keep theirs.
        this.font = font;
        titleLabel.setFont(font);
    }

    /**
     *  Sets the formatter for the list box.
     *  @param formatter  the formatter
     */
    public void setFormatter(Formatter formatter)
    {
        // Applies only to rows created afterwards; existing labels are not reformatted.
        this.formatter = formatter;
    }

    /**
     * Gets all selected objects.
     * @return a list of the objects that where selected.
     */
    public List getSelectedItems()
    {
        List result = new ArrayList();

        for (int i = 0; i < model.getSize(); i++)
        {
            Object element = model.getElementAt(i);
            // Rows are assumed to match model order exactly; the title label sits at component 0.
            JCheckBox checkbox = (JCheckBox) getComponent(i + 1);

            if (checkbox.isSelected()) result.add(element);
        }

        return result;
    }

    /**
     * Removes all objects in the list.
     */
    public void clear()
    {
        // Swaps in a new empty model, detaching the caller's model and dropping all selections.
        setModel(new DefaultListModel());
    }

    /**
     * Unselects all objects.
     */
    public void reset()
    {
        for (int i = 0; i < model.getSize(); i++)
        {
            Object element = model.getElementAt(i);
            JCheckBox checkbox = (JCheckBox) getComponent(i + 1);

           checkbox.setSelected(false);
        }
    }

    public ListModel getModel()
    {
        return model;
    }

    /**
     * Final because the constructor calls it. dataHandler is already set then, since field
     * initializers run before the constructor body. A null model throws at addListDataListener
     * after the field is already replaced.
     */
    public final void setModel(ListModel newModel)
    {
        // Detaching from the old model stops its events from editing rows that now belong to the
        // new model.
        if (model != null) model.removeListDataListener(dataHandler);

        model = newModel;
        model.addListDataListener(dataHandler);

        buildList();
    }

    /**
     * Creates an item (the checkbox) for the list.
     * @param o  the data
     * @return the item to display
     */
    protected JComponent createRow(Object o)
    {
        JCheckBox box = new JCheckBox(formatter.toString(o));
        box.setFont(font);
        Border cb = box.getBorder();
        // An 18-pixel left inset around the checkbox's own border indents rows under the title.
        box.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(0, 18, 0, 0), cb));
        return box;
    }

    /**
     * Creates the list.
     */
    private void buildList()
    {
        removeAll();
        add(titleLabel);
        for (int i = 0; i < model.getSize(); i++)
            add(createRow(model.getElementAt(i)));
        revalidate();
        repaint();
    }

    /**
     * The data handler. If data changes, the information
     * is forwarded to the list. Component 0 is the title label,
     * so row i is component i + 1.
     */
    private ListDataListener dataHandler = new ListDataListener()
    {
        public void intervalAdded(ListDataEvent e)
        {
            // Inserting in ascending order at i + 1 keeps the rows in model order.
            for (int i = e.getIndex0(); i <= e.getIndex1(); i++)
                add(createRow(model.getElementAt(i)), i + 1);
            revalidate();
            repaint();
        }

        public void intervalRemoved(ListDataEvent e)
        {
            for (int i = e.getIndex0(); i <= e.getIndex1(); i++)
                remove(e.getIndex0() + 1);
            revalidate();
            repaint();
        }

        public void contentsChanged(ListDataEvent e)
        {
            // Each changed row is rebuilt, so its checkbox comes back unselected.
            for (int i = e.getIndex0(); i <= e.getIndex1(); i++)
            {
                remove(i + 1);

                add(createRow(model.getElementAt(i)), i + 1);
            }
            revalidate();
            repaint();
        }
    };

    /**
     * Defines the interface for the formatter.
     */
    public interface Formatter
    {
        /**
         * Creates a <code>String</code> for the object.
         * @param o the object to format
         * @return the <code>String</code> representation and null or empty string
         *         if nothing could be created.
         */
        String toString(Object o);
    }
}
