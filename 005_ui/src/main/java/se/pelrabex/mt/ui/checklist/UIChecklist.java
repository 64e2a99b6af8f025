package se.pelrabex.mt.ui.checklist;

import java.util.function.Predicate;

import se.pelrabex.mt.ui.checklist.impl.AbstractUIChecklist;

/**
 * UI component that displays a list of items with checkboxes, the currently
 * selected items stay unchanged when loading and filtering the list. The data
 * is loaded asynchronously from an {@link UIChecklistDataSource} based on IDs
 * only.
 */
public class UIChecklist<ID, T> extends AbstractUIChecklist<ID, T> {

    public UIChecklist(
            UIChecklistDataSource<ID, T> dataSource,
            UIChecklistItemViewer<T> viewer, UIChecklistEditor<T> editor,
            Predicate<T> removeAction) {
        // Hands all four collaborators to the base class unchanged. In the example, removeAction
        // returns true only when the user confirms the removal.
        super(dataSource, viewer, editor, removeAction);
    }

    /**
     * @param browser shown in a popup from a button below the checklist; the items chosen there
     *                become selected
     */
    public UIChecklist(
            UIChecklistDataSource<ID, T> dataSource,
            UIChecklistItemViewer<T> viewer, UIChecklistEditor<T> editor,
            MultiSelector<ID, T> browser, Predicate<T> removeAction) {
        super(dataSource, viewer, editor, browser, removeAction);
    }

}
