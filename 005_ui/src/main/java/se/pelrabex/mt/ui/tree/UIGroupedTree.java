/*
 * Extends JTree so that the hidden root's direct children may hold a Group user object; these
 * nodes act as section headers that stay expanded and cannot be collapsed. Expansion is deferred
 * to the event queue, both at construction and whenever the model inserts a group under the root
 * or reports a structure change. A wrapping renderer gives header rows a blank placeholder, and
 * paintComponent then paints a white band with the group title over each one. setShowGroups
 * switches between a fixed row height and renderer-driven heights, in which header rows shrink to
 * nothing.
 */
package se.pelrabex.mt.ui.tree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.tree.UIGroupedTreeModel.Group;

public class UIGroupedTree extends JTree {

    /**
     * Listener attached to the current model, kept so that setModel can detach it from the old
     * model before switching.
     */
    private TreeModelListener modelListener;
    private boolean showGroups = true;
    /**
     * Last row height set through setRowHeight; setShowGroups(true) restores it.
     */
    private int defaultRowHeight;

    public UIGroupedTree() {
        this(new UIGroupedTreeModel(new DefaultMutableTreeNode("root")));
    }

    public UIGroupedTree(UIGroupedTreeModel model) {
        super(model);
        // Takes the row height in effect after JTree's own setup as the height to restore when
        // groups are shown.
        defaultRowHeight = getRowHeight();
        setRootVisible(false);
        setShowsRootHandles(false);
        // The root is hidden, so expanding it is what makes the top-level rows, groups included,
        // appear.
        expandPathLater(new TreePath(model.getRoot()));

        addTreeWillExpandListener(new TreeWillExpandListener() {

            // Group nodes always stay expanded
            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                Object o = event.getPath().getLastPathComponent();
                if (o instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
                    if (node.getUserObject() instanceof Group) {
                        // Vetoing aborts the collapse, so a header's children stay visible;
                        // non-group nodes collapse normally.
                        throw new ExpandVetoException(event);
                    }
                }
            }

            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
            }
        });
    }

    @Override
    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        // Recorded so that hiding and then showing groups returns to this height.
        defaultRowHeight = rowHeight;
    }

    public void setShowGroups(boolean showGroups) {
        this.showGroups = showGroups;
        // Calls the superclass so that defaultRowHeight is kept. A row height of 0 makes JTree ask
        // the renderer for each row's height, so header rows, which then report height 0,
        // disappear while item rows keep their natural height; true restores the fixed height, for
        // example 20.
        super.setRowHeight(showGroups ? defaultRowHeight : 0);
    }

    @Override
    public TreeCellRenderer getCellRenderer() {
        TreeCellRenderer delegate = super.getCellRenderer();
        // Builds a new GroupRenderer around the current renderer on each call; a null delegate is
        // returned as null rather than wrapped.
        return (delegate == null) ? null : new GroupRenderer(delegate);
    }

    @Override
    public void setModel(TreeModel newModel) {
        // Detaches from the old model first so that its events no longer expand paths in this
        // tree; on the first call, made from JTree's constructor, no model is set yet.
        if (getModel() != null) {
            getModel().removeTreeModelListener(modelListener);
        }

        super.setModel(newModel);
        // Expands the groups already in the new model; groups inserted later are handled by the
        // listener below.
        expandAllGroups();

        newModel.addTreeModelListener(modelListener = new TreeModelListener() {

            @Override
            public void treeNodesInserted(TreeModelEvent e) {
                // Only insertions directly under the root can add groups, because addGroup places
                // them there.
                if (e.getTreePath().getLastPathComponent() == getModel().getRoot()) {
                    for (Object o : e.getChildren()) {
                        if (o instanceof DefaultMutableTreeNode) {
                            DefaultMutableTreeNode child = (DefaultMutableTreeNode) o;
                            if (child.getUserObject() instanceof Group) {
                                // Root plus child is the full path, since the child was just
                                // checked to sit directly under the root.
                                expandPathLater(new TreePath(new Object[]{
                                    getModel().getRoot(), child}));
                            }
                        }
                    }
                }
            }

            @Override
            public void treeNodesChanged(TreeModelEvent e) {

            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e) {

            }

            @Override
            public void treeStructureChanged(TreeModelEvent e) {
                // A structure change can reset expansion state, so every group is expanded again.
                expandAllGroups();
            }
        });
    }

    /**
     * Queues the expansion on the event dispatch thread, so it runs after the current event or
     * model update finishes.
     */
    private void expandPathLater(final TreePath path) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                expandPath(path);
            }
        });
    }

    private void expandAllGroups() {
        for (int i = 0; i < getModel().getChildCount(getModel().getRoot()); i++) {
            Object child = getModel().getChild(getModel().getRoot(), i);
            if (child instanceof DefaultMutableTreeNode) {
                Object userObject = ((DefaultMutableTreeNode) child).getUserObject();
                if (userObject instanceof Group) {
                    expandPathLater(new TreePath(((DefaultMutableTreeNode) child).getPath()));
                }
            }
        }
    }

    private class GroupRenderer extends JPanel implements TreeCellRenderer {

        private final TreeCellRenderer delegate;
        private final JLabel label;

        public GroupRenderer(TreeCellRenderer delegate) {
            this.delegate = delegate;
            // A top inset of 8 and 3 on the other sides make the header 11 pixels taller than the
            // label's line.
            setBorder(BorderFactory.createEmptyBorder(8, 3, 3, 3));
            setLayout(new BorderLayout());
            add(label = new JLabel(" "), BorderLayout.CENTER);
            setOpaque(false);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            if (value instanceof DefaultMutableTreeNode) {
                Object o = ((DefaultMutableTreeNode) value).getUserObject();
                if (o instanceof Group) {
                    Group group = (Group) o;
                    // A single space keeps the label one text line tall while showing nothing;
                    // paintComponent draws the title over it.
                    label.setText(" ");

                    if (!showGroups) {
                        // Zero height, together with the zero row height from
                        // setShowGroups(false), collapses header rows.
                        setPreferredSize(new Dimension(100, 0));
                    }

                    return this;
                }
            }

            // Every non-group value goes to the wrapped renderer unchanged.
            return delegate.getTreeCellRendererComponent(tree, value, selected,
                    expanded, leaf, row, hasFocus);
        }
    }

    private Map<Dimension, BufferedImage> backgroundCache = new HashMap<>();
    /**
     * 16-point variant of the default label font, used for header titles.
     */
    private Font groupFont = new JLabel().getFont().deriveFont(16f);

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Paints on a copy so the hints, font and color set below don't leak into other painting;
        // the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        if (showGroups) {
            for (int row = 0; row < getRowCount(); row++) {
                // Expects every visible row to hold a DefaultMutableTreeNode.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) getPathForRow(row).getLastPathComponent();
                if (node.getUserObject() instanceof Group) {
                    Rectangle bounds = getPathBounds(getPathForRow(row));
                    // Widening to the tree's width makes the band span the whole row rather than
                    // just the cell.
                    bounds.width = getWidth();

                    Dimension size = new Dimension(getWidth(), bounds.height);

                    g2.setColor(Color.WHITE);
                    // The white fill covers whatever the cell painted in that row before the title
                    // is drawn.
                    g2.fill(new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height));

                    String title = ((Group) node.getUserObject()).getTitle();
                    g2.addRenderingHints(MTRenderingHints.getDesktopRenderingHints());
                    g2.setFont(groupFont);
                    g2.setColor(UIColorScheme.PELRABEX_TEXT_COLOR);
                    FontMetrics fm = g2.getFontMetrics(g2.getFont());
                    int textX = bounds.x;
                    // Centers the text vertically: for a 30-pixel row with ascent 16 and descent
                    // 4, textY = y + 15 + 8 - 2 = y + 21.
                    int textY = bounds.y + size.height / 2 + fm.getAscent() / 2 - fm.getDescent() / 2;

                    g2.drawString(title, textX, textY);
                }
            }
        }

        g2.dispose();
    }

    /**
     * Demo frame with two groups of items and group headers hidden; groups added after
     * construction are still expanded by the model listener.
     */
    public static void main(String[] args) {
        UISwingUtils.initLAF(false);
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                JFrame frame = new JFrame();
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(300, 400);

                frame.getContentPane().setLayout(new BorderLayout());
                DefaultMutableTreeNode root = new DefaultMutableTreeNode("foo");
                UIGroupedTreeModel model = new UIGroupedTreeModel(root);
                UIGroupedTree tree = new UIGroupedTree(model);
                tree.expandPath(new TreePath(root));
                tree.setShowGroups(false);

                DefaultMutableTreeNode parent = null;
                parent = model.addGroup("Standard models");
                model.insertNodeInto(new DefaultMutableTreeNode("General model"), parent, 0);
                model.insertNodeInto(new DefaultMutableTreeNode("Interested party model"), parent, 1);
                model.insertNodeInto(new DefaultMutableTreeNode("Swimlane model"), parent, 2);

                parent = model.addGroup("Information modeling");
                model.insertNodeInto(new DefaultMutableTreeNode("Information model"), parent, 0);
                model.insertNodeInto(new DefaultMutableTreeNode("Dimension model"), parent, 1);

                frame.getContentPane().add(tree, BorderLayout.CENTER);
                frame.setVisible(true);
            }
        });
    }
}
