/*
 * Defines a filter that restricts a query to the entries of one stored list, with one subclass
 * each for model, symbol and document queries. Each filter owns an editable list, created by the
 * subclass at construction and replaced when state is read back from an existing query. The
 * filter's editor opens a list editor popup built from the current list; confirming a changed list
 * fires a change so the query is rebuilt. apply delegates the selection to the subclass and then
 * sorts sortable results by title.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSortableQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.lists.ListEditorModel;
import se.pelrabex.mt.queries.lists.SimpleListEditor;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.tpp2.interpreter.InterpretationException;

/**
 * Base for list-based selection filters; subclasses supply the default list and the actual
 * selection call.
 */
public abstract class ListFilter extends AbstractQueryFilter
{
    /**
     * Editor component shown for this filter; its popup is produced by createEditor.
     */
    private final DefaultFilterEditor editor;
    /**
     * List whose entries the query is restricted to; set only through setList.
     */
    private MTList list;
    /**
     * True while the list is the generated default and has not been confirmed with changes or
     * loaded from a query; it is handed to the list editor.
     */
    private boolean newList;
    private final AttributeHelper attributeHelper;
    
    public ListFilter(Context context, AttributeHelper attributeHelper)
    {
        super(context);
        this.attributeHelper = attributeHelper;
        // The supplier reads list and newList whenever it is invoked, so the popup reflects the
        // field values at that moment, not those at construction.
        editor = DefaultFilterEditor.fromEditorSupplier(() -> createEditor());
        editor.setActive(true);
        // Runs after editor is assigned because setList writes the editor text. createDefaultList
        // is an overridable call made from this constructor, so subclass implementations run
        // before their own fields are initialised and may rely only on state set by
        // AbstractQueryFilter.
        setList(createDefaultList(), false, true);
    }
    
    /**
     * Creates the list used before any query state is loaded.
     */
    abstract MTList createDefaultList();
        
    /**
     * Applies the list selection to the query for the subclass's result type.
     */
    abstract MTQuery applyImpl(MTQuery query);
    
    MTList getList()
    {
        return list;
    }
    
    @Override
    public Optional<String> getDescription()
    {
        return Optional.of(Babel.getInstance().getString(
                "ListFilter.description"));
    }

    @Override
    public Icon getIcon()
    {
        return new HiDpiIcon(URLS.createURL("icon:t24/graph_connection_directed.png"));
    }

    @Override
    public String getName()
    {
        return Babel.getInstance().getString("ListFilter.title");
    }

    @Override
    public boolean isSelectionFilter()
    {
        return true;
    }
    
    @Override
    public boolean isApplied(MTQuery query)
    {
        return query.getState().isSelectList();
    }

    @Override
    public MTQuery apply(MTQuery query)
    {
        // Title sorting is added only when the result supports it; other query types are returned
        // as the subclass built them.
        query = applyImpl(query);
        if (query instanceof MTSortableQuery) {
            query = ((MTSortableQuery)query).sort(
                    MTQuery.SortColumn.TITLE, 
                    true,
                    getContext().getStore().getCurrentLanguage(),
                    Locale.getDefault());
        }
        return query;
    }

    @Override
    public void loadFromQuery(MTQuery query)
    {
        // A loaded list is treated as existing (newList false) and a change is fired so listeners
        // pick up the restored state.
        setList(query.getState().getList(), true, false);
    }
    
    @Override
    public JComponent getFilterComponent()
    {
        return editor;
    }
    
    /**
     * Stores the list and its newness and refreshes the editor label; the constructor passes
     * fireChange false because no listeners need notifying during construction.
     */
    private void setList(MTList list, boolean fireChange, boolean newList)
    {
        this.list = list;
        this.newList = newList;
        editor.setText(getName());
        if (fireChange) {
            fireChange();
        }
    }
    
