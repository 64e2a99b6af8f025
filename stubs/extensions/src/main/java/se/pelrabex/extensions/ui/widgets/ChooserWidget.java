// Stand-in for the host application's extension API (se.pelrabex.extensions.ui.widgets).
package se.pelrabex.extensions.ui.widgets;

import javax.swing.JComponent;

/** Lets the user pick a value of type T. */
public interface ChooserWidget<T> {

    JComponent getChooserComponent();

    /** Called whenever the user makes a choice in the component. */
    void setCallback(ChooserCallback<T> callback);

    /** Hands the current choice to callback. */
    void findChosenValue(ChooserCallback<T> callback);
}
