/*
 * Builds and runs entity property queries as immutable values. Each selection, pattern, filter or
 * sort method returns a new query that copies the current fields, passes this query as the header
 * and replaces only its own part. A query can also be rebuilt from an XML element, and
 * serializeSubQuery writes the same ten keys that the element constructor reads. executeSubQuery
 * selects property IDs from the QueryService, narrows them by title pattern and by the symbols and
 * models that the filter queries return, sorts them, and stores the final ID list in the result.
 * getState exposes the fields as a read-only view.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTEntityPropertyQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

/**
 * Every field is final and set once in the private constructor, so a builder call never alters the
 * query it is called on.
 */
public class MTEntityPropertyQueryImpl extends MTQueryImpl
    implements MTEntityPropertyQuery, Cloneable {

  private final boolean selectAll;
  /**
   * Null means no UUID selection; a non-null list, even an empty one, counts as a selection in
   * hasSelection and isSelectByUUIDs.
   */
  private final List<String> selectUUIDList;
  /**
   * Holds the pattern with the exact-match and ignore-case flags already folded in by
   * MTPatternQuery.addFlags; null means no title filter.
   */
  private final String titlePattern;
  private final MTLanguage titleLanguage;
  private final MTQuery.SortColumn sortColumn;
  private final boolean ascending;
  private final MTLanguage sortLanguage;
  private final Locale sortLocale;
  /**
   * The named queries are run during execution and their symbol IDs are pooled into one list; null
   * or empty means no symbol restriction.
   */
  private final List<MTNamedQuery> symbolFilter;
  /**
   * Works like symbolFilter, but pools model IDs instead of symbol IDs.
   */
  private final List<MTNamedQuery> modelFilter;

  /**
   * Makes an empty query with no selection, pattern, filter or sort, so hasSelection returns false
   * until selectAll or selectByUUID is called.
   */
  MTEntityPropertyQueryImpl(MTQueryImpl header) {
    this(header, false, null, null, null, null, null, null, false, null, null);
  }

  /**
   * The arguments are read in the private constructor's order, where the two filters come before
   * the sort column, and the languages and filter queries are resolved through the header's store.
   */
  MTEntityPropertyQueryImpl(MTQueryImpl header, Element queryElement) {
    this(header,
        readBoolean(queryElement, "select-all"),
        readStringList(queryElement, "select-uuid-list"),
        readText(queryElement, "title-pattern"),
        readLanguage(header.getStore(), queryElement, "title-language"),
        readNamedQueryList(queryElement, "symbol-filter",
            header.getStore().getQueryProviders()),
        readNamedQueryList(queryElement, "model-filter",
            header.getStore().getQueryProviders()),
        readSortColumn(queryElement, "sort-column"),
        readBoolean(queryElement, "ascending"),
        readLanguage(header.getStore(), queryElement, "sort-language"),
        readLocale(queryElement, "sort-locale"));
  }

  private MTEntityPropertyQueryImpl(MTQueryImpl header,
      boolean selectAll,
      List<String> selectUUIDList,
      String titlePattern,
      MTLanguage titleLanguage,
      List<MTNamedQuery> symbolFilter,
      List<MTNamedQuery> modelFilter,
      MTQuery.SortColumn sortColumn,
      boolean ascending,
      MTLanguage sortLanguage,
      Locale sortLocale) {

    super(MTEntityProperty.class, header, new HashSet<>());

    this.selectAll = selectAll;
    this.selectUUIDList = selectUUIDList;
    this.titlePattern = titlePattern;
    this.titleLanguage = titleLanguage;
    this.sortColumn = sortColumn;
    this.ascending = ascending;
    this.sortLanguage = sortLanguage;
    this.sortLocale = sortLocale;
    this.symbolFilter = symbolFilter;
    this.modelFilter = modelFilter;
  }

  @Override
  protected boolean hasSelection() {
    return selectAll || selectUUIDList != null;
  }

  @Override
  public MTQuery.State getState() {
    return new DefaultQueryState() {

      @Override
      public boolean isSelectAll() {
        return MTEntityPropertyQueryImpl.this.selectAll;
      }

      @Override
      public boolean isSelectByUUIDs() {
        return MTEntityPropertyQueryImpl.this.selectUUIDList != null;
      }

      @Override
      public List<String> getUUIDs() {
        // With no UUID selection the list is null, which Collections.unmodifiableList rejects with
        // a NullPointerException, so check isSelectByUUIDs first; the same holds for the two
        // filter getters and their isWith checks.
        return Collections.unmodifiableList(MTEntityPropertyQueryImpl.this.selectUUIDList);
      }

      @Override
      public boolean isWithPattern() {
        return MTEntityPropertyQueryImpl.this.titlePattern != null;
      }

      @Override
      public String getPattern() {
        return MTEntityPropertyQueryImpl.this.titlePattern;
      }

      @Override
      public MTLanguage getPatternLanguage() {
        return MTEntityPropertyQueryImpl.this.titleLanguage;
      }

      @Override
      public boolean isSort() {
        // Sorting needs both a column and a language; the locale may be null, and the direction
        // flag alone does not turn sorting on.
        return MTEntityPropertyQueryImpl.this.sortColumn != null
            && MTEntityPropertyQueryImpl.this.sortLanguage != null;
      }

      @Override
      public boolean isSortAscending() {
        return MTEntityPropertyQueryImpl.this.ascending;
      }

      @Override
      public MTQuery.SortColumn getSortColumn() {
        return MTEntityPropertyQueryImpl.this.sortColumn;
      }

      @Override
      public MTLanguage getSortLanguage() {
        return MTEntityPropertyQueryImpl.this.sortLanguage;
      }

      @Override
      public Locale getSortLocale() {
        return MTEntityPropertyQueryImpl.this.sortLocale;
      }

      @Override
      public boolean isWithSymbolFilter() {
        return MTEntityPropertyQueryImpl.this.symbolFilter != null
            && !MTEntityPropertyQueryImpl.this.symbolFilter.isEmpty();
      }

      @Override
      public List<MTNamedQuery> getSymbolFilter() {
        return Collections.unmodifiableList(MTEntityPropertyQueryImpl.this.symbolFilter);
      }

      @Override
      public boolean isWithModelFilter() {
        return MTEntityPropertyQueryImpl.this.modelFilter != null
            && !MTEntityPropertyQueryImpl.this.modelFilter.isEmpty();
      }

      @Override
      public List<MTNamedQuery> getModelFilter() {
        return Collections.unmodifiableList(MTEntityPropertyQueryImpl.this.modelFilter);
      }

    };
  }

  /**
   * Uses the same key names that the element constructor reads, so that constructor can rebuild a
   * query from this element.
   */
  @Override
  public void serializeSubQuery(Element queryElement) {
    writeBoolean(queryElement, "select-all", selectAll);
    writeStringList(queryElement, "select-uuid-list", selectUUIDList);
    writeText(queryElement, "title-pattern", titlePattern);
    writeLanguage(queryElement, "title-language", titleLanguage);
    writeNamedQueryList(queryElement, "symbol-filter", symbolFilter);
    writeNamedQueryList(queryElement, "model-filter", modelFilter);
    writeSortColumn(queryElement, "sort-column", sortColumn);
    writeBoolean(queryElement, "ascending", ascending);
    writeLanguage(queryElement, "sort-language", sortLanguage);
    writeLocale(queryElement, "sort-locale", sortLocale);
  }

  public MTEntityPropertyQuery selectAll() {
    // Starting a selection drops any pattern, filters and sort set before, so call selectAll first
    // and the other builders afterwards.
    return new MTEntityPropertyQueryImpl(this, true, null, null, null, null,
        null, null, false, null, null);
  }

  /**
   * Like selectAll, this clears the pattern, filters and sort; the list is stored as given, not
   * copied.
   */
  public MTEntityPropertyQuery selectByUUID(List<String> uuids) {
    return new MTEntityPropertyQueryImpl(this, false, uuids, null, null, null,
        null, null, false, null, null);
  }

  public MTEntityPropertyQuery withPattern(String pattern,
      MTLanguage language, boolean exactMatch, boolean ignoreCase) {
    // Keeps the selection, filters and sort; the two flags go into the stored pattern string and
    // are not kept as separate fields.
    return new MTEntityPropertyQueryImpl(this, selectAll, selectUUIDList,
        MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase), language,
        symbolFilter, modelFilter, sortColumn, ascending, sortLanguage,
        sortLocale);
  }

  public MTEntityPropertyQuery withSymbolFilter(List<MTNamedQuery> filter) {
    return new MTEntityPropertyQueryImpl(this, selectAll, selectUUIDList,
        titlePattern, titleLanguage, filter, modelFilter, sortColumn,
        ascending, sortLanguage, sortLocale);
  }

  public MTEntityPropertyQuery withModelFilter(List<MTNamedQuery> filter) {
    return new MTEntityPropertyQueryImpl(this, selectAll, selectUUIDList,
        titlePattern, titleLanguage, symbolFilter, filter, sortColumn,
        ascending, sortLanguage, sortLocale);
  }

  public MTEntityPropertyQuery sort(MTQuery.SortColumn sortColumn, boolean ascending,
      MTLanguage language, Locale locale) {
    // The new column, direction, language and locale replace the old ones together; a null column
    // or language turns sorting off.
    return new MTEntityPropertyQueryImpl(this, selectAll, selectUUIDList,
        titlePattern, titleLanguage,
        symbolFilter, modelFilter, sortColumn,
        ascending, language, locale);
  }

  @Override
  public void executeSubQuery(MTQueryResultImpl result) {
    // Stays empty when neither selection is set, so such a query skips filtering and sorting and
    // yields no IDs.
    List<Long> properties = new ArrayList<Long>();
    if (selectAll) {
      properties = service(QueryService.class).
          selectEntityProperties(workspaceID());
    }
    else if (selectUUIDList != null) {
      // The UUID list is copied into a new ArrayList before it is handed to the service.
      properties = service(QueryService.class).selectEntityPropertiesByUUID(
          workspaceID(),
          new ArrayList<String>(selectUUIDList));
    }
    if (!properties.isEmpty()) {
      // Variables for the filters, if present
      List<Long> onSymbols = null;
      if (symbolFilter != null && !symbolFilter.isEmpty()) {
        onSymbols = new ArrayList<Long>();

        for (MTNamedQuery query : symbolFilter) {
          // IDs from all filter queries are appended into one list and duplicates are kept:
          // queries returning [3, 5] and [5, 8] give [3, 5, 5, 8].
          onSymbols.addAll(query.getQuery().execute().
              getIDs(MTSymbol.class));
        }
      }
      List<Long> onModels = null;
      if (modelFilter != null && !modelFilter.isEmpty()) {
        onModels = new ArrayList<Long>();
        for (MTNamedQuery query : modelFilter) {
          onModels.addAll(query.getQuery().execute().
              getIDs(MTModel.class));
        }
      }
      // Filter on pattern and symbols and models
      if (titlePattern != null ||
          symbolFilter != null || modelFilter != null) {
        // The call is made when any of the three is non-null, so a filter list that is non-null
        // but empty still triggers it, with null passed for that filter's IDs; a null language is
        // passed as a null ID.
        properties = service(QueryService.class).filterEntityProperties(
            workspaceID(),
            properties,
            titlePattern,
            (titleLanguage == null ?
                null :
                Long.valueOf(titleLanguage.getID())),
            onSymbols,
            onModels);
      }
    }
    // Sort on column, language and locale
    if (sortColumn != null && sortLanguage != null && properties.size() > 1) {
      // Sorting is skipped for zero or one ID. The column is mapped to the service's enum by
      // constant name, so both enums need a constant with the same name, or valueOf throws
      // IllegalArgumentException.
      se.pelrabex.mt.server.QueryService.SortColumn dbColumn =
          QueryService.SortColumn.valueOf(sortColumn.name());
      properties = service(QueryService.class).sortEntityProperties(
        workspaceID(),
        properties,
        dbColumn,
        sortLanguage.getID(),
        sortLocale
      );
      // The service's order is taken as ascending, and descending order comes from reversing that
      // list in place: [4, 9, 2] becomes [2, 9, 4].
      if (!ascending) {
        Collections.reverse(properties);
      }
    }

    // Set the result
    result.setIDs(MTEntityProperty.class, properties);
  }
}
