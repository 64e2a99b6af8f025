/*
 * Gathers every per-attribute edit action that fits the current selection under one lazy menu
 * entry. getCompatible returns an empty list when no attribute action applies, and otherwise a
 * one-element list holding the group. The group itself holds no values and does nothing when
 * performed. Its children are handed out through loadLazyActions.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class AttributeValuesAction<T>  extends AbstractQueryAction<T> {

    private final List<AttributeValueAction<?>> actions;

    /**
     * The one-element result is immutable. The empty result is a new, modifiable list.
     */
    public static List<MTQueryActionProvider.QueryAction<?>> getCompatible(MTStore store, Shell shell, 
            MTQueryActionProvider.Support support, AttributeHelper attributeHelper, List<?> values,
            boolean canEditApproved) {
        List<AttributeValueAction<?>> result = AttributeValueAction.getCompatible(
                        store, shell, support, attributeHelper, values, canEditApproved);
        if (result.isEmpty()) {
            return new ArrayList<>();
        }

        return Collections.singletonList(new AttributeValuesAction<>(result, shell, support));
    }

    private AttributeValuesAction(List<AttributeValueAction<?>> actions, 
            Shell shell, MTQueryActionProvider.Support support) {
        // The group gets an empty values list, because only its child actions act on the
        // selection.
        super(shell, Babel.getInstance().getString("AttributeValuesAction.title"),  
                new HiDpiIcon(URLS.createURL("icon:t24/document_text.png")), 
                support, new ArrayList<>());
        this.actions = actions;
    }

    /**
     * @return always true
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * @return false
     */
    @Override
    public boolean isToolbarAction() {
        return false;
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.of(Babel.getInstance().
            getString("AttributeValuesAction.description"));
    }

    /**
     * @return always true
     */
    @Override
    public boolean isLazy() {
        return true;
    }

    @Override
    public List<? extends MTQueryActionProvider.QueryAction<?>> loadLazyActions() {
        // Each call returns the same list that was built in getCompatible.
        return actions;
    }

    /**
     * Does nothing, because the group is lazy and the work is done by the child actions.
     */
    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
    }
}
