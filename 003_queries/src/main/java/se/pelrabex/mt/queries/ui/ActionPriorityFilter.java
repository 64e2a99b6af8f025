/*
 * Gives each query action a priority that replaces the provider's own.
 */
package se.pelrabex.mt.queries.ui;

import se.pelrabex.extensions.store.query.MTQueryActionProvider;

@FunctionalInterface
public interface ActionPriorityFilter {
    
    MTQueryActionProvider.Priority getPriority(MTQueryActionProvider.QueryAction action);
}
