/*
 * Immutable subscriber query: each builder method returns a new instance carrying the earlier
 * settings plus one change. The settings can be written to an XML element and read back in the
 * same order. Execution runs three stages through QueryService. First it picks a base id list: all
 * subscribers, a given list, or empty. Then it filters that list on the server by pattern, type
 * names and group ids when any of these is set. Finally it sorts on the server, reversing for
 * descending order, and stores the ids in the result. getState exposes the same settings through a
 * DefaultQueryState view.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSubscriberQuery;
import se.pelrabex.mt.server.QueryService;

public class MTSubscriberQueryImpl extends MTQueryImpl implements MTSubscriberQuery, Cloneable {

  private final boolean selectAll;
  private final List<Long> selectIdList;
  private final Collection<SubscriberType> types;
  private final List<MTSubscriber> groups;
  private final String pattern;
  private final SortColumn sortColumn;
  private final boolean ascending;

  /**
   * Starts with no selection, no filters, no sort and ascending order.
   */
  MTSubscriberQueryImpl(MTQueryImpl other) {
    this(other, false, null, null, null, null, null, true);
  }

  /**
   * Argument order must match the writes in serializeSubQuery, since each value is read back by
   * its element name.
   */
  MTSubscriberQueryImpl(MTQueryImpl other, Element queryElement) {
    this(other,
            readBoolean(queryElement, "select-all"),
            readLongList(queryElement, "select-id-list"),
            readSubscriberTypes(queryElement, "types"),
            readSubscribers(other.getStore(), queryElement, "groups"),
            readText(queryElement, "pattern"),
            readSortColumn(queryElement, "sort-column"),
            readBoolean(queryElement, "ascending"));
  }

  private MTSubscriberQueryImpl(MTQueryImpl other,
          boolean selectAll,
          List<Long> selectIdList,
          Collection<SubscriberType> types,
          List<MTSubscriber> groups,
          String pattern,
          SortColumn sortColumn,
          boolean ascending) {
    super(MTSubscriber.class, other, new HashSet<>());
    this.selectAll = selectAll;
    this.selectIdList = selectIdList;
    this.types = types;
    this.groups = groups;
    this.pattern = pattern;
    this.sortColumn = sortColumn;
    this.ascending = ascending;
  }

  @Override
  protected boolean hasSelection() {
    // A selection exists when all are selected or any id list is given, even an empty one.
    return selectAll || (selectIdList != null);
  }

  @Override
  public State getState() {
    return new DefaultQueryState() {

      @Override
      public boolean isSelectAll() {
        return selectAll;
      }

      @Override
      public boolean isSelectByIDs() {
        return selectIdList != null;
      }

      @Override
      public List<Long> getIDs() {
        return new ArrayList<>(selectIdList);
      }

      @Override
      public boolean isWithSubscriberTypes() {
        // Uses the same rule as executeSubQuery: a null or empty type collection means no type
        // filter.
        return types != null && !types.isEmpty();
      }

      @Override
      public Collection<SubscriberType> getSubscriberTypes() {
        return types;
      }

      @Override
      public boolean isWithSubscriberGroups() {
        return groups != null && !groups.isEmpty();
      }

      @Override
      public Collection<MTSubscriber> getSubscriberGroups() {
        return groups;
      }

      @Override
      public boolean isSort() {
        return sortColumn != null;
      }

      @Override
      public boolean isSortAscending() {
        return ascending;
      }

      @Override
      public SortColumn getSortColumn() {
        return sortColumn;
      }

      @Override
      public boolean isWithPattern() {
        // A blank pattern counts as no pattern, matching the check in executeSubQuery.
        return pattern != null && !pattern.isBlank();
      }

      @Override
      public String getPattern() {
        return pattern;
      }

      @Override
      public MTLanguage getPatternLanguage() {
        // Reports the store's current language at the time of the call, not a language passed to
        // withPattern.
        return MTSubscriberQueryImpl.this.getStore().getCurrentLanguage();
      }

    };
  }

  @Override
  public void serializeSubQuery(Element queryElement) {
    writeBoolean(queryElement, "select-all", selectAll);
    writeLongList(queryElement, "select-id-list", selectIdList);
    writeSubscriberTypes(queryElement, "types", types);
    writeSubscribers(queryElement, "groups", groups);
    writeText(queryElement, "pattern", pattern);
    writeSortColumn(queryElement, "sort-column", sortColumn);
    writeBoolean(queryElement, "ascending", ascending);
  }

  @Override
  public MTSubscriberQueryImpl selectAll() {
    // Starting a selection discards types, groups, pattern and sort, and resets to ascending.
    return new MTSubscriberQueryImpl(this, true, null, null, null, null, null, true);
  }

  @Override
  public MTSubscriberQuery select(List<Long> ids) {
    // Same reset as selectAll, with the given ids as the base list.
    return new MTSubscriberQueryImpl(this, false, ids, null, null, null, null, true);
  }

  @Override
  public MTSubscriberQuery withSubscriberTypes(Collection<SubscriberType> types) {
    return new MTSubscriberQueryImpl(this, selectAll, selectIdList, types, groups, pattern, sortColumn, ascending);
  }

  @Override
  public MTSubscriberQuery withSubscriberGroups(Collection<MTSubscriber> groups) {
    // Groups are copied into a new list before being stored.
    return new MTSubscriberQueryImpl(this, selectAll, selectIdList, types, new ArrayList<>(groups), pattern, sortColumn, ascending);
  }

  @Override
  public MTQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase) {
    // exactMatch and ignoreCase are folded into the pattern string by MTPatternQuery.addFlags; the
    // language argument is not stored.
    return new MTSubscriberQueryImpl(this, selectAll, selectIdList, types, groups, MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase), sortColumn, ascending);
  }

  @Override
  public MTQuery sort(SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale) {
    // Language and locale are not stored; only the column and direction are kept.
    return new MTSubscriberQueryImpl(this, selectAll, selectIdList, types, groups, pattern, sortColumn, ascending);
  }

  @Override
  public void executeSubQuery(MTQueryResultImpl result) {
    // Stays empty when there is no selection, so filtering and sorting then work on no ids.
    List<Long> subscribers = new ArrayList<>();
    if (selectAll) {
      subscribers = service(QueryService.class).selectSubscribers();
    } else if (selectIdList != null) {
      subscribers = selectIdList;
    }
    var filterGroups = groups != null && !groups.isEmpty();
    var filterTypes = types != null && !types.isEmpty();
    // Filtering runs if any one criterion is set; the others are passed as they are, null when
    // unset, and the pattern even if blank.
    if (filterGroups || filterTypes || (pattern != null && !pattern.isBlank())) {
      Collection<String> typeNames = types == null ? null : types.stream().map(SubscriberType::name).collect(Collectors.toList());
      Collection<Long> groupIds = groups == null ? null : groups.stream().map(MTSubscriber::getId).collect(Collectors.toList());
      subscribers = service(QueryService.class).filterSubscribers(subscribers, pattern, typeNames, groupIds);
    }
    if (sortColumn != null) {
      // Maps the query enum to the service enum by constant name; valueOf throws
      // IllegalArgumentException if no service constant has that name.
      var dbColumn = QueryService.SortColumn.valueOf(sortColumn.name());
      subscribers = service(QueryService.class).sortSubscribers(subscribers, dbColumn);
      // Descending order is obtained by reversing the ascending list that the service returns.
      if (!ascending) {
        Collections.reverse(subscribers);
      }
    }
    result.setIDs(MTSubscriber.class, subscribers);
  }

}
