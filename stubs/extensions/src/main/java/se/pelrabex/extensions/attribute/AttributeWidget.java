// Stand-in for the host application's extension API (se.pelrabex.extensions.attribute).
package se.pelrabex.extensions.attribute;

public interface AttributeWidget {

    /** Where an attribute editor is shown. */
    enum WidgetType {
        CELL
    }
}
