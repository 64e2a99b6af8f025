// Stand-in for the host application's extension API (se.pelrabex.extensions.ui.editors).
package se.pelrabex.extensions.ui.editors;

/** Edits the value of an EditSupport; x, y is the screen point the edit was asked at. */
public interface Editor {

    void startEdit(EditSupport support, int x, int y);

    boolean isEditing();

    /** Returns false if the edit could not be stopped. */
    boolean stopEdit();

    void cancelEdit();

    void stopAll();
}
