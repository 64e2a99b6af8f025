/*
 * Base for query-builder filters: it holds the shared Context and a Swing listener list. It also
 * supplies defaults that subclasses may override: a funnel icon, not a selection filter, and
 * removable. Subclasses call fireChange after their state changes, so every registered
 * ChangeListener is told, with this filter as the event source.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.Optional;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class AbstractQueryFilter implements QueryFilter {

    private final Context context;
    private final EventListenerList listeners;

    public AbstractQueryFilter(Context context) {
        this.context = context;
        this.listeners = new EventListenerList();
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/funnel.png"));
    }

    Context getContext() {
        return context;
    }

    @Override
    public boolean isSelectionFilter() {
        return false;
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
        listeners.add(ChangeListener.class, cl);
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
        listeners.remove(ChangeListener.class, cl);
    }

    @Override
    public boolean isRemovable() {
        return true;
    }

    protected void fireChange() {
        var evt = new ChangeEvent(this);
        for (var cl : listeners.getListeners(ChangeListener.class))
            cl.stateChanged(evt);
    }

    /**
     * Empty when the query reports no result types. Otherwise only the first element from the
     * collection's iterator counts, converted by enum name, so a name with no matching QueryType
     * constant throws.
     */
    protected Optional<QueryBuilderFactory.QueryType> getResultType(MTQuery query) {
        if (query.getResultTypes().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(QueryBuilderFactory.QueryType.valueOf(query.getResultTypes().iterator().next()));
    }
}
