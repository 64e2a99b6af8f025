/*
 * Shows one level of a TreeModel at a time as a single-selection JList, letting the user step into
 * a non-leaf child by clicking it and step back out with back(). The node being shown is kept in
 * viewingRoot and its route from the model root in path; setViewModel rebuilds the list from that
 * node's children and notifies UIViewingNodeChangedListener subscribers with the current path, so
 * callers update path before calling it. A JXLayer paints an arrow at the right edge of every
 * non-leaf row, picking hover and dimmed variants, while MouseTracker turns left-button releases
 * into either navigation or the click action and sets the hand cursor. A tree model listener
 * rebuilds or repaints the current level when the model changes.
 */
package se.pelrabex.mt.ui.tree;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;

import se.pelrabex.mt.ui.UIViewingNodeChangedListener;
import se.pelrabex.mt.ui.icons.UITransparencyIcon;
import se.pelrabex.mt.ui.internal.UIIconStore;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

@SuppressWarnings("serial")
public class UITreeList extends JPanel implements Scrollable
{
	/**
	 * The model being browsed; replaced by either setModel overload, and only the TreeModel
	 * overload registers modelListener on the new model.
	 */
	private TreeModel tree;
	/** The root node that is being viewed by the tree list. */
	private Object viewingRoot;
	/**
	 * Route from the model root down to viewingRoot, both ends included; a drill-down click
	 * extends it by one node and back() shortens it by one.
	 */
	private TreePath path;
	/**
	 * Holds the UIViewingNodeChangedListener subscribers notified by fireViewingNodeChanged.
	 */
	private EventListenerList listeners;
	private TreeModelListener modelListener;
	/**
	 * The four arrow images: the plain ones mark non-leaf rows with more than childLessCount
	 * children, the childless ones the rest, and the hover variants replace them while the pointer
	 * is in the arrow strip of that row.
	 */
	private Image arrow;
	private Image childlessArrow;
	private Image hoverArrow;
	private Image childlessHoverArrow;
	/**
	 * Lists the children of viewingRoot in child order, so a row index is also the child index in
	 * the tree; painting and mouse handling both rely on this.
	 */
	protected JList list;
	/**
	 * Threshold for the dimmed arrow: a non-leaf row whose child count is at or below it gets the
	 * childless image, e.g. with 2, a node with 2 children is dimmed and one with 3 is not.
	 */
	protected int childLessCount = 0;
	
	/** Determines whether or not it is possible to open the node to
	 * the right when clicking a cell. */
	private boolean expandOnCellBounds;
	 
	/**
	 * Run when a leaf row is released on, or a non-leaf row outside the arrow strip while
	 * expandOnCellBounds is false; the event command is the row index as text.
	 */
	private Action clickAction;
	
	// Click action that does nothing
	private static Action defaultAction = new AbstractAction()
	{
		@Override
		public void actionPerformed(ActionEvent e) { }
	};
	
