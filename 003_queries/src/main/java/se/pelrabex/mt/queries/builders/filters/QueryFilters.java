package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.storage.AttributeHelper;

/**
 * Container of filters.
 */
public class QueryFilters {
  private final Context context;
  private final QueryBuilderFactory.QueryType[] queryTypes;
  private final List<QueryFilter> allFilters;
  private Optional<AttributeHelper> attributeHelper = Optional.empty();

  /**
   * Setup.
   *
   * @param context the context for this container
   * @param ah the attribute helper
   * @param queryTypes the creatable query types.
   */
  public QueryFilters(Context context, AttributeHelper ah, QueryBuilderFactory.QueryType... queryTypes) {
    this.context = context;
    this.queryTypes = queryTypes;
    // The attribute helper may be null. In that case no attribute listeners are registered, and
    // the attribute-based filters below receive null.
    this.attributeHelper = Optional.ofNullable(ah);
    allFilters = new ArrayList<>();
    // The first list is built before the listeners exist, so the container is usable straight
    // after construction.
    recreateFilters();

    this.attributeHelper.ifPresent((a) -> {
      // Any change to attribute filters or attribute types rebuilds every filter, not just the
      // affected ones. References that callers hold to earlier filter instances are no longer in
      // the list afterwards.
      a.addPropertyChangeListener("attributeFilters", (e) -> {
        recreateFilters();
      });

      a.addPropertyChangeListener("attributeTypes", (e) -> {
        recreateFilters();
      });
    });
  }

  /**
   * Filters currently applicable to the provided query.
   * I.e., filters that either are not removable, or is both applicable and currently applied.
   *
   * @param query the query
   *
   * @return a list of filters. May be empty.
   */
  public List<QueryFilter> getCurrentFilters(MTQuery query) {
    // The lock is needed because recreateFilters can run from property change events while callers
    // read. The result is a new list, so callers may iterate it without holding the lock.
    synchronized (allFilters) {
      // Non-removable filters are always included, even when they do not apply to the query.
      return allFilters.stream().filter((f) -> !f.isRemovable()
        || (f.isApplicable(query) && f.isApplied(query))).collect(Collectors.toList());
    }
  }

  /**
   * All filters applicable to the provided query.
   * Note that this may be empty if none of the filters of this container match.
   *
   * @param query the query
   *
   * @return a list of filters, filtered on the query.
   */
  public List<QueryFilter> getAvailableFilters(MTQuery query) {
    synchronized (allFilters) {
      // Non-removable filters are left out here, since getCurrentFilters always includes them.
      return allFilters.stream().filter((f) -> f.isApplicable(query)).filter((f)
        -> f.isRemovable()).collect(Collectors.toList());
    }
  }

  /**
   * Trigger creation of new filters.
   * This is called when the attribute helper notifies about added/removed filters or types.
   */
  public final void recreateFilters() {
    synchronized (allFilters) {
      // Clearing and refilling happen under one lock, so readers never see a half-built list.
      allFilters.clear();
      // The order of this array is the order of the lists returned by getCurrentFilters and
      // getAvailableFilters.
      allFilters.addAll(Arrays.asList(new AbstractQueryFilter[] {
        // query of specific types
        new QueryTypeFilter(context, queryTypes),

        // name / id
        new PatternFilter(context),
        new ExtensionTypeFilter.Models(context),
        new ExtensionTypeFilter.Symbols(context),
        new DocumentTypeFilter(context),
        new DocumentRootFilter(context),
        new SourceFilter(context),
        new UnusedFilter.Symbols(context),
        new UnusedFilter.AttributeTypes(context),
        new UnusedFilter.DocumentSources(context),
        new UnusedFilter.DocumentTypes(context),
        new UnusedFilter.DocumentRoots(context),
        new UnusedFilter.LayerTypes(context),
        new WorkflowStateFilter(context),

        // user based
        new UserFilter.MaintainerFilter(context),
        new UserFilter.ReviewerFilter(context),
        new UserFilter.ApproverFilter(context),
        new SelectionFilter(context),
        new SubsetFilter(context),

        // based on usage
        new ByModelsFilter.Symbols(context),
        new ByModelsFilter.DocumentSources(context),
        new NamedQueriesFilter.EntityPropertiesOnSymbols(context),
        new NamedQueriesFilter.EntityPropertiesInModels(context),
        new ChangedSinceFilter(context),
        new MissingTranslationsFilter(context),
        new NoHomeModelFilter(context),
        new ListFilter.Models(context, attributeHelper.orElse(null)),
        new ListFilter.Symbols(context, attributeHelper.orElse(null)),
        new ListFilter.Documents(context, attributeHelper.orElse(null)),

        // other user based
        new UserFilter.ModelCreatorFilter(context),
        new UserFilter.SymbolCreatorFilter(context),
        new UserFilter.DocumentCreatorFilter(context),
        new UserFilter.ModelLastModifiedByFilter(context),
        new UserFilter.SymbolLastModifiedByFilter(context),
        new UserFilter.DocumentLastModifiedByFilter(context),

        // subscriptions
        new SubscriberFilter(context),
        new SubscriberTypeFilter(context),
        new SubscriberGroupsFilter(context),
        new GroupFilter.Models(context),
        new GroupFilter.Symbols(context),
        new GroupFilter.Documents(context),

        // special
        new SpecialFilter.AttributeTypeUUIDFilter(context,
                                                  attributeHelper.orElse(null)),
        new SpecialFilter.AttributeDataTypeFilter(context,
                                                  attributeHelper.orElse(null))
      }));

      // add the plugin specific attribute filters
      attributeHelper.ifPresent((ah) -> {
        ah.getAttributeTypes().forEach((type) -> {
          // Each attribute type gets at most one filter, taken from any applicable attribute
          // filter. If several apply, which one is used is not fixed. Types with no applicable
          // filter get none.
          ah.getAttributeFilters().stream().filter((filter) -> filter.
            isApplicable(type)).findAny().ifPresent((filter) -> {
            allFilters.add(new AttributeQueryFilter(context, filter, type));
          });
        });
      });

      // add the document source specific filters
      context.getDocumentSources().stream().flatMap((ds) -> ds.getFilterTypes().
        stream()).forEach((type) -> {
          // Each document source adds one filter per filter type. The same type reported by two
          // sources yields two filters.
          allFilters.add(new DocumentSourceFilter(context, type));
        });
    }
  }
}
