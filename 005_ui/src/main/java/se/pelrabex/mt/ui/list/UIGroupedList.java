/*
 * UIGroupedList displays a UIGroupedListModel in which group header rows are drawn by a wrapping
 * renderer and can never be selected. Clicking a collapsible header flips its collapsed state, and
 * the model then reports fewer or more visible rows. GroupSelectionModel splits every requested
 * selection range around header rows. It also rebinds Up and Down so that keyboard moves skip
 * headers and wrap around the list ends. The renderer is rebuilt whenever its delegate, font or
 * color changes, so getCellRenderer always wraps the current settings.
 */
package se.pelrabex.mt.ui.list;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.internal.UIIconStore;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.list.UIGroupedListModel.Group;

/**
 * A JList supporting groups.
 */
public class UIGroupedList extends JList
{
	/**
	 * Renders every non-group row; it is kept so the wrapping renderer can be rebuilt when the
	 * group font or color changes.
	 */
	private ListCellRenderer delegateRenderer;
	private Font groupFont;
	private Color groupColor;
	/**
	 * Returned by getCellRenderer and replaced as a whole by each setter, since its font and color
	 * are fixed when it is built.
	 */
	private GroupRenderer renderer;
	
	public UIGroupedList()
	{
		this(new UIGroupedListModel());
	}

	public UIGroupedList(UIGroupedListModel model)
	{
		super(model);
		
		delegateRenderer = new DefaultListCellRenderer();		
		groupFont = new JLabel().getFont().deriveFont(13f);
		groupColor = UIColorScheme.PELRABEX_GRAY_DARK;
		renderer = new GroupRenderer(delegateRenderer, groupFont, groupColor);
		// The selection model also installs the Up/Down key bindings on this list, so it is
		// constructed with the list itself.
		setSelectionModel(new GroupSelectionModel(this));
		addMouseListener(new MouseAdapter()
		{
			/** {@inheritDoc} */
			public void mouseClicked(MouseEvent e)
			{
				int idx = locationToIndex(e.getPoint());
				if (idx != -1)
				{
					// locationToIndex returns the nearest row even for a click in empty space
					// below the last row; this bounds test makes only a click on the header itself
					// toggle it.
					if (getCellBounds(idx, idx).contains(e.getPoint()))
					{
						Object o = getModel().getElementAt(idx);
						if (o instanceof Group)
						{
							Group group = (Group) o;
							if (group.isCollapsible())
							{
								// The model fires a contents change on collapse, so the rows below
								// the header appear or disappear at once.
								group.setCollapsed(!group.isCollapsed());
							}
						}
					}
				}
			}
		});;
	}

	/**
	 * Returns a list of all real elements in this list, e.g.
	 * groups are excluded.
	 *
	 * @return A list of all real elements.
	 */
	public List getRealElements()
	{
		// With a UIGroupedListModel the loop walks visible rows only, so items under a collapsed
		// group are not returned.
		List list = new ArrayList();
		for (int i = 0; i < getModel().getSize(); i++)
		{
			Object o = getModel().getElementAt(i);
			if (!(o instanceof Group))
			{
				list.add(o);
			}
		}
		return list;
	}
	
	@Override
	public ListCellRenderer getCellRenderer()
	{
		return renderer;
	}
	
	/**
	 * The replacement renderer becomes the delegate for ordinary rows; header rows keep the group
	 * look.
	 */
	@Override
	public void setCellRenderer(ListCellRenderer cellRenderer)
	{
		delegateRenderer = cellRenderer;
		renderer = new GroupRenderer(delegateRenderer, groupFont, groupColor);
	}
	
	@Override
	public void ensureIndexIsVisible(int index)
	{
		// When the row sits directly under a group header, the header is scrolled to first and then
		// the row, e.g. row 1 under a group at row 0 shows rows 0 and 1.
		if (index > 0 && isGroup(index - 1))
		{
			super.ensureIndexIsVisible(index - 1);
			super.ensureIndexIsVisible(index);
		}
		else
		{
			super.ensureIndexIsVisible(index);
		}
	}

