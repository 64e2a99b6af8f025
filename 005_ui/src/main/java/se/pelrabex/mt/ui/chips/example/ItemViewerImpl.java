/*
 * Adapts the example records to the checklist viewer: icon, title and description come straight
 * from the record, the e-mail address serves as both tooltip and description, and every record
 * counts as editable and removable.
 */
package se.pelrabex.mt.ui.chips.example;

import java.util.Random;

import javax.swing.Icon;

import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;

class ItemViewerImpl implements UIChecklistItemViewer<DAOImpl> {
    private final Random RANDOM = new Random();

    @Override
    public Icon getIcon(DAOImpl item) {
        return item.getIcon();
    }

    @Override
    public String getTitle(DAOImpl item) {
        return item.getTitle();
    }

    @Override
    public String getTooltip(DAOImpl item) {
        return item.getDescription();
    }

    @Override
    public String getDescription(DAOImpl item) {
        return item.getDescription();
    }

    @Override
    public boolean isEditable(DAOImpl item) {
        return true;
    }

    @Override
    public boolean isRemovable(DAOImpl item) {
        return true;
    }

    @Override
    public boolean isPartiallySelected(DAOImpl item) {
        return false;
    }
}
