// Stand-in for the host application's extension API (se.pelrabex.extensions.ui.selectors).
package se.pelrabex.extensions.ui.selectors;

import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * Selects one item. Listeners hear of every change; isContentChosen tells a final choice (e.g. a
 * double click) from a plain selection.
 */
public interface SingleSelector<T> {

    JComponent getSelectorUI();

    boolean isContentSelected();

    boolean isContentChosen();

    Optional<T> getSingleSelectedContent();

    void addChangeListener(ChangeListener listener);
}
