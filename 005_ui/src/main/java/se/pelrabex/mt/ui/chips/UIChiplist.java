/*
 * Public chip list that shows a list model's items as clickable chips, drawn through a checklist
 * item viewer.
 */
package se.pelrabex.mt.ui.chips;

import javax.swing.ListModel;

import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.chips.impl.AbstractUIChiplist;

public class UIChiplist<T> extends AbstractUIChiplist<T> {

    public UIChiplist(ListModel<T> model, UIChecklistItemViewer<T> viewer) {
        super(model, viewer);
    }
}
