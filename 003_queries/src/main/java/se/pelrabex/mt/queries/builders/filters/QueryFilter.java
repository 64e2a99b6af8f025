package se.pelrabex.mt.queries.builders.filters;

import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;

/**
 * A filter.
 *
 */
public interface QueryFilter {
  /**
   * Get the name of the filter.
   *
   * @return the name.
   */
  String getName();

  /**
   * Get an icon for this filter.
   *
   * @return the icon.
   */
  Icon getIcon();

  /**
   * Get a flag indicating whether this filter is a designated "selection" filter.
   * A selection filter picks items in a query type, turning it into a specific entity query.
   *
   * @return true if this filter is considered a selection filter
   */
  boolean isSelectionFilter();

  /**
   * Get a flag indicating if this filter can be removed or not.
   *
   * @return true if this filter can be removed.
   */
  boolean isRemovable();

  /**
   * Get a flag indicating whether this filter is applicable to a given query.
   *
   * @param query the query.
   *
   * @return true if the filter is applicable.
   */
  boolean isApplicable(MTQuery query);

  /**
   * Get a flag indicating whether this filter is applied to a given query.
   *
   * @param query the query.
   *
   * @return true if the filter is applied to the query.
   */
  boolean isApplied(MTQuery query);

  /**
   * Load a query into the filter.
   *
   * @param query the query.
   */
  void loadFromQuery(MTQuery query);

  /**
   * Apply this filter to a query.
   *
   * @param query the query.
   *
   * @return the resulting query.
   */
  MTQuery apply(MTQuery query);

  /**
   * Get a component representing this filter.
   *
   * @return the component.
   */
  JComponent getFilterComponent();

  /**
   * Add a listener.
   *
   * @param listener the listener.
   */
  void addChangeListener(ChangeListener listener);

  /**
   * Remove a listener.
   *
   * @param listener the listener.
   */
  void removeChangeListener(ChangeListener listener);

  /**
   * An optional description of this filter.
   *
   * @return the description.
   */
  default Optional<String> getDescription() {
    // Filters that do not override this have no description, so callers must handle the empty case
    // rather than expect a string.
    return Optional.empty();
  }

  /**
   * Get the priority of this filter.
   * This fact is used to position filters in menus.
   * All filters of the same priority are put in the same "group" of buttons.
   *
   * @return a priority value.
   */
  default MTQueryActionProvider.Priority getPriority() {
    // Filters that do not override this all share the NORMAL group. Returning another priority
    // moves the filter into a separate group of buttons in menus.
    return MTQueryActionProvider.Priority.NORMAL;
  }
}
