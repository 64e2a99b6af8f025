package se.pelrabex.mt.ui.search;

import java.util.EventListener;

/**
 * Interface that is notified when the context changed.
 */
public interface UIContextListener extends EventListener {

    /**
     * Notify about the changed context.
     */
    public void contextChanged();
}
