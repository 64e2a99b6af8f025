/*
 * Immutable builder for document-type queries. Each select, with and sort method returns a new
 * instance that copies this one's fields with one change. The Element constructor and
 * serializeSubQuery read and write the same thirteen fields under matching element names, so a
 * saved query can be rebuilt. executeSubQuery runs three stages. It first picks a base ID list
 * from one selection, then narrows it with the service filter if any filter is set. It then sorts
 * through the service, reverses the list for descending order, and stores the IDs in the result.
 * getState exposes the same fields read-only.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTDocumentTypeQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

/**
 * Implementation for MTDocumentTypeQuery so called doc type queries.
 *
 */
public class MTDocumentTypeQueryImpl extends MTQueryImpl
    implements MTDocumentTypeQuery {

  private final boolean selectAll;
  private final boolean selectUnused;
  private final List<Long> selectIdList;
  private final List<String> selectUUIDList;
  private final  MTNamedQuery namedQuery;
  private final Date withChangesSince;
  private final String titlePattern;
  private final MTLanguage titleLanguage;
  private final MTQuery.SortColumn sortColumn;
  private final boolean ascending;
  private final MTLanguage sortLanguage;
  private final Locale sortLocale;
  /**
   * Null means the filter is not requested; withMissingTranslations() sets it to true.
   */
  private final Boolean withMissingTranslations;

  MTDocumentTypeQueryImpl(MTQueryImpl other) {
    // Starts with no selection, filter or sort.
    this(other, false, false, null, null, null, null, null, null, null, false,
        null, null, null);
  }

  MTDocumentTypeQueryImpl(MTQueryImpl other, Element queryElement) {
    this(other,
        readBoolean(queryElement, "select-all"),
        readBoolean(queryElement, "select-unused"),
        readLongList(queryElement, "select-id-list"),
        readStringList(queryElement, "select-uuid-list"),
        readNamedQuery(queryElement, "select-named-query",
        other.getStore().getQueryProviders()),
        readDate(queryElement, "with-changes-since"),
        readText(queryElement, "title-pattern"),
        readLanguage(other.getStore(), queryElement, "title-language"),
        readSortColumn(queryElement, "sort-column"),
        readBoolean(queryElement, "ascending"),
        readLanguage(other.getStore(), queryElement, "sort-language"),
        readLocale(queryElement, "sort-locale"),
        readBoolean(queryElement, "with-missing-translations"));
  }

  private MTDocumentTypeQueryImpl(MTQueryImpl other,
      boolean selectAll, boolean selectUnused, List<Long> selectIdList,
      List<String> selectUUIDList,
      MTNamedQuery namedQuery, Date withChangesSince,
      String titlePattern, MTLanguage titleLanguage,
      MTQuery.SortColumn sortColumn, boolean ascending,
      MTLanguage sortLanguage, Locale sortLocale,
      Boolean withMissingTranslations) {
    // The query is always typed as MTDocumentType, and the other query is passed on to the
    // superclass.
    super(MTDocumentType.class, other, new HashSet<>());
    this.selectAll = selectAll;
    this.selectUnused = selectUnused;
    this.selectIdList = selectIdList;
    this.selectUUIDList = selectUUIDList;
    this.namedQuery = namedQuery;
    this.withChangesSince = withChangesSince;
    this.titlePattern = titlePattern;
    this.titleLanguage = titleLanguage;
    this.sortColumn = sortColumn;
    this.ascending = ascending;
    this.sortLanguage = sortLanguage;
    this.sortLocale = sortLocale;
    this.withMissingTranslations = withMissingTranslations;
  }

  @Override
  protected boolean hasSelection() {
    // True if any one of the five selection kinds is set; filters and sort do not count as a
    // selection.
    return selectAll || selectUnused ||
        selectIdList != null || selectUUIDList != null ||
        namedQuery != null;
  }

  @Override
  public MTQuery.State getState() {
    // A read-only view built over this query's final fields, so it always matches what
    // executeSubQuery will do.
    return new DefaultQueryState() {
      @Override
      public boolean isSelectAll() {
        return selectAll;
      }

      @Override
      public boolean isSelectUnused() {
        return selectUnused;
      }

      @Override
      public boolean isSelectByIDs() {
        return selectIdList != null;
      }

      @Override
      public List<Long> getIDs() {
        return selectIdList;
      }

      @Override
      public boolean isSelectByUUIDs() {
        return selectUUIDList != null;
      }

      @Override
      public List<String> getUUIDs() {
        return selectUUIDList;
      }

      @Override
      public boolean isSelectNamedQuery() {
        return namedQuery != null;
      }

      @Override
      public MTNamedQuery getNamedQuery() {
        return namedQuery;
      }

      @Override
      public boolean isWithChangesSince() {
        return withChangesSince != null;
      }

      @Override
      public Date getChangesDate() {
        return withChangesSince;
      }

      @Override
      public boolean isWithPattern() {
        return titlePattern != null;
      }

      @Override
      public String getPattern() {
        return titlePattern;
      }

      @Override
      public MTLanguage getPatternLanguage() {
        return titleLanguage;
      }

      @Override
      public boolean isSort() {
        // Uses the same test as executeSubQuery: a sort column without a sort language is not a
        // sort.
        return sortColumn != null && sortLanguage != null;
      }

      @Override
      public boolean isSortAscending() {
        return ascending;
      }

      @Override
      public MTQuery.SortColumn getSortColumn() {
        return sortColumn;
      }

      @Override
      public MTLanguage getSortLanguage() {
        return sortLanguage;
      }

      @Override
      public Locale getSortLocale() {
        return sortLocale;
      }

      @Override
      public boolean isWithMissingTranslations() {
        // Reports only whether the Boolean is non-null, not its value.
        return withMissingTranslations != null;
      }
    };
  }

  @Override
  public void serializeSubQuery(Element queryElement) {
    writeBoolean(queryElement, "select-all", selectAll);
    writeBoolean(queryElement, "select-unused", selectUnused);
    // Each element name here matches the one read in the Element constructor; renaming one side
    // alone breaks the round trip.
    writeLongList(queryElement, "select-id-list", selectIdList);
    writeStringList(queryElement, "select-uuid-list", selectUUIDList);
    writeNamedQuery(queryElement, "select-named-query", namedQuery);
    writeDate(queryElement, "with-changes-since", withChangesSince);
    writeText(queryElement, "title-pattern", titlePattern);
    writeLanguage(queryElement, "title-language", titleLanguage);
    writeSortColumn(queryElement, "sort-column", sortColumn);
    writeBoolean(queryElement, "ascending", ascending);
    writeLanguage(queryElement, "sort-language", sortLanguage);
    writeLocale(queryElement, "sort-locale", sortLocale);
    writeBoolean(queryElement, "with-missing-translations",
        withMissingTranslations);
  }

  /** {@inheritDoc}*/
  public MTDocumentTypeQuery select(List<Long> ids) {
    // Every selection method resets all other fields to null or false, so a pattern, date filter
    // or sort set earlier is dropped. Call a selection first, then the filters and sort.
    return new MTDocumentTypeQueryImpl(this, 
        false, false, ids, null, null, null, null, null, null, false, 
        null, null, null);
  }

  /** {@inheritDoc}*/
  @Override
  public MTDocumentTypeQuery selectByUUID(List<String> uuids) {
    return new MTDocumentTypeQueryImpl(this, 
        false, false, null, uuids, null, null, null, null, null, false, 
        null, null, null);
  }

  /** {@inheritDoc}*/
  public MTDocumentTypeQuery selectAll() {
    return new MTDocumentTypeQueryImpl(this, 
        true, false, null, null, null, null, null, null, null, false, 
        null, null, null);
  }

  /** {@inheritDoc}*/
  public MTDocumentTypeQuery selectUnused() {
    return new MTDocumentTypeQueryImpl(this, 
        false, true, null, null, null, null, null, null, null, false, 
        null, null, null);
  }

  /** {@inheritDoc}*/
  public MTDocumentTypeQuery selectByNamedQuery(MTNamedQuery namedQuery) {
    return new MTDocumentTypeQueryImpl(this, 
        false, false, null, null, namedQuery, null, null, null, null, false, 
        null, null, null);
  }

  /** {@inheritDoc}*/
  @Override
  public MTDocumentTypeQuery withPattern(String pattern, MTLanguage language,
      boolean exactMatch, boolean ignoreCase) {
    // addFlags combines exactMatch and ignoreCase with the pattern into the single titlePattern
    // string that is serialized and sent to the filter.
    pattern = validate(pattern);
    return new MTDocumentTypeQueryImpl(this, 
        selectAll, selectUnused, selectIdList, selectUUIDList, namedQuery,
        withChangesSince,
        MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase),
        language, sortColumn, ascending, sortLanguage, sortLocale, 
        withMissingTranslations);
  }

  /** {@inheritDoc}*/
  @Override
  public MTDocumentTypeQuery withChangesSince(Date date) {
    return new MTDocumentTypeQueryImpl(this, selectAll, selectUnused, 
        selectIdList, selectUUIDList, namedQuery, date,
        titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, 
        sortLocale, withMissingTranslations);
  }

  /** {@inheritDoc}*/
  @Override
  public MTDocumentTypeQuery withMissingTranslations() {
    return new MTDocumentTypeQueryImpl(this, selectAll, selectUnused, selectIdList, selectUUIDList, namedQuery,
        withChangesSince, titlePattern, titleLanguage, sortColumn, ascending,
        sortLanguage, sortLocale, true);
  }

  /** {@inheritDoc}*/
  @Override
  public MTDocumentTypeQuery sort(MTQuery.SortColumn sortColumn, boolean ascending,
      MTLanguage language, Locale locale) {
    // The locale is passed to the service sort together with the sort language.
    return new MTDocumentTypeQueryImpl(this, 
        selectAll, selectUnused, selectIdList, selectUUIDList, namedQuery, 
        withChangesSince, titlePattern, titleLanguage,
        sortColumn, ascending, language, locale, withMissingTranslations);
  }

  @Override
  public void executeSubQuery(MTQueryResultImpl result) {
    // With no selection set, the query runs on an empty list and yields no IDs.
    List<Long> documentTypes = new ArrayList<>();
    // Selections are checked in a fixed order: all or unused first, then IDs, then UUIDs, then the
    // named query; only the first one that is set is used.
    if (selectAll || selectUnused) {
      documentTypes = service(QueryService.class).selectDocumentTypes(
          repoID(), selectAll, selectUnused);
    } else if (selectIdList != null) {
      // The caller's list is used as-is; if no filter or sort runs, that same list instance is
      // what reaches result.setIDs.
      documentTypes = selectIdList;
    } else if (selectUUIDList != null) {
      documentTypes = service(QueryService.class).selectDocumentTypesByUUID(
          repoID(), selectUUIDList);
    } else if (namedQuery != null) {
      // The named query's own query is run as a document-type query, and its resulting IDs become
      // the base list.
      documentTypes =
          namedQuery.getQuery().documentTypes().execute().getIDs(
          MTDocumentType.class);
    }
    // A single service call applies whichever filters are set; titleLanguage may be null, in which
    // case null is sent as its ID.
    if (titlePattern != null ||
        withChangesSince != null || withMissingTranslations != null) {
      documentTypes = service(
          QueryService.class).filterDocumentTypes(repoID(),
          documentTypes, titlePattern,
          titleLanguage == null ? null : titleLanguage.getID(),
          withChangesSince, withMissingTranslations);
    }
    if (sortColumn != null && sortLanguage != null) {
        QueryService.SortColumn dbColumn =
            QueryService.SortColumn.valueOf(sortColumn.name());
        documentTypes = service(QueryService.class).sortDocumentTypes(
            workspaceID(), documentTypes, dbColumn, sortLanguage.getID(),
            sortLocale);
        // The service returns the list in ascending order; for descending order that list is
        // reversed in place.
        if (!ascending) {
            Collections.reverse(documentTypes);
        }
    }
    result.setIDs(MTDocumentType.class, documentTypes);
  }
}
