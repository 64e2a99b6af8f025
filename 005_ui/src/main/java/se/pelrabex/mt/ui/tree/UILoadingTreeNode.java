package se.pelrabex.mt.ui.tree;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 
 * A tree node that has support for loading
 * 
 */
public class UILoadingTreeNode extends DefaultMutableTreeNode {

    public enum IsLeaf {

        True, False, Nil
    }
    /**
     * Is this node a leaf, true, false or we don't know yet.
     */
    IsLeaf isLeaf = IsLeaf.Nil;
    /**
     * Is this a temporary node
     */
    boolean isTemp = true;
    /**
     * Does this node have a child, do we have to query just to find out if there
     * are any children present.
     */
    boolean hasChildren = false;
    private boolean hasChildCount = false;
    /**
     * Both the lock and the wait/notify monitor for hasChildCount.
     */
    private final Object hold = new Object();
    /**
     * Counts the calls to setHasChildCount, guarded by hold.
     */
    private int setCount = 0;
    int childCount = -1;

    /**
     * Create a UILoadingTreeNode
     *
     * @param weight The weighted object that will be displayed
     * @param isTemp is this a temp node or not
     */
    public UILoadingTreeNode(Object weight, boolean isTemp) {
        super(weight);
        this.isTemp = isTemp;
    }

    public boolean getHasChildCount() {
        return hasChildCount;
    }

    /**
     * Blocks until setHasChildCount notifies, or returns at once if the count is already known. It
     * always returns true, also after an interrupt, which is only logged.
     */
    public boolean holdForChildCount() {
        synchronized (hold) {
            if (hasChildCount) {
                return true;
            }
            try {
                boolean done = false;
                int seen = setCount;
                while (!done) {
                    hold.wait();
                    done = setCount != seen;
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(UILoadingTreeNode.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return true;
    }

    public void setHasChildCount(boolean hasChildCount) {
        synchronized (hold) {
            this.hasChildCount = hasChildCount;
            setCount++;
            // Wakes every thread waiting in holdForChildCount, even when the flag is set to false.
            hold.notifyAll();
        }
    }

    @Override
    public String toString() {
        // Requires a non-null user object.
        return userObject.toString();
    }

    /**
     * True if any direct child is a temporary UILoadingTreeNode; false when there are no children.
     */
    public boolean hasTheTempChild() {
        if (children != null) {
            for (Object o : children) {
                if (o instanceof UILoadingTreeNode) {
                    UILoadingTreeNode child = (UILoadingTreeNode) o;
                    if (child.isTemp) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isTemp() {
        return isTemp;
    }

    public IsLeaf isALeaf() {
        return isLeaf;
    }

    public boolean getHasChildren() {
        return hasChildren;
    }
}
