/*
 * Answers per-item display questions for two contexts, the checklist and the selected list, by
 * combining the item viewer's answers with fixed rules for each context, and it keeps hover state
 * between mouse moves and paints. In the selected context items are always removable, never
 * editable and drawn without a description; in the checklist context the viewer decides
 * editability and removability.
 */
package se.pelrabex.mt.ui.checklist.impl;

import java.util.EnumMap;
import java.util.Optional;

import javax.swing.Icon;

import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;

public class ChecklistRenderer<T> {
    
    private final UIChecklistItemViewer<T> viewer;

    public enum RenderContext {
        SELECTED, CHECKLIST;
    }
    
    /**
     * A single hover item shared by both contexts, compared with equals.
     */
    private T hoverItem = null;
    /**
     * Hover targets of the edit and remove buttons, kept per context and compared by identity, so
     * a different but equal item object does not count.
     */
    private final EnumMap<RenderContext, T> editHovers;
    private final EnumMap<RenderContext, T> removeHovers;
    private final Icon removeFromChecklistIcon;
    private final Icon removeFromSelectedIcon;
    private final Icon editIcon;

    public ChecklistRenderer(UIChecklistItemViewer<T> viewer, Icon editIcon, Icon removeFromChecklistIcon, Icon removeFromSelectedIcon) {
        this.viewer = viewer;
        this.editIcon = editIcon;
        this.removeFromChecklistIcon = removeFromChecklistIcon;
        this.removeFromSelectedIcon = removeFromSelectedIcon;
        this.editHovers = new EnumMap<>(RenderContext.class);
        this.removeHovers = new EnumMap<>(RenderContext.class);
    }

    public Icon getIcon(T item) {
        return viewer.getIcon(item);
    }

    public Optional<Icon> getEditIcon(RenderContext ctx) {
        if (ctx == RenderContext.CHECKLIST) {
            return Optional.of(this.editIcon);
        }
        return Optional.empty();
    }

    /**
     * Never empty: every context other than SELECTED gets the checklist remove icon.
     */
    public Optional<Icon> getRemoveIcon(RenderContext ctx) {
        if (ctx == RenderContext.SELECTED) {
            return Optional.of(removeFromSelectedIcon);
        }
        return Optional.of(removeFromChecklistIcon);        
    }
    
    public String getTitle(T item) {
        return this.viewer.getTitle(item);
    }

    public String getDescription(T item) {
        return this.viewer.getDescription(item);
    }

    public boolean isEditable(T item, RenderContext ctx) {
        return ctx == RenderContext.CHECKLIST && this.viewer.isEditable(item);
    }

    public boolean isRemovable(T item, RenderContext ctx) {
        // The selected context is removable whatever the viewer says about the item.
        return ctx == RenderContext.SELECTED || this.viewer.isRemovable(item);
    }

    public boolean isDescriptionPainted(T item, RenderContext ctx) {
        return ctx == RenderContext.CHECKLIST;
    }

    public boolean isPartiallySelected(T item) {
        return this.viewer.isPartiallySelected(item);
    }
    
    public void setHoverItem(T item) {
        this.hoverItem = item;
    }

    public boolean isHoverItem(T item) {
        // The item must not be null; a null hover item simply never matches.
        return item.equals(this.hoverItem);
    }
    
    public boolean isHoveringEdit(T item, RenderContext ctx) {
        return item == this.editHovers.get(ctx);
    }    

    public void setHoveringEdit(T item, RenderContext ctx) {
        this.editHovers.put(ctx, item);
    }    

    public boolean isHoveringRemove(T item, RenderContext ctx) {
        return item == this.removeHovers.get(ctx);
    }    

    public void setHoveringRemove(T item, RenderContext ctx) {
        this.removeHovers.put(ctx, item);
    }    
}