	/**
	 * Sets the color for groups.
	 *
	 * @param groupColor The color of groups.
	 */
	public void setGroupColor(Color groupColor)
	{
		this.groupColor = groupColor;
		
		// The label's color is set only in the GroupRenderer constructor, so a new renderer is
		// needed for the change to show.
		renderer = new GroupRenderer(delegateRenderer, groupFont, groupColor);
	}

	/**
	 * Sets the font for groups.
	 *
	 * @param groupFont The font for groups.
	 */
	public void setGroupFont(Font groupFont)
	{
		this.groupFont = groupFont;
		this.renderer = new GroupRenderer(delegateRenderer, groupFont, groupColor);
	}
	
	private boolean isGroup(int index)
	{
		// The range test lets callers pass -1 or the size itself and get false instead of an
		// exception.
		return index >= 0 && index < getModel().getSize() && (getModel().getElementAt(index) instanceof Group);
	}

	private final static class GroupRenderer implements ListCellRenderer
	{
		private final ListCellRenderer delegate;
		private final JPanel groupPanel;
		private final JLabel label;
		
		public GroupRenderer(ListCellRenderer delegate, Font groupFont, Color groupColor)
		{
			this.delegate = delegate;
			// Headers always paint a white background, whatever the selection state, so they never
			// look selected.
			this.groupPanel = new JPanel() 
			{
				protected void paintComponent(Graphics g) 
				{
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, getWidth(), getHeight());
				}
			};
			
