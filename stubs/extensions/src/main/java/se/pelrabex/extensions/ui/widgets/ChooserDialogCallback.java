// Stand-in for the host application's extension API (se.pelrabex.extensions.ui.widgets).
package se.pelrabex.extensions.ui.widgets;

import java.util.List;

/** Told how a chooser dialog ended. */
public interface ChooserDialogCallback<T> {

    void done(List<T> chosenValues);

    void cancelled();
}
