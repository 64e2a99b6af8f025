// Stand-in for the host application's extension API (se.pelrabex.extensions.ui.widgets).
package se.pelrabex.extensions.ui.widgets;

import java.util.List;

import javax.swing.JComponent;

/** Lets the user pick several values of type T. */
public interface MultiChooserWidget<T> {

    JComponent getChooserComponent();

    void reset();

    void setPreselectedValues(List<T> values);

    /** Hands the current choice to callback. */
    void findChosenValues(ChooserCallback<T> callback);
}