    private DefaultFilterEditor.EditorPopup createEditor()
    {
        try {
            // Both the model and the editor are built from the store, attribute helper and list
            // current at call time.
            final ListEditorModel model = new ListEditorModel(
                    getContext().getStore(), attributeHelper, list);
            final SimpleListEditor listEditor = new SimpleListEditor(model, 
                    getContext().getIconFactory(),
                    getContext().getWidgetFactory(),
                    getContext().getTypeHelper(), 
                    getContext().getStore(), 
                    getContext().getContentSelector(), 
                    getContext().getShell(), 
                    newList);
            return new DefaultFilterEditor.EditorPopup() {
                @Override
                public JComponent getPopupComponent(Optional<Runnable> disposer)
                {
                    return listEditor;
                }

                @Override
                public boolean isHideable()
                {
                    // The popup cannot be hidden, so edits end only through confirm or dispose.
                    return false;
                }

                @Override
                public void onConfirm()
                {
                    // Saving happens first; only a save that changed the list clears the new-list
                    // flag and fires a change, so confirming without edits leaves the query
                    // untouched.
                    listEditor.save();
                    if (listEditor.isChanged()) {
                        newList = false;
                        fireChange();
                    }
                }
            };
        }
        catch (InterpretationException ex) {
            // InterpretationException is checked, so it is wrapped to fit the supplier that calls
            // this method.
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Restricts model-typed results to the models selected by the list.
     */
    public static class Models extends ListFilter {

        public Models(Context context, AttributeHelper attributeHelper)
        {
            super(context, attributeHelper);
        }

        @Override
        public boolean isApplicable(MTQuery query)
        {
            // An empty result type counts as not applicable.
            return getResultType(query)
                    .map(x -> x == QueryBuilderFactory.QueryType.MODEL)
                    .orElse(false);
        }

        @Override
        MTQuery applyImpl(MTQuery query)
        {
            return query.models().select(getList());
        }

        @Override
        MTList createDefaultList()
        {
            // Each default list gets a fresh random UUID string as its name, so repeated filter
            // creation never reuses a list.
            final MTList list = getContext().getStore().getCurrentRepository().
                    createList(
                        true,
                        UUID.randomUUID().toString());
            list.setTitle(Babel.getInstance().getString("ListFilter.modelTitle"));
            // Script making a static list that shows all matches of a filter selecting any model.
            list.setScript(
                      "list {\n"
                    + "    actionobject is static;\n"
                    + "    show all matching (f);\n"
                    + "    filter f {\n"
                    + "        sequence selecting any model "
                    + "    }\n"
                    + "}");
            return list;
        }
    }
    
    /**
     * Restricts symbol-typed results to the symbols selected by the list.
     */
    public static class Symbols extends ListFilter {
        
        public Symbols(Context context, AttributeHelper attributeHelper)
        {
            super(context, attributeHelper);
        }

        @Override
        public boolean isApplicable(MTQuery query)
        {
            return getResultType(query)
                    .map(x -> x == QueryBuilderFactory.QueryType.SYMBOL)
                    .orElse(false);
        }

        @Override
        MTQuery applyImpl(MTQuery query)
        {
            return query.symbols().select(getList());
        }

        @Override
        MTList createDefaultList()
        {
            final MTList list = getContext().getStore().getCurrentRepository().
                    createList(
                        true,
                        UUID.randomUUID().toString());
            list.setTitle(Babel.getInstance().getString("ListFilter.symbolTitle"));
            // Default script for symbols; its filter selects any process.
            list.setScript(
                      "list {\n"
                    + "    actionobject is static;\n"
                    + "    show all matching (f);\n"
                    + "    filter f {\n"
                    + "        sequence selecting any process"
                            + "}\n"
                    + "}");
            return list;
        }
    }
    
    /**
     * Restricts document-source results to the documents selected by the list.
     */
    public static class Documents extends ListFilter {

        public Documents(Context context, AttributeHelper attributeHelper)
        {
            super(context, attributeHelper);
        }

        @Override
        public boolean isApplicable(MTQuery query)
        {
            return getResultType(query)
                   .map(x -> x == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES)
                   .orElse(false);
        }

        @Override
        MTQuery applyImpl(MTQuery query)
        {
            return query.documentSources().select(getList());
        }

        @Override
        MTList createDefaultList()
        {
            final MTList list = getContext().getStore().getCurrentRepository().
                    createList(
                        true,
                        UUID.randomUUID().toString());
            list.setTitle(Babel.getInstance().getString("ListFilter.documentTitle"));
            // Default script whose filter selects any document.
            list.setScript(
                      "list {\n"
                    + "    actionobject is static;\n"
                    + "    show all matching (f);\n"
                    + "    filter f {\n"
                    + "        sequence selecting any document "
                    + "    }\n"
                    + "}");
            return list;
        }
    }
}
