/*
 * Tree model in which nodes directly under the root can carry a Group user object that marks them
 * as headers. addGroup creates such a node, appends it after the root's current children and fires
 * the insertion event. createGroup only builds a Group and does not attach it to any node.
 */
package se.pelrabex.mt.ui.tree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class UIGroupedTreeModel extends DefaultTreeModel
{
    public UIGroupedTreeModel(DefaultMutableTreeNode root)
    {
        super(root);
    }

    public DefaultMutableTreeNode addGroup(String title)
    {
        GroupImpl group = new GroupImpl(this, title);
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(group);
        // Links the group to its node before insertion, so the pair is complete by the time
        // listeners hear of it.
        group.setNode(node);
        // The index equals the current child count, so groups keep their call order; the third
        // group added to an empty root goes to index 2.
        insertNodeInto(node, (MutableTreeNode) getRoot(), getChildCount(getRoot()));
        return node;
    }

    public Group createGroup(String title)
    {
        return new GroupImpl(this, title);
    }

    public interface Group
    {
        String getTitle();
        void setTitle(String title);
    }
    
    private static final class GroupImpl implements Group
    {
        private UIGroupedTreeModel model;
        private TreeNode node;
        private String title;

        public GroupImpl(UIGroupedTreeModel model, String title)
        {
            this.model = model;
            this.title = title;
        }

        public void setNode(TreeNode node)
        {
            this.node = node;
        }

        @Override
        public String getTitle()
        {
            return title;
        }

        @Override
        public void setTitle(String title)
        {
            this.title = title;
        }
    }
}
