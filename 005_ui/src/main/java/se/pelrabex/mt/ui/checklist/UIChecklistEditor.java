package se.pelrabex.mt.ui.checklist;

import java.util.Optional;
import java.util.concurrent.Future;

import javax.swing.JComponent;

/**
 * Intended to edit existing {@code T} instances or create a new one.
 */
public interface UIChecklistEditor<T> {

    /**
     * Create the component to be displayed in the editor dialog,
     * sets values given in the {@code value} argument, if it is not
     * empty.
     * @param value entity to edit, or empty to create a new entity
     * @return swing component to input/display the values in the dialog
     */
    JComponent getEditorComponent(Optional<T> value);

    /**
     * Action initiated by "OK"/"Accept"/"Create" button in the dialog. Perform
     * the input action: create or update a new entity, or e.g. delete the
     * existing entity
     * @return optional containing asynchronously the result when done, or empty
     * if no action was performed (e.g. invalid input)
     */
    Optional<Future<T>> onOk();

    /**
     * Indicates if input in the current editor's component is valid.
     * @return is input valid
     */
    default boolean isInputValid() {
        // By default every input counts as valid. Override this to reject bad input.
        return true;
    }

    /**
     * Action initiated by cancelling editor. default empty action.
     */
    default void onCancel() {
    }

    /**
     * Indicates if this editor is intended to create a new entity instead of
     * editing existing one.
     * @return is entity editor
     */
    default boolean isCreatable() {
        // Off by default, so getCreateText is only used when an editor overrides this to return
        // true.
        return false;
    }

    /**
     * Text for the button to create items. Has no effect if {@link #isCreatable()}
     * returns false.
     * @return create button string
     */
    default String getCreateText() {
        // Only used when isCreatable returns true.
        return "Create new";
    }

}
