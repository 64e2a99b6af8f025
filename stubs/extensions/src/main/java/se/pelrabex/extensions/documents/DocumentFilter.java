// Stand-in for the host application's extension API (se.pelrabex.extensions.documents).
package se.pelrabex.extensions.documents;

import java.awt.Font;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.query.FilterEditorType;

/**
 * A filter on the documents of one source. The key members serve filters whose editor type is
 * SELECTED_KEYS, createCustomEditor those whose editor type is CUSTOM; a filter of another editor
 * type has no keys and no custom editor.
 */
public interface DocumentFilter {

    boolean isFiltering();

    String getFilterString();

    String getFilterRepresentation();

    FilterEditorType getEditorType();

    DocumentFilterType getFilterType();

    default boolean isRemovable() {
        return true;
    }

    default boolean isEditorHideable() {
        return true;
    }

    default List<Object> getAvailableKeys() {
        return List.of();
    }

    default List<Object> getSelectedKeys() {
        return List.of();
    }

    default void setSelectedKeys(List<Object> selectedKeys) {
        throw new UnsupportedOperationException("This filter has no keys to select");
    }

    default String getTitle(Object key) {
        return String.valueOf(key);
    }

    default Icon getIcon(Object key) {
        return null;
    }

    /**
     * @param onChange run after the editor changed the filter
     * @param disposer closes the editor's popup, when the host offers that
     */
    default FilterEditor createCustomEditor(Font defaultFont, Runnable onChange, Optional<Runnable> disposer) {
        throw new UnsupportedOperationException("This filter has no custom editor");
    }

    interface FilterEditor {

        JComponent getEditorComponent();

        /** Called when the editor is hidden. */
        void onHide();
    }
}
