/*
 * Lets a subclass react to any document change through one method, because each of the three
 * DocumentListener callbacks passes its event unchanged to onChange.
 */
package se.pelrabex.mt.ui.text;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * DocumentListener that hands inserts, removals and attribute changes alike to onChange.
 */
public abstract class UIDocumentAdapter implements DocumentListener {

    protected abstract void onChange(DocumentEvent e);

    @Override
    public void insertUpdate(DocumentEvent e) {
        onChange(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        onChange(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        onChange(e);
    }
}
