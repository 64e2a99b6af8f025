/*
 * Defines an on/off filter that narrows a query to items with missing translations. It has no
 * settings: its editor is a fixed labelled action and loadFromQuery does nothing, so whether the
 * filter is applied is read from the query state alone. Applicability requires languages to be
 * enabled in the configuration and a query type that supports missing-translation filtering.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.query.MTAttributeTypeQuery;
import se.pelrabex.extensions.store.query.MTMissingTranslationsQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MissingTranslationsFilter extends AbstractQueryFilter
{
    private final DefaultFilterEditor editor;

    public MissingTranslationsFilter(Context context)
    {
        super(context);
        // The action list supplier returns an empty list, so the editor offers no extra actions.
        editor = DefaultFilterEditor.fromActionSupplier(ArrayList::new);
        // The action only carries the title label; clicking it does nothing.
        editor.setAction(new AbstractAction(Babel.getInstance().
                    getString("MissingTranslationsFilter.title")) {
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
                "MissingTranslationsFilter.description"));
    }

    @Override
    public String getName()
    {
        return Babel.getInstance().getString("MissingTranslationsFilter.title");
    }

    @Override
    public Icon getIcon()
    {
        return new HiDpiIcon(URLS.createURL("icon:t24/environment.png"));
    }

    @Override
    public boolean isApplicable(MTQuery query)
    {
        // With languages disabled, the filter is never offered.
        if (!getContext().getConfiguration().isLanguagesEnabled()) {
            return false;
        }
        // Attribute type queries are excluded even if they also support missing-translation
        // filtering.
        if (query instanceof MTAttributeTypeQuery) {
            return false;
        }
        return query instanceof MTMissingTranslationsQuery;
    }
    
    @Override
    public boolean isApplied(MTQuery query)
    {
        return query.getState().isWithMissingTranslations();
    }

    /**
     * Nothing to restore: the filter has no parameters beyond being present.
     */
    @Override
    public void loadFromQuery(MTQuery query)
    {
    }

    @Override
    public MTQuery apply(MTQuery query)
    {
        // The cast relies on isApplicable having accepted only MTMissingTranslationsQuery
        // instances.
        return ((MTMissingTranslationsQuery)query).withMissingTranslations();
    }

    @Override
    public JComponent getFilterComponent()
    {
        return editor;
    }
}
