// Stand-in for the host application's extension API (se.pelrabex.extensions.ui.editors).
package se.pelrabex.extensions.ui.editors;

import java.util.UUID;

/** Offers editors to the shell for the values it can edit. */
public interface EditorFactory {

    UUID getUUID();

    String getName();

    /** context names the page asked for, or null. */
    EditSupport getSupport(Object toEdit, String context);

    Editor getEditor(EditSupport support);
}
