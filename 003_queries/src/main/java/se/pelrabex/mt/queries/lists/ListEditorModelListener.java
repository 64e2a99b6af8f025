/*
 * Receives filter sequences added to or removed from a list editor model, including the sequence
 * an added one follows.
 */
package se.pelrabex.mt.queries.lists;

import java.util.EventListener;

public interface ListEditorModelListener extends EventListener {

    public void filterRemoved(ListEditorModel.Sequence filter);

    public void filterAdded(ListEditorModel.Sequence filter, ListEditorModel.Sequence previous, boolean newFilter);

}
