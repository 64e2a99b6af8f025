/*
 * Tells the checklist how to render an item (icon, title, tooltip, description) and whether it may
 * be edited or removed.
 */
package se.pelrabex.mt.ui.checklist;

import javax.swing.Icon;

public interface UIChecklistItemViewer<T> {

    Icon getIcon(T item);

    String getTitle(T item);

    String getTooltip(T item);

    String getDescription(T item);

    boolean isEditable(T item);
    
    boolean isRemovable(T item);

    /**
     * Indicates if the item is only partially selected.
     */
    default boolean isPartiallySelected(T item) {
        return false;
    }

}
