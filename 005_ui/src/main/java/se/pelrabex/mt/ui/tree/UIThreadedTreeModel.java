package se.pelrabex.mt.ui.tree;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingWorker;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model shown to Swing that answers from cached UILoadingTreeNode state and asks
 * backgroundModel on a single background thread. Each worker's done() runs on the Event Dispatch
 * Thread, so node fields and the loading maps change there.
 */
public class UIThreadedTreeModel extends DefaultTreeModel {

    private TreeModel backgroundModel;

    private UILoadingTreeNode rootNode;

    private ExecutorService backgroundThread;

    private SwingWorker<UILoadingTreeNode, UILoadingTreeNode> rootWorker;

    /**
     * Per-node flags that keep a second worker from being queued while one is pending. A flag goes
     * back to false only after done() succeeds. If get() throws, it stays true and that node is
     * never queued again.
     */
    private Map<UILoadingTreeNode, Boolean> isLoadingChildCount = new HashMap<UILoadingTreeNode, Boolean>();
    private Map<UILoadingTreeNode, Boolean> isLoadingLeaf = new HashMap<UILoadingTreeNode, Boolean>();
    private Map<UILoadingTreeNode, Boolean> isPromoting = new HashMap<UILoadingTreeNode, Boolean>();

    public UIThreadedTreeModel(TreeModel bgroundModel) {

        super(new UILoadingTreeNode("Loading...", true));//make root a temporary node until the real root is loaded
        rootNode = (UILoadingTreeNode) root;
        backgroundModel = bgroundModel;
        // One thread, so backgroundModel calls run one at a time in the order they were queued. A
        // child count query queued by getChildCount runs before a promotion queued by a later
        // getChild.
        backgroundThread = Executors.newSingleThreadExecutor();
    }

    public void shutdown() {
        // Any load queued after this makes execute throw RejectedExecutionException.
        backgroundThread.shutdown();

    }

    public TreeModel getBackgroundModel() {
        return backgroundModel;
    }

    //overridden methods
    public Object getRoot() {
        // The worker is created once. A SwingWorker runs only once, so executing it again while
        // the root is still temporary queues runs that do nothing.
        if (rootWorker == null) {
            rootWorker = new SwingWorker<UILoadingTreeNode, UILoadingTreeNode>() {

                private UILoadingTreeNode root;

                protected UILoadingTreeNode doInBackground() throws Exception {
                    Object realRoot = backgroundModel.getRoot();

                    //not a temporary node
                    UIThreadedTreeModel.this.rootNode = root = new UILoadingTreeNode(realRoot, false);

                    return root;

                }

                //This method is executed on the Swing Event Dispatch Thread
                protected void done() {
                    try {
                        get();//retrieves the result returned from doInBackground

                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }

                    UIThreadedTreeModel.this.setRoot(root);

                }

            };

        }

        if (rootNode.isTemp) {
            backgroundThread.execute(rootWorker);//execute the SwingWorker on the backgroundThread
            //after this point, done() may run, where the real root is set

        }


        return super.getRoot();

    }

    public Object getChild(Object parent, int index) {
        UILoadingTreeNode child = (UILoadingTreeNode) super.getChild(parent, index);
        if (child.isTemp) {
            promoteNode(child);

        }

        return child;

    }

    public int getChildCount(Object parentObject) {
        UILoadingTreeNode parent = (UILoadingTreeNode) parentObject;

        // Until the real count arrives, report 1 so the tree shows a single "Loading..." child. It
        // is added only if it is not already there and the parent is not known to be a leaf.
        if (!parent.getHasChildCount()) {//we don't know how many children we have yet

            loadChildCount(parent);

            if (
                    (parent.hasTheTempChild() == false) &&
                            ((parent.isLeaf == UILoadingTreeNode.IsLeaf.False) ||
                                    (parent.isLeaf == UILoadingTreeNode.IsLeaf.Nil))
                    ) {
                //childCount = 1, so add a temp node called "Loading..."
                //(Since we can't be sure whether parent has children yet)

                insertNodeInto(new UILoadingTreeNode("Loading...", true), parent, 0);

            }

            return 1; //placeholder count until the real child count is loaded
        } else if (parent.hasChildren) {
            // Once the count is known, this is the number of nodes already inserted, which can
            // include a trailing "Loading..." placeholder.
            return parent.getChildCount();

        } else {
            return parent.getChildCount();

        }

    }

    public boolean isLeaf(Object nodeObject) {
        UILoadingTreeNode node = (UILoadingTreeNode) nodeObject;

        // An unknown node answers true until the background result arrives. nodeChanged in
        // loadLeaf then refreshes it.
        if (node.isLeaf == UILoadingTreeNode.IsLeaf.Nil) {
            loadLeaf(node);

            return true;
        } else {
            return (node.isLeaf == UILoadingTreeNode.IsLeaf.True);

        }
    }

