package se.pelrabex.mt.ui.search;

import java.util.EventListener;

/**
 * A listener that is notified when a search is started, finished or reset.<br><br>
 * <b>Note:</b> The methods must be called by the search model itself if the state changes.
 */
public interface UISearchListener extends EventListener {

    /**
     * Notify the listener that a search is started.
     */
    public void searchStarted();


    /**
     * Notify the listener that a search is finished.
     */
    public void searchFinished();


    /**
     * Notify the listener that a search is reset.
     */
    public void searchReset();
}
