// Stand-in for the host application's extension API (se.pelrabex.extensions.attribute).
package se.pelrabex.extensions.attribute;

import java.util.List;

import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTLanguage;

/** Edits attribute values of the data types it supports. */
public interface AttributeEditor {

    boolean isSupported(AttributeDataType dataType);

    /** False for an editor that only shows values. */
    boolean isEditable();

    /** The language may be null. */
    PreparedAttribute prepare(String value, Refinement refinement, AttributeDataType dataType, MTLanguage language);

    List<AttributeWidget.WidgetType> getSupportedWidgetTypes();

    JComponent createSwingEditor(Edit edit, EditCallback callback, AttributeWidget.WidgetType widgetType);
}
