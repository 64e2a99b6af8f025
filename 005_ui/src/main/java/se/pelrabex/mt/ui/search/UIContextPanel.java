package se.pelrabex.mt.ui.search;

import javax.swing.JPanel;

/**
 * An UIContextPanel provides a view to select a context for a search.
 */
public abstract class UIContextPanel<T> extends JPanel {

    /**
     * Clear the current selection of the context.
     */
    public abstract void clearContext();


    /**
     * @return T the selected context object
     */
    public abstract T getContext();


    /**
     * @param listener UIContextListener
     */
    public abstract void addContextListener(UIContextListener listener);


    /**
     * @param listener UIContextListener
     */
    public abstract void removeContextListener(UIContextListener listener);

}
