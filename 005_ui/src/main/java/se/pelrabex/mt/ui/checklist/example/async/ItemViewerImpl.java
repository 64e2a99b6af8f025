/*
 * Renders example records straight from their own data, using the description as both tooltip and
 * secondary text. Every item is editable and removable.
 */
package se.pelrabex.mt.ui.checklist.example.async;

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
        // Full name, first then last.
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
        // Reports every item as partially selected, whatever its data.
        return true;
    }

}
