/*
 * Defines an on/off filter that keeps only symbols without a home model. Like other parameterless
 * filters, its editor is a fixed labelled action, loadFromQuery does nothing, and applied state is
 * read from the query. It is offered only when the query's result type is symbols, and apply
 * converts the query accordingly.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class NoHomeModelFilter extends AbstractQueryFilter
{
    private final DefaultFilterEditor editor;

    public NoHomeModelFilter(Context context)
    {
        super(context);
        // No extra actions are supplied; the action below is a label with an empty handler.
        editor = DefaultFilterEditor.fromActionSupplier(ArrayList::new);
        editor.setAction(new AbstractAction(Babel.getInstance().
                getString("NoHomeModelFilter.title")) {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            }
        });
        editor.setActive(true);
    }
    
    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }
    
    @Override
    public Optional<String> getDescription()
    {
        return Optional.of(Babel.getInstance().getString(
                "NoHomeModelFilter.description"));
    }

    @Override
    public String getName()
    {
        return Babel.getInstance().getString("NoHomeModelFilter.title");
    }

    @Override
    public Icon getIcon()
    {
        return new HiDpiIcon(URLS.createURL(
                "icon:t24/home_delete.png"));
    }

    @Override
    public boolean isApplicable(MTQuery query)
    {
        // Applicable only to symbol results; an unknown result type yields false.
        return getResultType(query).map(
                type -> type == QueryBuilderFactory.QueryType.SYMBOL).orElse(false);
    }
    
    @Override
    public boolean isApplied(MTQuery query)
    {
        return query.getState().isWithoutHomeModel();
    }

    /**
     * No parameters to restore; presence of the filter is recorded in the query state.
     */
    @Override
    public void loadFromQuery(MTQuery query)
    {
    }

    @Override
    public MTQuery apply(MTQuery query)
    {
        // The cast relies on isApplicable limiting use to symbol result queries.
        return ((MTSymbolQuery)query).withoutHomeModel();
    }

    @Override
    public JComponent getFilterComponent()
    {
        return editor;
    }
    
}
