/*
 * Lets the user restrict a document-source query to chosen document sources through a multi-select
 * popup. The sources come from the context, sorted by title ignoring case. The popup writes its
 * choice back through setSelectedSources, which updates the editor label and active flag and
 * notifies listeners. loadFromQuery rebuilds the selection from the query state, and apply passes
 * it to withSources; an empty selection means all sources and leaves the query untouched. The
 * filter cannot be removed and is offered only when the context holds at least two sources.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.query.MTDocumentSourceQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SourceFilter extends AbstractQueryFilter {
    private final DefaultFilterEditor editor;
    /**
     * Held by reference as passed in; an empty list means no restriction. It is also the initial
     * selection shown in the popup.
     */
    private List<DocumentSource> selectedSources;

    public SourceFilter(Context context) {
        super(context);
        this.editor = DefaultFilterEditor.fromEditorSupplier(List.class, () -> loadSources(),
                list -> createEditor(list));
        // The initial empty selection is set without firing a change, so no listeners are notified
        // during construction.
        setSelectedSources(new ArrayList<>(), false);
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("DocumentSourceFilter.description"));
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("DocumentSourceFilter.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/document_gear.png"));
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isApplicable(MTQuery query) {
    	// With zero or one source there is nothing to choose between.
    	if(getContext().getDocumentSources().size() < 2) {
    		return false; // Only if multiple sources
    	}
        return getResultType(query).map(type -> type == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES)
                .orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().isWithDocumentSources();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // Clears first, so a query that is not a document-source query, or has no source
        // restriction, leaves the filter showing all sources; a matching query then fires a second
        // change.
        setSelectedSources(new ArrayList<>(), true);
        getResultType(query).ifPresent(queryType -> {
            if (queryType == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES && query.getState().isWithDocumentSources()) {
                List<DocumentSource> selected = query.getState().getDocumentSources().stream().sorted((a, b) -> {
                    return a.getTitle().compareToIgnoreCase(b.getTitle());
                }).collect(Collectors.toList());
                setSelectedSources(selected, true);
            }
        });
    }

    @Override
    public MTQuery apply(MTQuery query) {
        if (selectedSources.isEmpty()) {
            // No selection applied
            return query;
        } else {
            // The cast relies on isApplicable having limited this filter to document-source
            // queries.
            return ((MTDocumentSourceQuery)query).withSources(selectedSources);
        }
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private void setSelectedSources(List<DocumentSource> types, boolean fireChange) {
        selectedSources = types;
        String type = Babel.getInstance().getString("DocumentSourceFilter.source");
        // Example: with titles Alpha and Beta the label is the localized source label, a colon,
        // then "Alpha, Beta"; with no selection, the localized word for all follows the colon.
        if (types.isEmpty()) {
            editor.setText(type + ": " + Babel.getInstance().getString("Text.all"));
        } else {
            editor.setText(
                    types.stream().map(DocumentSource::getTitle).collect(Collectors.joining(", ", type + ": ", "")));
        }
        // The editor is active only when the selection actually narrows the sources.
        editor.setActive(!types.isEmpty());
        if (fireChange) {
            fireChange();
        }
    }
    
    private List<DocumentSource> loadSources(){
    	return getContext().getDocumentSources()
    			.stream().sorted((a, b) -> {
                    return a.getTitle().compareToIgnoreCase(b.getTitle());
                }).collect(Collectors.toList());
    }

    private DefaultFilterEditor.EditorPopup createEditor(List<DocumentSource> availableTypes) {
        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> disposer) {
                // The panel starts from the selection held when the popup is built, and each
                // change in it goes straight back through setSelectedSources with a change event.
                return new MultipleSelectionPanel<DocumentSource>(availableTypes, selectedSources) {
                    @Override
                    protected String getName(DocumentSource value) {
                        return value.getTitle();
                    }

                    @Override
                    protected Icon getIcon(DocumentSource value) {
                        return new HiDpiIcon(value.getIcon());
                    }

                    @Override
                    protected void setSelected(List<DocumentSource> selected) {
                        setSelectedSources(selected, true);
                    }
                };
            }
        };
    }

    /**
     * This type represents 'no type' in the filter editor.
     */
    @SuppressWarnings("unused")
    private MTDocumentTypeHeader createNoTypeProxy() {
        // getID yields -1, getUUID yields "none" and getTitle yields a localized label. equals
        // holds for any MTDocumentTypeHeader whose ID is -1, and every other method throws
        // UnsupportedOperationException.
        return (MTDocumentTypeHeader) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MTDocumentTypeHeader.class }, (proxy, method, args) -> {
                    if ("getID".equals(method.getName())) {
                        return -1l;
                    } else if ("getUUID".equals(method.getName())) {
                        return "none";
                    } else if ("getTitle".equals(method.getName())) {
                        return Babel.getInstance().getString("DocumentTypeFilter.none");
                    } else if ("equals".equals(method.getName())) {
                        return (args[0] instanceof MTDocumentTypeHeader)
                                && ((MTDocumentTypeHeader) args[0]).getID() == -1l;
                    }

                    throw new UnsupportedOperationException(method.getName() + " not supported on proxy.");
                });
    }
}
