/*
 * Defines filters that restrict entity property queries to the results of chosen named queries,
 * one subclass filtering by symbol queries and one by model queries. The editor loads the
 * available named queries sorted by name and shows them in a multiple-selection popup; picking
 * entries calls setSelectedQueries, which relabels the editor and fires a change. apply passes a
 * copy of the selection to the subclass, and an empty selection leaves the query unchanged.
 * loadFromQuery reads the selection back from the query state.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.query.MTEntityPropertyQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class NamedQueriesFilter extends AbstractQueryFilter
{
    /**
     * Editor whose popup lists the available named queries.
     */
    private final DefaultFilterEditor editor;
    /**
     * Current selection; empty means no restriction.
     */
    private List<MTNamedQuery> selectedQueries;
    
    public NamedQueriesFilter(Context context)
    {
        super(context);
        // The first lambda loads the candidate queries and the second builds the popup from that
        // list.
        editor = DefaultFilterEditor.fromEditorSupplier(List.class,
                () -> loadSortedQueries(),
                list -> createEditor(list));
        // Starts with an empty selection without firing a change.
        setSelectedQueries(new ArrayList<>(), false);
    }
    
    /**
     * Tells whether the subclass handles the given result type.
     */
    abstract boolean isApplicable(QueryBuilderFactory.QueryType type);

    /**
     * Applies a non-empty selection to the query.
     */
    abstract MTQuery apply(MTQuery query, List<MTNamedQuery> filter);
    
    abstract Icon getQueryIcon();
    
    /**
     * Reads the selection stored in the query state, returning an empty list when none is set.
     */
    abstract List<MTNamedQuery> loadQueriesFromQuery(MTQuery query);

    /**
     * Returns the candidate queries in display order.
     */
    abstract List<? extends MTNamedQuery> loadSortedQueries();
    
    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public Icon getIcon()
    {
        return getQueryIcon();
    }

    @Override
    public boolean isRemovable()
    {
        return true;
    }

    @Override
    public boolean isApplicable(MTQuery query)
    {
        // An empty result type counts as not applicable.
        return getResultType(query).map(type -> isApplicable(type)).orElse(false);
    }

    @Override
    public void loadFromQuery(MTQuery query)
    {
        setSelectedQueries(loadQueriesFromQuery(query), true);
    }

    @Override
    public MTQuery apply(MTQuery query)
    {
        // A copy is passed so later changes to selectedQueries do not alter the built query.
        return selectedQueries.isEmpty() ? query :
                apply(query, new ArrayList<>(selectedQueries));
    }

    @Override
    public JComponent getFilterComponent()
    {
        return editor;
    }
    
    /**
     * Stores the given list itself, not a copy, then updates the label and active state; empty
     * selections show the localized "all" text and leave the editor inactive. Example: selected
     * queries named "A" and "B" give the label "<name>: A, B".
     */
    private void setSelectedQueries(List<MTNamedQuery> queries, boolean fireChange)
    {
        selectedQueries = queries;
        if (queries.isEmpty()) {
            editor.setText(getName() + ": " + 
                    Babel.getInstance().getString("Text.all"));
        }
        else {
            editor.setText(queries.stream().
                    map(MTNamedQuery::getName).
                    collect(Collectors.joining(", ", getName() +
                            ": ", "")));
        }
        editor.setActive(!queries.isEmpty());
        if (fireChange) {
            fireChange();
        }
    }

    private DefaultFilterEditor.EditorPopup createEditor(
                            List<MTNamedQuery> availableQueries)
    {
        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> disposer)
            {
                // The panel is built with the selection current when the popup opens, so it shows
                // the previous choices checked.
                return new MultipleSelectionPanel<MTNamedQuery>(
                        availableQueries,
                        selectedQueries) {
                    @Override
                    protected String getName(MTNamedQuery value)
                    {
                        return value.getName();
                    }

                    @Override
                    protected Icon getIcon(MTNamedQuery value)
                    {
                        return getQueryIcon();
                    }

                    @Override
                    protected void setSelected(List<MTNamedQuery> selected)
                    {
                        // Every selection change in the panel is stored and fired immediately.
                        setSelectedQueries(selected, true);
                    }
                };
            }
        };
    }
    
    /**
     * Filters entity properties by symbol queries, stored as the query's symbol filter.
     */
    static class EntityPropertiesOnSymbols extends NamedQueriesFilter {

        public EntityPropertiesOnSymbols(Context context)
        {
            super(context);
        }

        @Override
        public Optional<String> getDescription()
        {
            return Optional.of(Babel.getInstance().getString(
                "EntityPropertiesOnSymbols.description"));
        }

        @Override
        public String getName()
        {
            return Babel.getInstance().getString("EntityPropertiesOnSymbols.title");
        }
        
        @Override
        Icon getQueryIcon()
        {
            return new HiDpiIcon(URLS.createURL("icon:t24/objects.png"));
        }

        @Override
        boolean isApplicable(QueryBuilderFactory.QueryType type)
        {
            return type == QueryBuilderFactory.QueryType.ENTITY_PROPERTY;
        }
        
        @Override
        public boolean isApplied(MTQuery query)
        {
            return query.getState().isWithSymbolFilter();
        }
        
        @Override
        List<? extends MTNamedQuery> loadSortedQueries()
        {
            // Collects symbol queries from every provider, drops browser queries, and sorts by
            // name ignoring case.
            return getContext().getQueryProviders().stream().
                flatMap(p -> p.getSymbolQueries().stream()).
                filter(q -> !q.isBrowserQuery()).
                sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName())).
                collect(Collectors.toList());
        }

        @Override
        List<MTNamedQuery> loadQueriesFromQuery(MTQuery query)
        {
            // Returns the stored symbol filter only when the state marks one as set.
            return query.getState().isWithSymbolFilter() ?
                        query.getState().getSymbolFilter() : new ArrayList<>();
        }
        
        @Override
        MTQuery apply(MTQuery query, List<MTNamedQuery> filter)
        {
            // Cast is valid because only ENTITY_PROPERTY results are accepted.
            return ((MTEntityPropertyQuery)query).withSymbolFilter(filter);
        }
        
    }
    
    /**
     * Filters entity properties by model queries, stored as the query's model filter.
     */
    static class EntityPropertiesInModels extends NamedQueriesFilter {
        
        public EntityPropertiesInModels(Context context)
        {
            super(context);
        }

        @Override
        public Optional<String> getDescription()
        {
            return Optional.of(Babel.getInstance().getString(
                "EntityPropertiesInModels.description"));
        }

        @Override
        public String getName()
        {
            return Babel.getInstance().getString("EntityPropertiesInModels.title");
        }
        
        @Override
        Icon getQueryIcon()
        {
            return new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png"));
        }

        @Override
        boolean isApplicable(QueryBuilderFactory.QueryType type)
        {
            return type == QueryBuilderFactory.QueryType.ENTITY_PROPERTY;
        }
        
        @Override
        public boolean isApplied(MTQuery query)
        {
            return query.getState().isWithModelFilter();
        }
        
        @Override
        List<? extends MTNamedQuery> loadSortedQueries()
        {
            // Same gathering as the symbol variant but over model queries.
            return getContext().getQueryProviders().stream().
                flatMap(p -> p.getModelQueries().stream()).
                filter(q -> !q.isBrowserQuery()).
                sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName())).
                collect(Collectors.toList());
        }

        @Override
        List<MTNamedQuery> loadQueriesFromQuery(MTQuery query)
        {
            return query.getState().isWithModelFilter() ?
                        query.getState().getModelFilter() : new ArrayList<>();
        }
        
        @Override
        MTQuery apply(MTQuery query, List<MTNamedQuery> filter)
        {
            return ((MTEntityPropertyQuery)query).withModelFilter(filter);
        }
        
    }    
}
