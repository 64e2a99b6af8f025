// Stand-in for the host application's extension API (se.pelrabex.extensions.ui.widgets).
package se.pelrabex.extensions.ui.widgets;

import java.awt.Window;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;

import se.pelrabex.extensions.store.MTModel;

/** Hands out the host's choosers and creation dialogs. */
public interface WidgetFactory {

    /** The types for which choosers exist (e.g. MTModelHeader.class). */
    Collection<Class<?>> getChoosableTypes();

    <T> ChooserWidget<T> getChooserWidget(Class<T> type);

    <T> MultiChooserWidget<T> getMultiChooserWidget(Class<T> type);

    /**
     * A dialog choosing values of type; shown at once when display is set. Returns null when no
     * chooser exists for type.
     */
    <T> JDialog createChooserDialog(Class<T> type, boolean multiple, List<T> preselected,
            ChooserDialogCallback<T> callback, Window parent, boolean modal, boolean display);

    /** A dialog creating a model with the given title (null: none); onCreated gets the model. */
    JDialog createNewModelWidget(String title, Consumer<MTModel> onCreated);
}