			groupPanel.setBorder(BorderFactory.createEmptyBorder(4, 3, 3, 3));
			groupPanel.setLayout(new BorderLayout());
			groupPanel.add(label = new JLabel(), BorderLayout.CENTER);
			this.label.setFont(groupFont);
			this.label.setForeground(groupColor);
		}
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			if (value instanceof Group)
			{
				Group group = (Group) value;
				label.setText(group.getTitle());
				// Collapsible groups show a plus or minus state icon in place of their own icon.
				if (group.isCollapsible())
				{
					if (group.isCollapsed())
					{
						label.setIcon(UIIconStore.getTinyIcon("plus.png"));
					}
					else
					{
						label.setIcon(UIIconStore.getTinyIcon("minus.png"));
					}
				}
				else
				{
					label.setIcon(group.getIcon());
				}
				return groupPanel;
			}
			else
			{
				// Assumes the delegate returns a JComponent; the 10-pixel left inset indents items
				// under their header.
				JComponent c = (JComponent) delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				c.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 0));
				return c;
			}
		}		
	};
	
	private final static class GroupSelectionModel extends DefaultListSelectionModel
	{
		private UIGroupedList list;
		public GroupSelectionModel(final UIGroupedList list)
		{
			this.list = list;
			
			list.getInputMap(UIGroupedList.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "selectPrevious");
			list.getActionMap().put("selectPrevious", new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					int[] selected = list.getSelectedIndices();
					if (selected.length == 1)
					{
						int prev = selected[0];
						// Steps at least one row back and wraps from 0 to the last row, stopping
						// at the first non-group. With rows [G0, a1, a2, G3, b4] and a1 selected,
						// 0 is a group, so the index wraps to 4 and selects b4.
						do
						{
							prev--;
							if (prev < 0)
							{
								prev = list.getModel().getSize() - 1;
							}
						}
						while (list.isGroup(prev));
						
						GroupSelectionModel.this.setSelectionInterval(prev, prev);
						// When the target row directly follows a header, the header is scrolled
						// into view as well.
						if (prev > 0 && list.isGroup(prev - 1))
						{
							list.ensureIndexIsVisible(prev - 1);
						}
						else
						{
							list.ensureIndexIsVisible(prev);
						}
					}
				}
			});

			list.getInputMap(UIGroupedList.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "selectNext");
			list.getActionMap().put("selectNext", new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					int[] selected = list.getSelectedIndices();
					if (selected.length == 1)
					{
						int next = selected[0];
						// Mirrors the Up action: it steps forward and wraps past the last row to
						// 0. From b4 it wraps to 0, skips G0 and selects a1.
						do
						{
							next++;
							if (next > list.getModel().getSize() - 1)
							{
								next = 0;
							}
						}
						while (list.isGroup(next));
						
						GroupSelectionModel.this.setSelectionInterval(next, next);
						if (next > 0 && list.isGroup(next - 1))
						{
							list.ensureIndexIsVisible(next - 1);
						}
						else
						{
							list.ensureIndexIsVisible(next);
						}
					}
				}
			});
		}
		
		public void addSelectionInterval(int index0, int index1)
		{
			// The order is normalized because divideInterval only walks upward from index0 to
			// index1.
			if (index0 > index1)
			{
				int tmp = index0;
				index0 = index1;
				index1 = tmp;
			}
			List<AbstractMap.SimpleEntry<Integer, Integer>> intervals = divideInterval(index0, index1);
			// In single selection only the first header-free segment is used, so a range starting
			// on a header selects the row below it.
			if (getSelectionMode() == SINGLE_SELECTION)
			{
				if (!intervals.isEmpty())
				{
					AbstractMap.SimpleEntry<Integer,Integer> interval = intervals.get(0);
					super.setSelectionInterval(interval.getKey(), interval.getValue());
				}
			}
			else
			{
				for (AbstractMap.SimpleEntry<Integer,Integer> interval : intervals)
				{
					super.addSelectionInterval(interval.getKey(), interval.getValue());
				}
			}
		}
		
		public void moveLeadSelectionIndex(int leadIndex)
		{
			// The lead is never moved onto a header, so keyboard focus stays on real rows.
			if (!list.isGroup(leadIndex))
			{
				super.moveLeadSelectionIndex(leadIndex);
			}
		}
		
		public void setLeadSelectionIndex(int leadIndex)
		{
			if (!list.isGroup(leadIndex))
			{
				super.setLeadSelectionIndex(leadIndex);
			}
		}

		public void setSelectionInterval(int index0, int index1)
		{
			// Clearing first gives replace semantics, and the range still passes through the
			// header-splitting logic.
			clearSelection();
			addSelectionInterval(index0, index1);
		}
		
		/**
		 * divideInterval returns the runs of non-group rows within index0..index1. With [G0, a1,
		 * a2, G3, b4] and the range 0..4, it skips G0, extends to a2 because row 3 is a group, and
		 * adds (1,2). It then skips G3, adds (4,4), and returns [(1,2), (4,4)].
		 */
		private List<AbstractMap.SimpleEntry<Integer, Integer>> divideInterval(int index0, int index1)
		{
			List<AbstractMap.SimpleEntry<Integer, Integer>> result = new ArrayList<>();
			int current = index0;
			while (current <= index1)
			{
				int low = current;
				while (low <= index1 && list.isGroup(low))
				{
					low++;
				}
				int high = low;
				if (low <= index1)
				{
					while (high < index1 && !list.isGroup(high + 1))
					{
						high++;
					}
					result.add(new AbstractMap.SimpleEntry<>(low, high));
				}
				// If only headers remained, high equals low, which is past index1, so the outer
				// loop ends.
				current = high + 1;
			}
				
			return result;
		}
	}	
	
	/**
	 * The main method.
	 *
	 * @param args the command line arguments.
	 */
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setSize(300, 400);
				frame.getContentPane().setLayout(new BorderLayout());
				// The list starts with an empty model that is swapped out after filling. "Others"
				// is collapsed before it is added, so its four items start hidden.
				JList list = new UIGroupedList();
				frame.getContentPane().add(list, BorderLayout.CENTER);			
				
				UIGroupedListModel model = new UIGroupedListModel();
				model.addElement(model.createGroup("Recommendations", false));
				model.addElement("Flow");
				model.addElement("Is followed by");
				Group others = model.createGroup("Others", true);
				others.setCollapsed(true);
				model.addElement(others);
				model.addElement("Corresponds with");
				model.addElement("Supports");
				model.addElement("Requires");
				model.addElement("Is a part of");
				list.setModel(model);
				
				frame.setVisible(true);
			}
		});
	}		
}
