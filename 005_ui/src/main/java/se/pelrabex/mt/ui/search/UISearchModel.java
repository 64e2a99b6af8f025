package se.pelrabex.mt.ui.search;

/**
 * The common interface for a model for the search.
 */
public interface UISearchModel<T> {

    /**
     * @param listener UISearchListener
     */
    public void addSearchListener(UISearchListener listener);


    /**
     * @param listener UISearchListener
     */
    public void removeSearchListener(UISearchListener listener);


    /**
     * @param searchString String the string to search for
     * @param context T the context for the search
     */
    public void search(final String searchString, final T context);


    /**
     * Called from the view to reset the results and cancel any running search.
     * After the reset is executed, a {@link UISearchListener#searchReset()} call is made to notify the views.
     */
    public void reset();
}
