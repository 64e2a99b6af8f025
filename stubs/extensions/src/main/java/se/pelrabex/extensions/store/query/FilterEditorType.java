// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

/** How a filter is edited: not at all, by picking keys, or in the filter's own editor. */
public enum FilterEditorType {
    NONE, SELECTED_KEYS, CUSTOM
}
