/*
 * Restricts symbol or document-source queries to a chosen list of model headers; the two nested
 * subclasses differ only in the query type they accept and the query call applyImpl makes. The
 * selection lives in selectedTypes and changes only through setSelectedTypes. That method also
 * rewrites the editor text, marks the editor active when the list is non-empty, and optionally
 * fires a change. The popup uses a multi-chooser widget from the context, and confirmed choices
 * replace the selection. apply passes the selection to applyImpl and then sorts sortable results
 * by title.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTSortableQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.MultiChooserWidget;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class ByModelsFilter extends AbstractQueryFilter {

    /**
     * Initialised as a field, so it exists before the constructor body calls setSelectedTypes,
     * which writes to it.
     */
    private final DefaultFilterEditor editor = DefaultFilterEditor.fromEditorSupplier(() -> createEditor());
    private List<MTModelHeader> selectedTypes;

    public ByModelsFilter(Context context) {
        super(context);
        // Starts with an empty selection and no change event, so the editor shows only the prefix
        // and is inactive.
        setSelectedTypes(new ArrayList<>(), false);
    }

    abstract MTQuery applyImpl(MTQuery query, MTModelHeader... models);

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("ByModelsFilter.description"));
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("ByModelsFilter.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png"));
    }

    @Override
    public boolean isSelectionFilter() {
        return true;
    }

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // Clears the selection first, firing a change, so a query without this filter applied ends
        // with no models. Models are loaded only when the query has a result type and isApplied
        // holds.
        setSelectedTypes(new ArrayList<>(), true);
        getResultType(query).ifPresent(queryType -> {
            if (isApplied(query)) {
                // Models are ordered by title ignoring case; for example "beta", "Alpha" becomes
                // "Alpha", "beta", so the editor text lists them alphabetically.
                setSelectedTypes(query.getState().getModels().stream().sorted((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle())).collect(Collectors.toList()), true);
            }
        });
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // An empty selection leaves the query unchanged and unsorted.
        if (!selectedTypes.isEmpty()) {
            query = applyImpl(query, selectedTypes.toArray(new MTModelHeader[0]));
            if (query instanceof MTSortableQuery) {
                // Only sortable results are sorted, by title, using the store's current language
                // and the default locale.
                query = ((MTSortableQuery) query).sort(MTQuery.SortColumn.TITLE, true, getContext().getStore().getCurrentLanguage(), Locale.getDefault());
            }
        }
        return query;
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private DefaultFilterEditor.EditorPopup createEditor() {
        // The chooser is reset and preselected each time createEditor runs, so it opens showing
        // the current selection.
        MultiChooserWidget<MTModelHeader> chooser = getContext().getWidgetFactory().getMultiChooserWidget(MTModelHeader.class);
        chooser.reset();
        chooser.setPreselectedValues(selectedTypes);

        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> disposer) {
                JComponent comp = chooser.getChooserComponent();
                comp.setMinimumSize(new Dimension(300, 300));
                comp.setPreferredSize(new Dimension(400, 400));
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(comp);
                panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                return panel;
            }

            @Override
            public boolean isHideable() {
                return false;
            }

            @Override
            public void onConfirm() {
                // Only confirming updates the selection: the chosen values arrive through a
                // callback and replace the whole list, firing a change.
                chooser.findChosenValues(chosenValues -> setSelectedTypes(chosenValues, true));
            }
        };
    }

    private void setSelectedTypes(List<MTModelHeader> models, boolean fireChange) {
        selectedTypes = models;
        String title = Babel.getInstance().getString("ByModelsFilter.inModels");
        // For titles A and B the text is the localised prefix followed by ": A, B"; an empty list
        // gives just the prefix and ": ".
        editor.setText(models.stream().map(MTNamedObject::getTitle).collect(Collectors.joining(", ", title + ": ", "")));
        editor.setActive(!models.isEmpty());
        if (fireChange) {
            fireChange();
        }
    }

    public static class Symbols extends ByModelsFilter {

        public Symbols(Context context) {
            super(context);
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            return getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.SYMBOL).orElse(false);
        }

        @Override
        public boolean isApplied(MTQuery query) {
            // Applied only when the query is a symbol query whose state selects by models.
            return isApplicable(query) && query.getState().isSelectByModels();
        }

        @Override
        MTQuery applyImpl(MTQuery query, MTModelHeader... models) {
            return query.symbols().selectByModels(models);
        }
    }

    public static class DocumentSources extends ByModelsFilter {

        public DocumentSources(Context context) {
            super(context);
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            return getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES).orElse(false);
        }

        @Override
        public boolean isApplied(MTQuery query) {
            return isApplicable(query) && query.getState().isSelectByModels();
        }

        @Override
        MTQuery applyImpl(MTQuery query, MTModelHeader... models) {
            // Document-source queries select by models and symbols, passing along the same model
            // headers.
            return query.documentSources().selectByModelsAndSymbols(models);
        }
    }
}
