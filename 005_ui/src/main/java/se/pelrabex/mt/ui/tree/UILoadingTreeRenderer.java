package se.pelrabex.mt.ui.tree;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import se.pelrabex.mt.ui.UILoadPanel;

/**
 *
 * Tree cell renderer that displays a UILoadPanel while a node is loading
 *
 */
class UILoadingTreeRenderer implements TreeCellRenderer {

    private TreeCellRenderer renderer;
    /**
     * One load panel per node being loaded, keyed by the node itself. stop() halts them all and
     * forgets them.
     */
    private Map<Object, UILoadPanel> loadPanels = new HashMap<>();
    private String loadText = "Loading...";

    /**
     * Create a UILoadingTreeRenderer
     *
     * @param x The renderer that is to be used when not loading
     */
    UILoadingTreeRenderer(TreeCellRenderer x) {
        renderer = x;
    }

    /**
     * Set the text to display during load
     *
     * @param loadText The load text
     */
    public void setLoadText(String loadText) {
        this.loadText = loadText;
    }

    /**
     * Get the text to display during load
     *
     * @return Get the load text
     */
    public String getLoadText() {
        return loadText;
    }

    public void stop() {
        for (UILoadPanel p : loadPanels.values()) {
            p.stop();
        }
        loadPanels.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof UILoadingTreeNode) {
            UILoadingTreeNode node = (UILoadingTreeNode) value;

            // A node counts as loaded once it is no longer temporary and its leaf state is known.
            // Its panel is stopped and dropped, and the wrapped renderer draws the user object.
            if (!node.isTemp() && node.isALeaf() != UILoadingTreeNode.IsLeaf.Nil) {
                UILoadPanel p = loadPanels.get(value);
                if (p != null) {
                    p.stop();
                }
                loadPanels.remove(value);
                return renderer.getTreeCellRendererComponent(tree, node.getUserObject(), selected, expanded, leaf, row, hasFocus);
            }

            // A panel is created and started the first time a loading node is drawn; later
            // repaints reuse the same running panel.
            if (loadPanels.get(value) == null) {
                UILoadPanel p = new UILoadPanel();
                p.start();
                loadPanels.put(value, p);
            }

            UILoadPanel ret = loadPanels.get(value);
            // A real node that is still loading keeps its own text and font on the load panel,
            // copied only when the wrapped renderer returns a JLabel.
            if (!node.isTemp()) {
                Component c;

                try {
                    // Any failure in the wrapped renderer is swallowed, and the panel keeps its
                    // previous text.
                    c = renderer.getTreeCellRendererComponent(tree, node.getUserObject(), selected, expanded, node.isLeaf(), row, hasFocus);

                } catch (Throwable t) {
                    c = null;
                }
                if (c instanceof JLabel) {
                    JLabel l = (JLabel) c;
                    ret.setFont(l.getFont());
                    ret.setText(l.getText());
                }

            } else {
                // Temporary placeholder nodes show the configurable load text instead.
                ret.setText(loadText);
            }
            return ret;
        }
        // Values that are not loading nodes go straight to the wrapped renderer.
        return (renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus));
    }

    /**
     * Get the renderer used
     *
     * @return The renderer used
     */
    public TreeCellRenderer getRenderer() {
        return renderer;
    }
}