    public void valueForPathChanged(final TreePath path, final Object newValue) {
        Object[] nodes = path.getPath();
        Object[] userObjects = new Object[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            userObjects[i] = ((UILoadingTreeNode) nodes[i]).getUserObject();
        }
        final TreePath backgroundPath = new TreePath(userObjects);
        final UILoadingTreeNode changedNode = (UILoadingTreeNode) path.getLastPathComponent();

        SwingWorker informBackground = new SwingWorker() {

            protected Object doInBackground() throws Exception {
                // The background model receives the new value on the path of real objects.
                backgroundModel.valueForPathChanged(backgroundPath, newValue);
                return null;
            }

            protected void done() {
                try {
                    get();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                nodeChanged(changedNode);
            }
        };

        backgroundThread.execute(informBackground);


    }

    public int getIndexOfChild(Object parent, Object child) {
        return super.getIndexOfChild(parent, child);

    }

    protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        super.fireTreeNodesChanged(source, path, childIndices, children);
    }

    protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
        super.fireTreeNodesInserted(source, path, childIndices, children);

    }

    protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children) {
        super.fireTreeNodesRemoved(source, path, childIndices, children);
    }

    protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        super.fireTreeStructureChanged(source, path, childIndices, children);
    }

    //Threaded versions
    private void loadChildCount(final UILoadingTreeNode parent) {

        if (parent.isTemp) {
            return; //we don't want to run any of this
        }

        if (isLoadingChildCount.get(parent) == null || !isLoadingChildCount.get(parent)) {

            isLoadingChildCount.put(parent, true);

            SwingWorker<Object, UILoadingTreeNode> worker
                    = new SwingWorker<Object, UILoadingTreeNode>() {

                private int childCount;

                protected Object doInBackground() throws Exception {
                    //this code will be executed on the background thread
                    childCount = backgroundModel.getChildCount(parent.getUserObject());
                    return null;
                }

                protected void done() {
                    try {
                        get();
                    } catch (Exception ex) {
                        // A promotion waiting for the count is let go; with no count it loads no child.
                        parent.setHasChildCount(true);
                        throw new RuntimeException(ex);
                    }

                    parent.childCount = childCount;
                    parent.setHasChildCount(true);

                    isLoadingChildCount.put(parent, false);

                }

            };

            backgroundThread.execute(worker);//execute the SwingWorker on the backgroundThread
            //after this point, done() may run, where the value for childCount is stored


        }
    }

    private void loadLeaf(final UILoadingTreeNode node) {

        if (node.isTemp == true) {
            return; //we don't want to run any of this
        }

        if (isLoadingLeaf.get(node) == null || !isLoadingLeaf.get(node)) {
            isLoadingLeaf.put(node, true);

            SwingWorker<Object, UILoadingTreeNode> worker
                    = new SwingWorker<Object, UILoadingTreeNode>() {

                private boolean isLeaf;

                protected Object doInBackground() throws Exception {
                    //this code will be executed on the background thread
                    isLeaf = backgroundModel.isLeaf(node.getUserObject());

                    return null;
                }

                protected void done() {
                    try {
                        get();
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }

                    node.isLeaf = isLeaf ? UILoadingTreeNode.IsLeaf.True : UILoadingTreeNode.IsLeaf.False;

                    isLoadingLeaf.put(node, false);

                    nodeChanged(node);

                }

            };

            backgroundThread.execute(worker);//execute the SwingWorker on the background thread
            //After this point, done() may run, where the value for isLeaf is stored

        }

    }

    private void promoteNode(final UILoadingTreeNode node) {

        if (node.isTemp == false) {
            return; //we don't want to run any of this
        }

        if (isPromoting.get(node) == null || !isPromoting.get(node)) {
            isPromoting.put(node, true);

            final UILoadingTreeNode parent = (UILoadingTreeNode) node.getParent();
            // The index is taken now, on the calling thread. The worker fetches the real child at
            // that same position.
            final int index = parent.getIndex(node);

            SwingWorker<Object, UILoadingTreeNode> worker =
                    new SwingWorker<Object, UILoadingTreeNode>() {

                        private Object child;

                        protected Object doInBackground() throws Exception {
                            //this code will be executed on the background thread
                            //No real information needs to be returned, since we can use the index of the child to find it

                            if (parent.holdForChildCount() && parent.childCount > 0) {
                                child = backgroundModel.getChild(parent.getUserObject(), index);

                            }

                            return null;
                        }

                        protected void done() {
                            try {
                                get();
                            } catch (Exception ex) {
                                throw new RuntimeException(ex);
                            }

                            // No child came back, for example because the real count is 0. The
                            // placeholder is removed.
                            if (child == null) {

                                removeNodeFromParent(node);
                                return;

                            }

                            // The node may already have been promoted, so it is left untouched.
                            if (node.isTemp == false) {
                                return; //we don't want to run any of this

                            }

                            node.setUserObject(child);
                            node.isTemp = false;

                            // The children are complete when the number of inserted nodes equals
                            // the real count. For example, with childCount 3 the first promotion
                            // leaves 1 node, so a placeholder is added (2 nodes). The second
                            // promotion adds another placeholder (3 nodes). The third promotion
                            // finds 3 == 3 and sets hasChildren.
                            if (parent.childCount == parent.getChildCount()) {
                                parent.hasChildren = true;

                            }

                            if (parent.hasChildren == false) {
                                // The next position gets a placeholder, so the following child is
                                // loaded only when the tree asks for it.
                                insertNodeInto(new UILoadingTreeNode("Loading...", true), parent, index + 1);

                            }


                            nodeChanged(node);

                            isPromoting.put(node, false);

                        }

                    };

            backgroundThread.execute(worker);

        }
    }
}
