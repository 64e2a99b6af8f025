// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.awt.Font;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTAttributeType;

/** A filter on the values of one attribute type. */
public interface MTAttributeFilter {

    MTAttributeFilterType getFilterType();

    MTAttributeType getAttributeType();

    /** The filter's settings as a string, for MTAttributeFilterType.createFilter. */
    String getFilterString();

    boolean isFiltering();

    /** Short text telling what the filter keeps. */
    String getFilterRepresentation();

    FilterEditorType getEditorType();

    boolean isEditorHideable();

    /** For FilterEditorType.CUSTOM; onChange runs on each edit, disposer closes the editor's popup. */
    JComponent createCustomEditor(Font font, Runnable onChange, Optional<Runnable> disposer);

    /** For FilterEditorType.SELECTED_KEYS. */
    List<Object> getAvailableKeys();

    List<Object> getSelectedKeys();

    void setSelectedKeys(List<Object> keys);

    String getTitle(Object key);

    Icon getIcon(Object key);
}
