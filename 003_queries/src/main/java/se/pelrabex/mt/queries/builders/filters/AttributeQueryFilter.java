/*
 * Adapts one attribute type, together with a filter type that creates its MTAttributeFilter, into
 * a query-builder filter for model and symbol queries. The constructor builds either an inert,
 * always-active button (editor type NONE) or a popup editor. That popup shows the filter's custom
 * editor or a multiple-selection list of its keys. Edits change the held filter in place;
 * updateEditor then refreshes the label and active state, and fireChange notifies listeners.
 * loadFromQuery replaces the held filter with the one in a query's state, and apply adds it to a
 * model or symbol query only while it is filtering.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * {@link QueryFilter} wrapper of an {@link MTAttributeType}.
 * @see QueryBuilderImpl
 */
public class AttributeQueryFilter extends AbstractQueryFilter {

    private final DefaultFilterEditor editor;
    private final MTAttributeFilterType filterType;
    private final MTAttributeType attributeType;
    /**
     * Not final, because loadFromQuery swaps it for the matching filter from a query's state. It
     * becomes null when that state holds none for this attribute type.
     */
    private MTAttributeFilter filter;

    public AttributeQueryFilter(Context context, MTAttributeFilterType filterType, MTAttributeType attributeType) {
        super(context);
        this.filterType = filterType;
        this.attributeType = attributeType;
        this.filter = filterType.createFilter(attributeType);
        
        // With editor type NONE there is nothing to edit, so the component is a button labelled
        // with the filter representation. Its action does nothing, and it is always marked active.
        if (filter.getEditorType() == FilterEditorType.NONE) {
            this.editor = DefaultFilterEditor.fromActionSupplier(() -> new ArrayList<>());
            this.editor.setAction(new AbstractAction(filter.getFilterRepresentation()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                }
            });
            this.editor.setActive(true);
        } else {
            this.editor = DefaultFilterEditor.fromEditorSupplier(() -> createEditor());
        }
        // Sets the initial text and active state from the freshly created filter, for both kinds
        // of editor.
        updateEditor();
    }

    @Override
    public String getName() {
        return attributeType.getTitle();
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(attributeType.getIconURL(24));
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // Only model and symbol queries qualify: a model query needs the attribute type connected
        // to models, and a symbol query needs at least one connected symbol type. A missing or
        // other result type gives false.
        return getResultType(query).map(type -> {
            switch (type) {
                case MODEL:
                    return attributeType.isConnectedToModels();
                case SYMBOL:
                    return !attributeType.getConnectedSymbolTypes().isEmpty();
                default:
                    return false;
            }
        }).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().getAttributeFilters().stream().anyMatch(filter -> filter.getAttributeType().equals(attributeType));
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // Takes any attribute filter in the query state with an equal attribute type, or null when
        // none exists; in that case updateEditor leaves the editor's text and active state
        // unchanged.
        filter = query.getState().getAttributeFilters().stream().filter(f -> f.getAttributeType().equals(attributeType)).findAny().orElse(null);
        updateEditor();
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // A filter that is not filtering leaves the query untouched, as does a query that is
        // neither a model query nor a symbol query.
        if (filter.isFiltering()) {
            if (query instanceof MTModelQuery) {
                return ((MTModelQuery) query).withAttributeValues(filter);
            } else if (query instanceof MTSymbolQuery) {
                return ((MTSymbolQuery) query).withAttributeValues(filter);
            }
        }
        return query;
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private DefaultFilterEditor.EditorPopup createEditor() {
        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> disposer) {
                // A custom editor reports edits through the callback, which refreshes the label
                // and notifies listeners; the optional disposer is passed through unchanged.
                if (filter.getEditorType() == FilterEditorType.CUSTOM) {
                    return filter.createCustomEditor(QueryBuilderImpl.CONTROL_FONT, () -> {
                        updateEditor();
                        fireChange();
                    }, disposer);
                } else {
                    // The list starts from the filter's available and selected keys. Each change
                    // writes the new selection back into the filter before the label is refreshed
                    // and listeners are notified.
                    return new MultipleSelectionPanel<Object>(filter.getAvailableKeys(), filter.getSelectedKeys()) {
                        @Override
                        protected String getName(Object value) {
                            return filter.getTitle(value);
                        }

                        @Override
                        protected Icon getIcon(Object value) {
                            return filter.getIcon(value);
                        }

                        @Override
                        protected void setSelected(List<Object> selected) {
                            filter.setSelectedKeys(selected);
                            updateEditor();
                            fireChange();
                        }
                    };
                }
            }

            @Override
            public boolean isHideable() {
                return filter.isEditorHideable();
            }
        };
    }

    private void updateEditor() {
        // Guards against the null left by loadFromQuery when a query holds no filter for this
        // attribute type.
        if (filter != null) {
            editor.setText(filter.getFilterRepresentation());
            editor.setActive(filter.isFiltering());
        }
    }
}
