package se.pelrabex.mt.ui.navibar;

import java.util.EventListener;

/**
 * Navibar listener
 * 
 */
public interface UINaviBarListener extends EventListener {

    /**
     * The panel is added
     * 
     * @param panel
     *            the panel
     * @param position
     *            the position
     */
    void added(UINaviPanel panel, int position);

    /**
     * The panel is removed
     * 
     * @param panel
     *            the panel
     * @param position
     *            the position
     */
    void removed(UINaviPanel panel, int position);

    /**
     * The panel has moved
     * 
     * @param panel
     *            the panel
     * @param from
     *            from position
     * @param to
     *            to position
     */
    void moved(UINaviPanel panel, int from, int to);

    /**
     * The selection has changed
     * 
     * @param newSelection
     *            the now selected panel
     * @param oldSelection
     *            the previously selected panel
     */
    void selectionChanged(UINaviPanel newSelection, UINaviPanel oldSelection);

    /**
     * The visibility has changed
     * 
     * @param panel
     *            the panel
     * @param isShown <code>true</code> if the panel is shown, <code>false</code> if not
     */
    void visibilityChanged(UINaviPanel panel,boolean isShown);
}
