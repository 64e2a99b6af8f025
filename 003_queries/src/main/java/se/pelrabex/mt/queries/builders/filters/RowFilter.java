package se.pelrabex.mt.queries.builders.filters;

import java.util.Collection;

import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;

/**
 * Additional interface to implement when providing some form of context-sensitive filters, e.g. "remove from
 * selected."
 *
 */
public interface RowFilter {
  /**
   * Set the selected rows to reduce the scope of the filter.
   *
   * @param selectedRows the selected rows.
   */
  void setSelectedRows(Collection<QueryBuilder.RowId> selectedRows);
}
