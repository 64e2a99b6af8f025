/*
 * Listener callback receiving an event source and a tree path.
 */
package se.pelrabex.mt.ui;

import java.util.EventListener;

import javax.swing.tree.TreePath;

public interface UIViewingNodeChangedListener extends EventListener {
    void viewingNodeChanged(Object source, TreePath path);
}