	public UITreeList()
	{
		super();
		
		// Go with a border layout
		setLayout(new BorderLayout());
		
		// Set default
		expandOnCellBounds = true;
		
		list = new JList();
		list.setModel(new DefaultListModel());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		listeners = new EventListenerList();
		
		HiDpiIcon standardIcon = UIIconStore.getTinyIcon("standard_tree_list_arrow.png");
		HiDpiIcon standardHoverIcon = UIIconStore.getTinyIcon("standard_tree_list_hover_arrow.png");
		
		Icon standardChildlessIcon = new UITransparencyIcon(standardIcon, 0.3f);
		Icon standardChildlessHoverIcon = new UITransparencyIcon(standardHoverIcon, 0.3f);
		
		arrow = standardIcon.getImage();
		hoverArrow = standardHoverIcon.getImage();
		
		// The childless icons are painted into ARGB buffers of the standard icon's size so that
		// all four arrows can be drawn as plain Images.
		BufferedImage tmpImage = new BufferedImage(standardIcon.getIconWidth(), standardIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D)tmpImage.getGraphics();
		standardChildlessIcon.paintIcon(this, g2, 0, 0);
		g2.dispose();
		
		childlessArrow = new HiDpiIcon(new Image[] {tmpImage}).getImage();
		
		tmpImage = new BufferedImage(standardChildlessHoverIcon.getIconWidth(), standardChildlessHoverIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		g2 = (Graphics2D)tmpImage.getGraphics();
		standardChildlessHoverIcon.paintIcon(this, g2, 0, 0);
		g2.dispose();
		
		childlessHoverArrow = new HiDpiIcon(new Image[] {tmpImage}).getImage();
		
		clickAction = defaultAction;

		// Content changes only repaint, while inserts and removals rebuild the current level from
		// viewingRoot without touching path.
		modelListener = new TreeModelListener()
		{
			@Override
			public void treeNodesChanged(TreeModelEvent e)
			{
				repaint();
			}

			@Override
			public void treeNodesInserted(TreeModelEvent e)
			{
				setViewModel(viewingRoot);
				repaint();
			}

			@Override
			public void treeNodesRemoved(TreeModelEvent e)
			{
				setViewModel(viewingRoot);
				repaint();
			}

			@Override
			public void treeStructureChanged(TreeModelEvent e)
			{
				if (e == null) return;
				
				TreePath parent = e.getTreePath();
				if (parent == null) return;
				
				// A one-element tree path means the structure changed from the root down, so the
				// view and path are reset to that root; deeper changes just rebuild the current
				// level.
				if (parent.getPathCount() == 1)
				{
					path = parent;
					setViewModel(e.getPath()[0]);
				}
				else
				{
					setViewModel(viewingRoot);
				}
				
				repaint();
			}
		};
		
		// Track clicks and hovering on the list
		MouseAdapter listener = new MouseTracker();
		
		list.addMouseListener(listener);
		list.addMouseMotionListener(listener);
		
		// The layer first paints the list, then draws the arrows over it.
		JXLayer<JList> layer = new JXLayer<JList>(list, new AbstractLayerUI<JList>()
		{
			@Override
			protected void paintLayer(Graphics2D g2,
					org.jdesktop.jxlayer.JXLayer<JList> l)
			{
				super.paintLayer(g2, l);
				for (int i = 0; i < list.getModel().getSize(); i++)
				{
					Rectangle cellBounds = list.getCellBounds(i, i);
					boolean hovers = false;
					
					// Fetch the current mouse position
					PointerInfo pi = MouseInfo.getPointerInfo();
					
					Point mouseOnScreen = null;
					if (pi != null)
						mouseOnScreen = pi.getLocation();
					
					int index = -1;
					
					if (mouseOnScreen != null)
					{
						SwingUtilities.convertPointFromScreen(mouseOnScreen, list);
						index = list.locationToIndex(mouseOnScreen);
					}
					
					// Hover needs the pointer inside this row's cell and inside the arrow-wide
					// strip at the list's right edge, e.g. list width 200 and arrow width 16 means
					// x of 184 or more.
					if (index != -1 && index == i
						&& list.getCellBounds(index, index).contains(mouseOnScreen))
					{
						Object hoverNode = tree.getChild(viewingRoot, index);
						if (!tree.isLeaf(hoverNode))
						{
							int pX = mouseOnScreen.x;
							int compWidth = list.getWidth();
							if (pX >= compWidth - arrow.getWidth(null))
							{
								hovers = true;
							}
						}
					}
					if (!tree.isLeaf(tree.getChild(viewingRoot, i)))
					{
						Image im;
						// More children than childLessCount selects the plain arrow pair,
						// otherwise the dimmed pair.
						if (tree.getChildCount(tree.getChild(viewingRoot, i)) > childLessCount)
						{
							// Normal arrow
							if (hovers)
							{
								im = hoverArrow;
							}
							else
							{
								im = arrow;
							}
						}
						else
						{
							// Childless arrow
							if (hovers)
							{
								im = childlessHoverArrow;
							}
							else
							{
								im = childlessArrow;
							}
						}
						int imageW = im.getWidth(null);
						int imageH = im.getHeight(null);
						// The arrow is right-aligned against the cell width and centred
						// vertically, e.g. cell y 40 and height 24 with a 16-pixel image gives y
						// 44; both coordinates are clamped at 0 when the image is larger than the
						// cell.
						int x = cellBounds.width - imageW;
						int y = cellBounds.y + (cellBounds.height - imageH) / 2;
						
						x = x < 0 ? 0 : x;
						y = y < 0 ? 0 : y;
						g2.drawImage(im, x, y, null);
					}
				}
			}
		});
		
		layer.setOpaque(false);
		
		add(layer, BorderLayout.CENTER);
		
		// Installs a built-in sample tree so the component has content, and modelListener is
		// registered, until a real model is set.
		setModel(getTestModel());
	}
	
	public Object getSelectedValue()
	{
		return list.getSelectedValue();
	}
	
	public void setChildlessArrow(Image image)
	{
		childlessArrow = image;
	}

	public Image getChildlessArrow()
	{
		return childlessArrow;
	}

	public void setChildlessHoverArrow(Image childlessHoverArrow)
	{
		this.childlessHoverArrow = childlessHoverArrow;
	}

	public Image getChildlessHoverArrow()
	{
		return childlessHoverArrow;
	}

	public void setHoverArrow(Image hoverArrow)
	{
		this.hoverArrow = hoverArrow;
	}

	public Image getHoverArrow()
	{
		return hoverArrow;
	}
	
	public void setArrow(Image arrow)
	{
		this.arrow = arrow;
	}
	
	public Image getArrow()
	{
		return arrow;
	}

	/**
	 * Steps up one level by re-finding the parent through setViewingNode, which rebuilds path from
	 * the root. At the root the parent path is null, so path is reset to a single-element path of
	 * viewingRoot and no listener is notified.
	 */
	public void back()
	{
		path = path.getParentPath();
		
		if (path != null)
		{
			setViewingNode(path.getLastPathComponent());
		}
		else
		{
			path = new TreePath(viewingRoot);
		}
	}
	
	/**
	 * Searches the model depth first for a node equal to root; on a match path becomes the route
	 * to the first such node and the view switches to it, otherwise nothing changes.
	 */
	public void setViewingNode(Object root)
	{
		List<Object> listPath = new ArrayList<Object>();
		
		if (find(listPath, root))
		{
			Object[] objPath = new Object[listPath.size()];
			for (int i = 0; i < listPath.size(); i++)
				objPath[i] = listPath.get(i);
			
			path = new TreePath(objPath);
			
			setViewModel(root);
		}
	}
	
	public TreePath getViewingNodePath()
	{
		return path;
	}
	
	public TreeModel getModel()
	{
		return tree;
	}
	
	public void setCellRenderer(ListCellRenderer cellRenderer)
	{
		list.setCellRenderer(cellRenderer);
	}
	
	public void setFixedCellHeight(int cellHeight)
	{
		list.setFixedCellHeight(cellHeight);
	}
	
	/**
	 * Shows the given list model directly and builds a one-level DefaultTreeModel whose root's
	 * children wrap its elements as they are at this call, so that arrow painting and clicks work
	 * on a tree; later changes to the list model are not mirrored into that tree.
	 */
	public void setModel(ListModel model)
	{
		if (tree != null) tree.removeTreeModelListener(modelListener);
		
		list.setModel(model);
		
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("listmodel");
		
		// Should this really be the case?
		tree = new DefaultTreeModel(rootNode);
		
		for (int i = 0; i < model.getSize(); i++)
		{
			rootNode.add(new DefaultMutableTreeNode(model.getElementAt(i)));
		}
		
		viewingRoot = rootNode;
		path = new TreePath(viewingRoot);
		
		fireViewingNodeChanged(viewingRoot, path);
	}
	
	/**
	 * Moves modelListener from the old model to the new one and starts viewing at the new model's
	 * root.
	 */
	public void setModel(TreeModel model)
	{
		// Remove the listener from the old model
		if (modelListener != null)
		{
			if (tree != null) tree.removeTreeModelListener(modelListener);
		}
		
		tree = model;
		
		tree.addTreeModelListener(modelListener);
		
		Object root = tree.getRoot();
		path = new TreePath(root);
		
		setViewModel(root);
	}

	public void setExpandOnCellBounds(boolean expandOnCellBounds)
	{
		this.expandOnCellBounds = expandOnCellBounds;
	}

	public void setClickAction(Action onClick)
	{
		this.clickAction = onClick;
	}
	
	@Override
	public void setOpaque(boolean isOpaque)
	{
		// The null check covers calls made before the constructor has created the list.
		super.setOpaque(isOpaque);
		if (list != null) list.setOpaque(isOpaque);
	}
	
	public void addViewingNodeChangedListener(UIViewingNodeChangedListener l)
	{
		listeners.add(UIViewingNodeChangedListener.class, l);
	}

	public void removeViewingNodeChangedListener(UIViewingNodeChangedListener l)
	{
		listeners.remove(UIViewingNodeChangedListener.class, l);
	}
	
	@Override
	public void setSize(Dimension d)
	{
		super.setSize(d);
	}
	
	@Override
	public void setSize(int width, int height)
	{
		super.setSize(width, height);
	}

	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		return list.getPreferredScrollableViewportSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction)
	{
		return list.getScrollableUnitIncrement(visibleRect, orientation, direction);
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction)
	{
		return list.getScrollableBlockIncrement(visibleRect, orientation, direction);
	}

