/*
 * Wraps another query action so that it reports a caller-chosen priority, while every other
 * QueryAction method, including running the action and loading lazy child actions, is forwarded
 * unchanged to the wrapped action.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;

public class CustomPriorityQueryAction implements MTQueryActionProvider.QueryAction<Object>
{
    /**
     * Receives every call except getPriority; it is stored as given, so a null delegate makes
     * those calls throw NullPointerException.
     */
    private final MTQueryActionProvider.QueryAction delegate;
    private final MTQueryActionProvider.Priority priority;

    public CustomPriorityQueryAction(MTQueryActionProvider.QueryAction delegate,
        MTQueryActionProvider.Priority priority)
    {
        this.delegate = delegate;
        this.priority = priority;
    }

    /**
     * Returns the stored priority instead of the delegate's, which is the only behaviour this
     * wrapper changes.
     */
    @Override
    public MTQueryActionProvider.Priority getPriority()
    {
        return priority;
    }

    @Override
    public String getName()
    {
        return delegate.getName();
    }

    @Override
    public Icon getIcon()
    {
        return delegate.getIcon();
    }

    @Override
    public boolean isEnabled()
    {
        return delegate.isEnabled();
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler)
    {
        delegate.performAction(invoker, p, errorHandler);
    }

    @Override
    public Optional<String> getToolTip()
    {
        return delegate.getToolTip();
    }

    @Override
    public boolean isLazy()
    {
        return delegate.isLazy();
    }

    @Override
    public List<MTQueryActionProvider.QueryAction> loadLazyActions()
    {
        // Child actions come back from the delegate as they are, so they keep their own priorities
        // rather than this wrapper's.
        return delegate.loadLazyActions();
    }
}
