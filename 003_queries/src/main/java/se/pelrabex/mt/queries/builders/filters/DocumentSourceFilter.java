/*
 * Wraps one document filter, created from a filter type, as a query-builder filter for
 * document-source queries. The constructor builds an inert, always-active button for editor type
 * NONE. Otherwise it builds a popup editor showing the filter's custom editor or a horizontally
 * scrolling multiple-selection list. Edits mutate the held filter; updateEditor then refreshes the
 * label and active state, and fireChange notifies listeners. Filters are matched to a query's
 * state by filter-type ID when checking whether this filter is applied and when loading a query.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTDocumentSourceQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;

public class DocumentSourceFilter extends AbstractQueryFilter {

    private final DefaultFilterEditor editor;
    /**
     * Not final, because loadFromQuery may swap it for the query's filter with the same type ID.
     * It never becomes null there, since the current filter is the fallback.
     */
    private DocumentFilter filter;

    public DocumentSourceFilter(Context context, DocumentFilterType filterType) {
        super(context);
        this.filter = filterType.createFilter();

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
        updateEditor();
    }

    @Override
    public String getName() {
        return filter.getFilterType().getTitle();
    }

    @Override
    public Icon getIcon() {
        // Falls back to the base funnel icon when the filter type supplies none.
        return filter.getFilterType().getIcon().orElse(super.getIcon());
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public boolean isRemovable() {
        return filter.isRemovable();
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // Only document-source queries qualify. When the query state names document sources, this
        // filter's own source must be among them by ID; when it names none, any document-source
        // query qualifies.
        return getResultType(query).map(type -> {
            if (type == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES) {
                if (query.getState().isWithDocumentSources()) {
                    var filterSource = filter.getFilterType().getDocumentSource().getID();
                    return query.getState().getDocumentSources().stream()
                            .anyMatch((source) -> source.getID().equals(filterSource));
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        // Compares by filter-type ID rather than by filter instance, so a differently configured
        // filter of the same type counts as applied.
        return query.getState().isWithDocumentFilters()
                && query.getState().getDocumentFilters().stream().anyMatch(f -> f.getFilterType().getID().equals(filter.getFilterType().getID()));
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        var id = filter.getFilterType().getID();
        // Keeps the current filter when the query has no document filters, or none with the same
        // type ID, so the previous selection survives.
        filter = !query.getState().isWithDocumentFilters() ? filter : query.getState().getDocumentFilters().stream()
                .filter(f -> f.getFilterType().getID().equals(id))
                .findAny().orElse(filter);
        updateEditor();
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // Only a filtering filter is added, and only to document-source queries; any other query
        // passes through unchanged.
        if (filter.isFiltering() && query instanceof MTDocumentSourceQuery) {
            return ((MTDocumentSourceQuery) query).withFilter(filter);
        } else {
            return query;
        }
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private DefaultFilterEditor.EditorPopup createEditor() {
        return new DocumentSourceFilterEditor();
    }

    private void updateEditor() {
        // The null check only guards updateEditor; the filter from the constructor and
        // loadFromQuery is never set to null in this class.
        if (filter != null) {
            editor.setText(filter.getFilterRepresentation());
            editor.setActive(filter.isFiltering());
        }
    }

    private class DocumentSourceFilterEditor implements DefaultFilterEditor.EditorPopup {

        /**
         * Set only when a custom editor is built, so onHide can forward to it; it keeps the most
         * recently built custom editor.
         */
        private DocumentFilter.FilterEditor customEditor;

        @Override
        public JComponent getPopupComponent(Optional<Runnable> disposer) {
            if (filter.getEditorType() == FilterEditorType.CUSTOM) {
                // The callback refreshes the label and notifies listeners on each custom edit; the
                // optional disposer is handed through unchanged.
                customEditor = filter.createCustomEditor(QueryBuilderImpl.CONTROL_FONT, () -> {
                    updateEditor();
                    fireChange();
                }, disposer);
                return customEditor.getEditorComponent();
            } else {
                // Each selection change writes the keys back into the filter before the label is
                // refreshed and listeners are notified.
                JScrollPane sp = new JScrollPane(new MultipleSelectionPanel<Object>(filter.getAvailableKeys(), filter.getSelectedKeys()) {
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
                });
                // The list scrolls only horizontally, with no vertical bar, is capped at 900
                // pixels wide, and scrolls 15 pixels per unit.
                sp.setBorder(null);
                sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                sp.setMaximumSize(new Dimension(900, Integer.MAX_VALUE));
                sp.getHorizontalScrollBar().setUnitIncrement(15);
                return sp;
            }
        }

        @Override
        public void onHide() {
            // Stays null until a custom editor has been built, so a list-based popup forwards
            // nothing on hide.
            if (customEditor != null) {
                customEditor.onHide();
            }
        }

        @Override
        public boolean isHideable() {
            return filter.isEditorHideable();
        }
    }
}