	/**
	 * Stretches to the viewport width only when the viewport is wider than the preferred width;
	 * otherwise the preferred width is kept and the viewport scrolls.
	 */
	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		if (getParent() instanceof JViewport)
		{
			return ((JViewport)getParent()).getWidth() > getPreferredSize().width;
		}
		return false;
	}

	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		if (getParent() instanceof JViewport)
		{
			return ((JViewport)getParent()).getHeight() > getPreferredSize().height;
		}
		return false;
	}
	
	protected void fireViewingNodeChanged(Object newViewingNode, TreePath newPath)
	{
		// getListeners returns an array, so listeners that add or remove subscribers during
		// notification do not disturb this loop.
		UIViewingNodeChangedListener listenerArray[] = listeners.getListeners(UIViewingNodeChangedListener.class);
		int n = listenerArray.length;
		for (int i = 0; i < n; i++)
		{
			listenerArray[i].viewingNodeChanged(newViewingNode, newPath);
		}
	}
	
	/**
	 * Builds a fresh DefaultListModel from the children of root each time, so any selection is
	 * dropped, then notifies listeners with whatever path currently holds.
	 */
	private void setViewModel(Object root)
	{
		viewingRoot = root;
		int size = tree.getChildCount(viewingRoot);
		
		DefaultListModel listModel = new DefaultListModel();
		for (int i = 0; i < size; i++)
		{
			listModel.addElement(tree.getChild(viewingRoot, i));
		}
		list.setModel(listModel);
		
		fireViewingNodeChanged(viewingRoot, path);
	}
	
	/**
	 * Depth-first search using path as a stack: an empty path is seeded with the model root, each
	 * child is pushed before recursing and popped if that branch fails. On success path holds root
	 * to match, e.g. root, A, B for B under A; recursion depth follows tree depth.
	 */
	private boolean find(List<Object> path, Object find)
	{
		if (tree.getRoot() == null) return false;
		
		if (path.isEmpty())
		{
			path.add(tree.getRoot());
		}
		
		Object lastRoot = path.get(path.size() - 1);
		
		if (lastRoot.equals(find)) return true;
		
		if (tree.isLeaf(lastRoot)) return false;
		
		for (int i = 0; i < tree.getChildCount(lastRoot); i++)
		{
			path.add(tree.getChild(lastRoot, i));
			if (find(path, find))
				return true;
			path.remove(path.size() - 1);
		}
		return false;
	}
	
	/**
	 * Builds a fixed sample tree of DefaultMutableTreeNodes three levels below the root, mixing
	 * leaves and non-leaf nodes.
	 */
	private TreeModel getTestModel()
	{
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root");
		DefaultMutableTreeNode mat = new DefaultMutableTreeNode("Mat med mat och mat mat");
		DefaultMutableTreeNode pasta = new DefaultMutableTreeNode("Pasta");
		DefaultMutableTreeNode potatis = new DefaultMutableTreeNode("Potatis");
		DefaultMutableTreeNode batar = new DefaultMutableTreeNode("Båtar");
		DefaultMutableTreeNode bilar = new DefaultMutableTreeNode("Bilar");
		DefaultMutableTreeNode ford = new DefaultMutableTreeNode("Ford");
		DefaultMutableTreeNode skrap = new DefaultMutableTreeNode("Skräp");
		DefaultMutableTreeNode skit = new DefaultMutableTreeNode("Skit");
		DefaultMutableTreeNode smuts = new DefaultMutableTreeNode("Smuts");
		DefaultMutableTreeNode volvo = new DefaultMutableTreeNode("Volvo");
		DefaultMutableTreeNode saab = new DefaultMutableTreeNode("Saab");
		
		DefaultMutableTreeNode hjul = new DefaultMutableTreeNode("Hjul");
		DefaultMutableTreeNode ratt = new DefaultMutableTreeNode("Ratt");
		DefaultMutableTreeNode gummi = new DefaultMutableTreeNode("Gummi");
		DefaultMutableTreeNode plast = new DefaultMutableTreeNode("Plast");
		DefaultMutableTreeNode jarn = new DefaultMutableTreeNode("Järn");
		
		DefaultMutableTreeNode motor = new DefaultMutableTreeNode("Motor");
		DefaultMutableTreeNode chassi = new DefaultMutableTreeNode("Chassi");
		DefaultMutableTreeNode kaross = new DefaultMutableTreeNode("Kaross");
		DefaultMutableTreeNode skuff = new DefaultMutableTreeNode("Skuff");
		DefaultMutableTreeNode styrservo = new DefaultMutableTreeNode("Styrservo");
		
		ratt.add(gummi);
		ratt.add(plast);
		ratt.add(jarn);
		
		saab.add(hjul);
		saab.add(ratt);
		saab.add(chassi);
		saab.add(motor);
		saab.add(kaross);
		saab.add(skuff);
		saab.add(styrservo);
		
		ford.add(skrap);
		ford.add(skit);
		ford.add(smuts);
		
		mat.add(pasta);
		mat.add(potatis);
		
		bilar.add(ford);
		bilar.add(volvo);
		bilar.add(saab);
		
		root.add(mat);
		root.add(batar);
		root.add(bilar);
		
		return new DefaultTreeModel(root);
	}
	
	/**
	 * Turns mouse activity on the list into navigation, click actions, cursor changes and repaints
	 * for hover arrows.
	 */
	private class MouseTracker extends MouseAdapter
	{
		@Override
		public void mouseReleased(MouseEvent e)
		{
			// Only respond to left clicks
			if (e.getButton() != MouseEvent.BUTTON1) return;
			
			int index = list.locationToIndex(e.getPoint());
			
			if (index == -1) return;
			
			// locationToIndex returns the nearest row even for points below the last one, so the
			// cell bounds check keeps such clicks from acting.
			if (list.getCellBounds(index, index).contains(e.getPoint()))
			{
				Object clickedNode = tree.getChild(viewingRoot, index);
				if (!tree.isLeaf(clickedNode))
				{
					int pX = e.getPoint().x;
					int compWidth = list.getWidth();
					// Outside the arrow with expanding on cell bounds off: run the click action
					if (!expandOnCellBounds && pX < compWidth - arrow.getWidth(null))
					{
						clickAction.actionPerformed(new ActionEvent(UITreeList.this, ActionEvent.ACTION_PERFORMED, index + ""));
					}
					else
					{
						// Not a leaf node
						Object newRoot = list.getModel().getElementAt(index);
						// path is extended before setViewModel so listeners receive the path that
						// ends at the new node.
						path = path.pathByAddingChild(newRoot);
						setViewModel(newRoot);
					}
				}
				else
				{
					clickAction.actionPerformed(new ActionEvent(UITreeList.this, ActionEvent.ACTION_PERFORMED, index + ""));
				}
			}
		}

		/**
		 * Repainting lets the layer re-read the pointer and drop a hover arrow once the pointer
		 * has left.
		 */
		@Override
		public void mouseExited(MouseEvent e)
		{
			repaint();
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
			// The hand cursor is shown whenever a release here would act: on a non-leaf row if a
			// click action is set, expandOnCellBounds is on, or the pointer is in the arrow strip;
			// on a leaf row only if a click action is set.
			Cursor cursor = Cursor.getDefaultCursor();
			
			int index = list.locationToIndex(e.getPoint());
			
			// With no row under the pointer the cursor is left unchanged and no repaint is made.
			if (index == -1) return;
			
			if (list.getCellBounds(index, index).contains(e.getPoint()))
			{
				Object clickedNode = tree.getChild(viewingRoot, index);
				if (!tree.isLeaf(clickedNode))
				{
					int pX = e.getPoint().x;
					int compWidth = list.getWidth();
					
					// Hand cursor whenever a click either runs an action or opens the node
					if (clickAction != defaultAction || expandOnCellBounds
							|| pX >= compWidth - arrow.getWidth(null))
					{
						cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
					}
				}
				else
				{
					if (clickAction != defaultAction)
					{
						cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
					}
				}
			}
			
			list.setCursor(cursor);
			// Repainting on every move keeps the layer's hover arrow in step with the pointer.
			repaint();
		}
	}
}
