package se.pelrabex.mt.ui.checklist;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.pelrabex.mt.ui.checklist.impl.AbstractUIChecklist;

/**
 * Checklist for the members of a workflow role or the subscribers of several objects at once:
 * new members are chosen in a MultiSelector browser, and members that only some of the objects
 * have are shown as partly selected until the user checks or unchecks them.
 */
public class BrowserWorkflowChecklist<ID, T> extends AbstractUIChecklist<ID, T> {

    private final UIChecklistDataSource<ID, T> dataSource;

    public BrowserWorkflowChecklist(
            UIChecklistDataSource<ID, T> dataSource,
            UIChecklistItemViewer<T> viewer, UIChecklistEditor<T> editor,
            MultiSelector<ID, T> browser, Predicate<T> removeAction) {
        super(dataSource, viewer, editor, browser, removeAction);
        this.dataSource = dataSource;
    }

    /**
     * Marks these items as partly selected. May be called while the data source loads, off the
     * event dispatch thread.
     */
    public void setPartiallySelected(List<T> items) {
        setPartiallySelectedIDs(items.stream().map(dataSource::getIDFromItem).collect(Collectors.toList()));
    }
}
