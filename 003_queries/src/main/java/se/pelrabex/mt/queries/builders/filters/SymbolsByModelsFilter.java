/*
 * Selection filter for symbol queries that restricts the results to symbols of chosen models. The
 * editor popup wraps a multi-chooser from the widget factory. On confirm, the chosen models become
 * the selection through setSelectedTypes, which updates the label and fires a change. apply turns
 * the query into a symbols-by-models selection and sorts it by title when the resulting query
 * supports sorting.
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

public class SymbolsByModelsFilter extends AbstractQueryFilter {
    private final DefaultFilterEditor editor = DefaultFilterEditor.fromEditorSupplier(this::createEditor);
    /**
     * Never null after construction; an empty list leaves queries unchanged.
     */
    private List<MTModelHeader> selectedTypes;

    public SymbolsByModelsFilter(Context context) {
        super(context);
        setSelectedTypes(new ArrayList<>(), false);
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("SymbolsByModelsFilter.description"));
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("SymbolsByModelsFilter.title");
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
    public boolean isApplicable(MTQuery query) {
        return getResultType(query).map((type) -> (type == QueryBuilderFactory.QueryType.SYMBOL)).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().isSelectByModels();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // The selection is cleared with a change first. It is refilled, sorted by title ignoring
        // case, only for SYMBOL queries whose state selects by models.
        setSelectedTypes(new ArrayList<>(), true);
        getResultType(query).ifPresent((queryType) -> {
            if (queryType == QueryBuilderFactory.QueryType.SYMBOL && query.getState().isSelectByModels()) {
                setSelectedTypes(query.getState().getModels().stream().sorted((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle())).collect(Collectors.toList()), true);
            }
        });
    }

    @Override
    public MTQuery apply(MTQuery query) {
        if (!selectedTypes.isEmpty()) {
            // The incoming query is replaced by its symbols() form, restricted to the selected
            // models.
            query = query.symbols().selectByModels(selectedTypes.toArray(new MTModelHeader[0]));
            if (query instanceof MTSortableQuery) {
                // Sorting applies only when the resulting query implements MTSortableQuery. It
                // sorts by TITLE, uses the store's current language and the JVM default locale,
                // and passes the flag true.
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
        // One chooser per createEditor call, shared by the popup component and onConfirm, so
        // confirm reads the values picked in that same component.
        final MultiChooserWidget<MTModelHeader> chooser = getContext().getWidgetFactory().getMultiChooserWidget(MTModelHeader.class);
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
                // Reports the popup as not hideable.
                return false;
            }

            @Override
            public void onConfirm() {
                // The selection changes only when findChosenValues invokes the callback, not when
                // onConfirm returns.
                chooser.findChosenValues((chosenValues) -> {
                    SymbolsByModelsFilter.this.setSelectedTypes(chosenValues, true);
                });
            }

        };
    }

    /**
     * Unlike the document-root filter, an empty list gives just "<inModels>: " with no "all" text.
     * Models "A" and "B" give "<inModels>: A, B".
     */
    private void setSelectedTypes(List<MTModelHeader> models, boolean fireChange) {
        this.selectedTypes = models;
        String title = Babel.getInstance().getString("SymbolsByModelsFilter.inModels");

        editor.setText(models.stream().map(MTNamedObject::getTitle).collect(Collectors.joining(", ", title + ": ", "")));
        editor.setActive(!models.isEmpty());
        if (fireChange) {
            fireChange();
        }
    }
}
