package se.pelrabex.mt.ui.list;

import javax.swing.DefaultListModel;
import javax.swing.Icon;

/**
 * A list model that contains support for groups. Elements
 * that are not <code>Group</code>:s will belong to the first
 * group above.
 */
public class UIGroupedListModel extends DefaultListModel
{
	/**
	 * A group is an entity that can have a certain title and be
	 * possibly collapsible. All elements below the group, until
	 * the next group, belong to this group and are hidden while
	 * it is collapsed.
	 */
	public static interface Group
	{
		/**
		 * Returns the group icon, or null if no icon is needed.
		 *
		 * @return The group icon, or <code>null</code>
		 */
		default Icon getIcon()
		{
			return null;
		}
		
		/**
		 * Returns the title of the group.
		 *
		 * @return The title of the group.
		 */
		public String getTitle();

		/**
		 * Sets the title of the group.
		 *
		 * @param title The title of the group.
		 */
		public void setTitle(String title);
		
		/**
		 * Returns true if this group is collapsible.
		 *
		 * @return true if this group is collapsible.
		 */
		public boolean isCollapsible();

		/**
		 * Returns true if this group is collapsed.
		 *
		 * @return true if this group is collapsed, false otherwise.
		 */
		public boolean isCollapsed();
		
		/**
		 * Sets the collapsed status of this group.
		 *
		 * @param collapsed the new collapsed status of this group.
		 */
		public void setCollapsed(boolean collapsed);
	}
	
	/**
	 * Creates a new group with the given title.
	 *
	 * @param title the title of the group.
	 * @param collapsible <code>true</code> if it should be
	 * collapsible, false otherwise.
	 *
	 * @return The group.
	 */
	public Group createGroup(String title, boolean collapsible)
	{
		return createGroup(title, null, collapsible);
	}

	/**
	 * Creates a new group with the given title.
	 *
	 * @param title the title of the group.
	 * @param icon The icon for the group.
	 * @param collapsible <code>true</code> if it should be
	 * collapsible, false otherwise.
	 *
	 * @return The group.
	 */
	public Group createGroup(String title, Icon icon, boolean collapsible)
	{
		return new GroupImpl(this, title, icon, collapsible);
	}
	
	public void addElement(Object obj)
	{
		if (obj instanceof Group)
		{
			// Only groups made by this model's createGroup are accepted, since a group sends its
			// change events to the model that created it.
			if (!(obj instanceof GroupImpl) || ((GroupImpl) obj).model != this)
			{
				throw new IllegalArgumentException("Group does not belong to this model.");
			}
		}
		super.addElement(obj);
	}
	
	/**
	 * The index counts visible rows. Items before the first group are always visible, and items
	 * under a collapsed group are skipped. With [G1 collapsed, a, b, G2, c], index 1 gives G2.
	 * Each call scans the whole storage.
	 */
	public Object getElementAt(int index)
	{
		boolean expanded = true;
		for (int i = 0; i < super.getSize(); i++)
		{
			Object o = super.getElementAt(i);
			if (index == 0 && (o instanceof Group || expanded))
			{
				return o;
			}
			else if (o instanceof Group)
			{
				index--;
				Group g = (Group) o;
				expanded = !g.isCollapsed();
			}
			else if (expanded)
			{
				index--;
			}
		}
		// Reached for a negative index or one at or beyond getSize().
		throw new IllegalArgumentException("Index out of bounds: " + index);
	}	
	
	/**
	 * Counts visible rows: every group, plus the items under expanded groups. The example above
	 * gives 3.
	 */
	public int getSize()
	{
		return visibleRows(super.getSize());
	}	
	
	/**
	 * DefaultListModel reports stored indices; listeners are told the visible rows instead, and
	 * nothing for elements added under a collapsed group.
	 */
	protected void fireIntervalAdded(Object source, int index0, int index1)
	{
		int first = visibleRows(index0);
		int last = visibleRows(index1 + 1) - 1;
		if (first <= last)
		{
			super.fireIntervalAdded(source, first, last);
		}
	}

	/**
	 * Counts the visible rows among the first count stored elements.
	 */
	private int visibleRows(int count)
	{
		int size = 0;
		boolean expanded = true;
		for (int i = 0; i < count; i++)
		{
			Object o = super.getElementAt(i);
			if (o instanceof Group)
			{
				size++;
				Group g = (Group) o;
				expanded = !g.isCollapsed();
			}
			else if (expanded)
			{
				size++;
			}
		}		
		return size;
	}

	private void fireGroupChanged(Group group)
	{
		// The group's visible position is found by identity. A group not in the list fires
		// nothing.
		for (int i = 0; i < getSize(); i++)
		{
			if (getElementAt(i) == group)
			{
				fireContentsChanged(this, i, i);
				return;
			}
		}
	}

	private final static class GroupImpl implements Group
	{
		/**
		 * The owning model, used by the check in addElement and to fire events.
		 */
		private UIGroupedListModel model;
		private String title;
		private final Icon icon;
		private final boolean collapsible;
		private boolean collapsed = false;
		
		public GroupImpl(UIGroupedListModel model, String title, Icon icon, boolean collapsible)
		{
			this.model = model;
			this.title = title;
			this.icon = icon;
			this.collapsible = collapsible;
		}

		/** {@inheritDoc} */
		public String getTitle()
		{
			return title;
		}
		
		/** {@inheritDoc} */
		public Icon getIcon()
		{
			return icon;
		}

		/** {@inheritDoc} */
		public void setTitle(String title)
		{
			this.title = title;
			model.fireGroupChanged(this);
		}

		/** {@inheritDoc} */
		public boolean isCollapsible()
		{
			return collapsible;
		}

		/** {@inheritDoc} */
		public boolean isCollapsed()
		{
			return collapsed;
		}
		
		/** {@inheritDoc} */
		public void setCollapsed(boolean collapsed)
		{
			// Non-collapsible groups ignore this call, and no event is fired when the state does
			// not change.
			if (isCollapsible() && this.collapsed != collapsed)
			{
				this.collapsed = collapsed;
				// The whole list is reported as changed because every row below the group shifts
				// position.
				model.fireContentsChanged(model, 0, model.getSize());
			}
		}		
	}
}
