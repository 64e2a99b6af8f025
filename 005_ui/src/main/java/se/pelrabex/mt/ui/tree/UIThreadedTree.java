package se.pelrabex.mt.ui.tree;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

/**
 *
 * A JTree that renders its elements and expands nodes in thread(s).
 *
 */
public class UIThreadedTree extends JTree {

    private static final String DEFAULT_LOAD_TEXT = "Loading...";

    private String loadText = DEFAULT_LOAD_TEXT;

    /**
     * Create a UIThreadedTree
     *
     * @param treeModel The model of the tree
     */
    public UIThreadedTree(TreeModel treeModel) {
        // The given model is always wrapped in a UIThreadedTreeModel.
        super(new UIThreadedTreeModel(treeModel));
    }

    public UIThreadedTree() {
        super();
    }

    /**
     * Create a UIThreadedTree
     *
     * @param objects objects to be added to the tree model
     */
    public UIThreadedTree(Object[] objects) {
        super(objects);
        setModel(super.getModel());
    }

    /**
     * Set the TreeModel to use, always wrapped in a UIThreadedTreeModel
     *
     * @param newModel The model of the tree
     */
    @Override
    public void setModel(TreeModel newModel) {
        // The outgoing threaded model is shut down and the old renderer's load panels are stopped
        // before the switch.
        TreeModel mod = super.getModel();
        if (mod instanceof UIThreadedTreeModel && mod != newModel) {
            ((UIThreadedTreeModel) mod).shutdown();
        }

        TreeCellRenderer rend = getCellRenderer();
        if (rend != null && rend instanceof UILoadingTreeRenderer) {
            ((UILoadingTreeRenderer) rend).stop();
        }

        // An already threaded model is used as is, so models never get wrapped twice.
        if (newModel instanceof UIThreadedTreeModel) {
            super.setModel(newModel);
        } else {
            super.setModel(new UIThreadedTreeModel(newModel));
        }
    }

    /**
     * Set the renderer that is to be used when a node is not being loaded.
     *
     * @param x The renderer to use.
     */
    @Override
    public void setCellRenderer(TreeCellRenderer x) {
        // Every renderer is wrapped, so getCellRenderer returns the wrapper. Passing that wrapper
        // back in wraps it again.
        UILoadingTreeRenderer tmp = new UILoadingTreeRenderer(x);
        tmp.setLoadText(loadText != null ? loadText : DEFAULT_LOAD_TEXT);
        super.setCellRenderer(tmp);
    }

    /**
     * Set the text/message to be displayed during load
     *
     * @param loadText The text to display during load
     */
    public void setLoadText(String loadText) {
        // Stored so that a later setCellRenderer carries the text over to the new wrapper.
        this.loadText = loadText;
        TreeCellRenderer rend = getCellRenderer();
        if (rend != null && rend instanceof UILoadingTreeRenderer) {
            ((UILoadingTreeRenderer) rend).setLoadText(loadText);
        }
    }
}
