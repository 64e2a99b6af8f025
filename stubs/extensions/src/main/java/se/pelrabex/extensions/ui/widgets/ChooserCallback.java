// Stand-in for the host application's extension API (se.pelrabex.extensions.ui.widgets).
package se.pelrabex.extensions.ui.widgets;

import java.util.List;

/** Gets the values chosen in a chooser widget. */
@FunctionalInterface
public interface ChooserCallback<T> {

    void chosen(List<T> values);
}
