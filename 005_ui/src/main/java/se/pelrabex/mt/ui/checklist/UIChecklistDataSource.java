package se.pelrabex.mt.ui.checklist;

import java.util.List;
import java.util.Set;

/**
 * The checklist keeps selections by ID, so IDs need consistent equals and hashCode for the sets
 * returned here. getIDFromItem must return the same ID that loadAllIDs produced for that item.
 * Every load may throw, and loading happens asynchronously.
 */
public interface UIChecklistDataSource<ID, T> {

    /**
     * Loads all available IDs.
     * @return list of all IDs
     * @throws Exception when loading fails
     */
    List<ID> loadAllIDs() throws Exception;

    /**
     * Loads IDs of all selected items.
     * @return list of all selected IDs
     * @throws Exception when loading fails
     */
    Set<ID> loadSelectedIDs() throws Exception;

    /**
     * Loads IDs of items, that match the given filter expression in the same
     * way as the {@link #filter(Object, String)} method, but implemented directly
     * in the data source, e.g. by querying a DB.
     *
     * @param filterStr filter
     * @return IDs of matching items
     * @throws Exception when loading fails
     */
    Set<ID> loadFilteredIDs(String filterStr) throws Exception;

    /**
     * Filters the given item using the given filter.
     *
     * The checklist itself works based on IDs, so filtering here only acts as
     * a fallback when items are loaded from the DS and in the list of all IDs.
     * It doesn't do anything to the checklist usability, just to prevent unneccesary
     * loading of items when not needed.
     *
     * Returning always either true or false also works, but will result in more
     * loads of all items from the DS (e.g. when filtering the selected item).
     *
     * @param item item to be filtered
     * @param filter filter expression
     * @return item matches filter
     */
    boolean filter(T item, String filter);

    /**
     * Loads item from IDs.
     * @param ids list of IDs to load
     * @return list of items to display
     * @throws Exception when loading fails
     */
    List<T> loadItemsFromIDs(List<ID> ids) throws Exception;

    /**
     * Gets the ID of a previously loaded item.
     * @param item item whose ID is needed
     * @return corresponding ID
     */
    ID getIDFromItem(T item);

    /**
     * Indicates if the item with this ID is only partially selected, e.g. selected in some but not
     * all of the edited objects.
     * @param id ID of the item
     * @return item is partially selected
     */
    default boolean isPartiallySelected(ID id) {
        return false;
    }

}
