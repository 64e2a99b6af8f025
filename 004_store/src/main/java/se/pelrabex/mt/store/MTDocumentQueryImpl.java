/*
 * Picks a set of document IDs in a repository, narrows it by optional filters, optionally sorts it
 * and stores the IDs plus per-context data in a query result. Each builder method returns a new
 * instance whose parent is the current one. Selection methods set one selector and leave every
 * other criterion at its default; filter, sort and context methods copy every field and replace
 * just one. A query can also be rebuilt from an XML element, and serializeSubQuery writes it back
 * under the same element names. executeSubQuery resolves the selection, then makes at most one
 * filter call and one sort call to QueryService, then loads each requested context.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

/**
 * Document query with final fields only. Every criterion is fixed at construction, and the
 * with/select/sort methods return new instances instead of changing this one.
 */
public class MTDocumentQueryImpl extends MTQueryImpl implements MTDocumentQuery
{
  /**
   * The six selectors are selectAll, selectUnused, selectIdList, selectUUIDList, selectList and
   * namedQuery. executeSubQuery uses the first one set, in that order. The public select methods
   * each set only one.
   */
  private final boolean selectAll;
  private final boolean selectUnused;
  private final List<Long> selectIdList;
  private final List<String> selectUUIDList;
  private final MTList selectList;
  private final MTNamedQuery namedQuery;
  /**
   * Never null after construction. Each entry names a data set that executeSubQuery loads for the
   * final ID list.
   */
  private final List<ResultContext> contexts;
  private final Date withChangesSince;
  /**
   * Null means no type filter. Null entries are dropped in the constructor, so the getID loop in
   * executeSubQuery never meets one.
   */
  private final List<MTDocumentTypeHeader> documentTypes;
  /**
   * Passed as is to QueryService.filterDocuments together with the type IDs. It is set through
   * withTypes or read from XML.
   */
  private final Boolean includeNoDocumentTypes;
  /**
   * Holds the pattern after MTPatternQuery.addFlags has folded in the exact-match and ignore-case
   * choices.
   */
  private final String titlePattern;
  private final MTLanguage titleLanguage;
  /**
   * A sort is applied only when both sortColumn and sortLanguage are non-null. When ascending is
   * false, the sorted list is reversed.
   */
  private final SortColumn sortColumn;
  private final boolean ascending;
  private final MTLanguage sortLanguage;
  private final Locale sortLocale;
  /**
   * What counts is whether this is non-null, both for getState and for triggering filtering; the
   * value itself is forwarded to the service.
   */
  private final Boolean withMissingTranslations;
  /**
   * For these four user and group lists, null means no filter. An empty list makes getState report
   * no filter, but executeSubQuery still sends it to the service because that method only checks
   * for null.
   */
  private final List<MTUserHeader> creators;
  private final List<MTUserHeader> owners;
  private final List<MTGroupHeader> groups;
  private final List<MTUserHeader> lastModifiedBy;
  /**
   * Roots are sent to the service by their variable keys. includeNoDocumentRoots is forwarded
   * alongside them.
   */
  private final List<MTVariable> documentRoots;
  private final Boolean includeNoDocumentRoots;

  /**
   * Builds a query with no selector and no criteria under the given parent. Its contexts become an
   * empty list and ascending is false.
   */
  MTDocumentQueryImpl(MTQueryImpl query)
  {
    this(query, null, false, false, null, null, null, null, null, null, null, null, null, null, false, null, null, null, null, null, null, null, null, null);
  }

  /**
   * Reads each criterion from the child element written by serializeSubQuery under the same name.
   * The list, named query, languages and variables are resolved through the parent's store: the
   * list against its current repository, the named query against its query providers.
   */
  MTDocumentQueryImpl(MTQueryImpl query, Element el)
  {
    this(query,
      Optional.ofNullable(readContexts(el, "contexts")).orElse(new ArrayList<ResultContext>()),
      readBoolean(el, "select-all"),
      readBoolean(el, "select-unused"),
      readLongList(el, "select-id-list"),
      readStringList(el, "select-uuid-list"),
      readMTList(query.getStore().getCurrentRepository(), el, "select-list"),
      readNamedQuery(el, "select-named-query", query.getStore().getQueryProviders()),
      readDate(el, "with-changes-since"),
      readDocumentTypes(el, "with-document-types"),
      readBoolean(el, "include-no-document-types"),
      readText(el, "title-pattern"),
      readLanguage(query.getStore(), el, "title-language"),
      readSortColumn(el, "sort-column"),
      readBoolean(el, "ascending"),
      readLanguage(query.getStore(), el, "sort-language"),
      readLocale(el, "sort-locale"),
      readBoolean(el, "with-missing-translations"),
      readUsers(el, "creators"),
      readUsers(el, "owners"),
      readGroups(el, "groups"),
      readUsers(el, "last-modified-by"),
      readVariables(query.getStore(), el, "document-roots"),
      readBoolean(el, "include-no-document-roots"));
  }

  /**
   * Sole place where fields are set. Every public builder goes through it, passing this query as
   * the parent of the new one.
   */
  private MTDocumentQueryImpl(
    MTQueryImpl parent,
    List<ResultContext> contexts,
    boolean selectAll,
    boolean selectUnused,
    List<Long> selectIdList,
    List<String> selectUUIDList,
    MTList list,
    MTNamedQuery namedQuery,
    Date withChangesSince,
    List<MTDocumentTypeHeader> documentTypes,
    Boolean includeNoDocumentTypes,
    String titlePattern,
    MTLanguage titleLanguage,
    SortColumn sortColumn,
    boolean ascending,
    MTLanguage sortLanguage,
    Locale sortLocale,
    Boolean withMissingTranslations,
    List<MTUserHeader> creators,
    List<MTUserHeader> owners,
    List<MTGroupHeader> groups,
    List<MTUserHeader> lastModifiedBy,
    List<MTVariable> documentRoots,
    Boolean includeNoDocumentRoots)
  {
    super(MTDocument.class, parent, new HashSet<>());
    // Defaulting to an empty list lets getContexts and the context loop in executeSubQuery run
    // without null checks.
    this.contexts = Optional.ofNullable(contexts).orElse(new ArrayList<>());
    this.selectAll = selectAll;
    this.selectUnused = selectUnused;
    this.selectIdList = selectIdList;
    this.selectUUIDList = selectUUIDList;
    this.selectList = list;
    this.namedQuery = namedQuery;
    this.withChangesSince = withChangesSince;
    // Copies into a new list without the null entries. A null argument stays null, which means no
    // type filter.
    this.documentTypes = documentTypes == null ? null : documentTypes.stream()
      .filter(t -> t != null).collect(Collectors.toList());
    this.includeNoDocumentTypes = includeNoDocumentTypes;
    this.titlePattern = titlePattern;
    this.titleLanguage = titleLanguage;
    this.sortColumn = sortColumn;
    this.ascending = ascending;
    this.sortLanguage = sortLanguage;
    this.sortLocale = sortLocale;
    this.withMissingTranslations = withMissingTranslations;
    this.creators = creators;
    this.owners = owners;
    this.groups = groups;
    this.lastModifiedBy = lastModifiedBy;
    this.documentRoots = documentRoots;
    this.includeNoDocumentRoots = includeNoDocumentRoots;
  }

  /**
   * True when any of the six selectors is set. Filters, sorting and contexts do not count as a
   * selection.
   */
  @Override
  protected boolean hasSelection()
  {
    return selectAll || selectUnused || selectIdList != null
      || selectUUIDList != null || selectList != null || namedQuery != null;
  }

  /**
   * Returns a read-only view over the current fields. The list getters wrap their field with
   * Collections.unmodifiableList, which throws NullPointerException for a null list. Callers
   * should therefore check the matching isSelectBy or isWith flag before asking for the list.
   */
  @Override
  public State getState()
  {
    return new DefaultQueryState()
    {
      @Override
      public List<ResultContext> getContexts()
      {
        return Collections.unmodifiableList(contexts);
      }

      @Override
      public boolean isSelectAll()
      {
        return selectAll;
      }

      @Override
      public boolean isSelectUnused()
      {
        return selectUnused;
      }

      @Override
      public boolean isSelectByIDs()
      {
        return selectIdList != null;
      }

      @Override
      public List<Long> getIDs()
      {
        return Collections.unmodifiableList(selectIdList);
      }

      @Override
      public boolean isSelectByUUIDs()
      {
        return selectUUIDList != null;
      }

      @Override
      public List<String> getUUIDs()
      {
        return Collections.unmodifiableList(selectUUIDList);
      }

      @Override
      public boolean isSelectList()
      {
        return selectList != null;
      }

      @Override
      public MTList getList()
      {
        return selectList;
      }

      @Override
      public boolean isSelectNamedQuery()
      {
        return namedQuery != null;
      }

      @Override
      public MTNamedQuery getNamedQuery()
      {
        return namedQuery;
      }

      @Override
      public boolean isWithChangesSince()
      {
        return withChangesSince != null;
      }

      @Override
      public Date getChangesDate()
      {
        return withChangesSince;
      }

      @Override
      public boolean isWithDocumentTypes()
      {
        return documentTypes != null;
      }

      @Override
      public boolean isIncludeNoDocumentTypes()
      {
        // Unboxes the Boolean field, so this throws NullPointerException when the flag was never
        // set, for example after selectAll without withTypes.
        return includeNoDocumentTypes;
      }

      @Override
      public List<MTDocumentTypeHeader> getDocumentTypes()
      {
        return Collections.unmodifiableList(documentTypes);
      }

      @Override
      public boolean isWithPattern()
      {
        return titlePattern != null;
      }

      @Override
      public String getPattern()
      {
        return titlePattern;
      }

      @Override
      public MTLanguage getPatternLanguage()
      {
        return titleLanguage;
      }

      @Override
      public boolean isSort()
      {
        // Uses the same two-part condition executeSubQuery uses to decide whether to sort.
        return sortColumn != null && sortLanguage != null;
      }

      @Override
      public boolean isSortAscending()
      {
        return ascending;
      }

      @Override
      public SortColumn getSortColumn()
      {
        return sortColumn;
      }

      @Override
      public MTLanguage getSortLanguage()
      {
        return sortLanguage;
      }

      @Override
      public Locale getSortLocale()
      {
        return sortLocale;
      }

      @Override
      public boolean isWithMissingTranslations()
      {
        // Reports only that the criterion is present. A stored false also yields true.
        return withMissingTranslations != null;
      }

      @Override
      public boolean isWithCreators()
      {
        // An empty list is reported as no creator filter; owners, groups and last-modified-by
        // follow the same rule.
        return creators != null && !creators.isEmpty();
      }

      @Override
      public List<MTUserHeader> getCreators()
      {
        return Collections.unmodifiableList(creators);
      }

      @Override
      public boolean isWithOwners()
      {
        return owners != null && !owners.isEmpty();
      }

      @Override
      public List<MTUserHeader> getOwners()
      {
        return Collections.unmodifiableList(owners);
      }

      @Override
      public boolean isWithGroups()
      {
        return groups != null && !groups.isEmpty();
      }

      @Override
      public List<MTGroupHeader> getGroups()
      {
        return Collections.unmodifiableList(groups);
      }

      @Override
      public boolean isWithLastModifiedBy()
      {
        return lastModifiedBy != null && !lastModifiedBy.isEmpty();
      }

      @Override
      public List<MTUserHeader> getLastModifiedBy()
      {
        return Collections.unmodifiableList(lastModifiedBy);
      }
      
      @Override
      public boolean isWithDocumentRoots()
      {
        return documentRoots != null;
      }
      
      @Override
      public boolean isIncludeNoDocumentRoots()
      {
        // Unboxes like isIncludeNoDocumentTypes and throws on a null field.
        return includeNoDocumentRoots;
      }
      
      @Override
      public List<MTVariable> getDocumentRoots()
      {
        return Collections.unmodifiableList(documentRoots);
      }
    };
  }

  /**
   * Writes every field under the element name that the XML constructor reads, so a serialized
   * query can be rebuilt with the same criteria. How null fields are written is left to the write
   * helpers.
   */
  @Override
  public void serializeSubQuery(Element el)
  {
    writeContexts(el, "contexts", contexts);
    writeBoolean(el, "select-all", selectAll);
    writeBoolean(el, "select-unused", selectUnused);
    writeLongList(el, "select-id-list", selectIdList);
    writeStringList(el, "select-uuid-list", selectUUIDList);
    writeMTList(el, "select-list", selectList);
    writeNamedQuery(el, "select-named-query", namedQuery);
    writeDate(el, "with-changes-since", withChangesSince);
    writeDocumentTypes(el, "with-document-types", documentTypes);
    writeBoolean(el, "include-no-document-types", includeNoDocumentTypes);
    writeText(el, "title-pattern", titlePattern);
    writeLanguage(el, "title-language", titleLanguage);
    writeSortColumn(el, "sort-column", sortColumn);
    writeBoolean(el, "ascending", ascending);
    writeLanguage(el, "sort-language", sortLanguage);
    writeLocale(el, "sort-locale", sortLocale);
    writeBoolean(el, "with-missing-translations", withMissingTranslations);
    writeUsers(el, "creators", creators);
    writeUsers(el, "owners", owners);
    writeGroups(el, "groups", groups);
    writeUsers(el, "last-modified-by", lastModifiedBy);
    writeVariables(el, "document-roots", documentRoots);
    writeBoolean(el, "include-no-document-roots", includeNoDocumentRoots);
  }

  /**
   * Like each selection method, this starts from defaults: the only thing carried over from the
   * current query is the parent link. Contexts become empty and ascending becomes false.
   */
  public MTDocumentQuery selectUnused()
  {
    return new MTDocumentQueryImpl(this, null, false, true, null, null, null, null, null, null, null, null, null, null, false, null, null, null, null, null, null, null, null, null);
  }

  /**
   * Stores the caller's list object as given, not a copy, so later changes to that list are seen
   * at execution.
   */
  public MTDocumentQuery select(List<Long> idArray)
  {
    return new MTDocumentQueryImpl(this, null, false, false, idArray, null, null, null, null, null, null, null, null, null, false, null, null, null, null, null, null, null, null, null);
  }

  public MTDocumentQuery selectByUUID(List<String> uuidList)
  {
    // Copies the UUIDs into a new list. A null argument throws NullPointerException from the
    // ArrayList constructor.
    return new MTDocumentQueryImpl(this, null, false, false, null, new ArrayList<>(uuidList), null, null, null, null, null, null, null, null, false, null, null, null, null, null, null, null, null, null);
  }

  public MTDocumentQuery select(MTList list)
  {
    return new MTDocumentQueryImpl(this, null, false, false, null, null, list, null, null, null, null, null, null, null, false, null, null, null, null, null, null, null, null, null);
  }

  public MTDocumentQuery selectAll()
  {
    return new MTDocumentQueryImpl(this, null, true, false, null, null, null, null, null, null, null, null, null, null, false, null, null, null, null, null, null, null, null, null);
  }

  public MTDocumentQuery selectByNamedQuery(MTNamedQuery namedQuery)
  {
    return new MTDocumentQueryImpl(this, null, false, false, null, null, null, namedQuery, null, null, null, null, null, null, false, null, null, null, null, null, null, null, null, null);
  }

  @Override
  public MTDocumentQuery withPattern(
    String pattern, MTLanguage language,
    boolean exactMatch, boolean ignoreCase)
  {
    // exactMatch and ignoreCase are stored in the pattern string by addFlags. The language
    // given here replaces the title language.
    pattern = validate(pattern);
    // Keeps every other criterion and replaces the title pattern and title language together.
    return new MTDocumentQueryImpl(this, contexts, selectAll, selectUnused,
      selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince,
      documentTypes, includeNoDocumentTypes,
      MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase),
      language, sortColumn, ascending, sortLanguage, sortLocale,
      withMissingTranslations, creators, owners, groups, lastModifiedBy, 
      documentRoots, includeNoDocumentRoots);
  }

  @Override
  public MTDocumentQuery withChangesSince(Date date)
  {
    // Replaces only the change date. A null date removes the criterion, and the query then filters
    // only if another filter is set.
    return new MTDocumentQueryImpl(this, contexts, selectAll, selectUnused,
      selectIdList, selectUUIDList, selectList, namedQuery, date, documentTypes,
      includeNoDocumentTypes, titlePattern, titleLanguage,
      sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations,
      creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
  }

  /**
   * The varargs array is wrapped by Arrays.asList and then filtered of nulls in the constructor.
   * Calling with no types gives an empty, non-null list, which still triggers filtering.
   */
  public MTDocumentQuery withTypes(
    boolean includeEmptyDocumentType,
    MTDocumentTypeHeader... typeArray)
  {
    return new MTDocumentQueryImpl(this, contexts, selectAll, selectUnused,
      selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince,
      Arrays.asList(typeArray), includeEmptyDocumentType,
      titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale,
      withMissingTranslations, creators, owners, groups, lastModifiedBy,
      documentRoots, includeNoDocumentRoots);
  }

  @Override
  public MTDocumentQuery withMissingTranslations()
  {
    // Always stores true. A query read from XML may carry false instead.
    return new MTDocumentQueryImpl(this, contexts, selectAll, selectUnused,
      selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince,
      documentTypes, includeNoDocumentTypes,
      titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale,
      true, creators, owners, groups, lastModifiedBy,
      documentRoots, includeNoDocumentRoots);
  }

  /**
   * The parameter ascending shadows the field, so the new query takes the argument's value.
   * Passing a null column or language leaves the query unsorted at execution.
   */
  @Override
  public MTDocumentQuery sort(
    SortColumn column, boolean ascending, MTLanguage language, Locale locale)
  {
    return new MTDocumentQueryImpl(this, contexts, selectAll, selectUnused,
      selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince,
      documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage,
      column, ascending, language, locale, withMissingTranslations,
      creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
  }

  /**
   * Replaces any earlier owner list rather than adding to it. withGroups, withCreators and
   * withLastModifiedBy work the same way.
   */
  public MTDocumentQuery withOwners(MTUserHeader... users)
  {
    return new MTDocumentQueryImpl(this, contexts, selectAll, selectUnused,
      selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince,
      documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage,
      sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations,
      creators, Arrays.asList(users), groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
  }

  public MTDocumentQuery withGroups(MTGroupHeader... groups)
  {
    return new MTDocumentQueryImpl(this, contexts, selectAll, selectUnused,
      selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince,
      documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage,
      sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations,
      creators, owners, Arrays.asList(groups), lastModifiedBy, documentRoots, includeNoDocumentRoots);
  }

  public MTDocumentQuery withCreators(MTUserHeader... users)
  {
    return new MTDocumentQueryImpl(this, contexts, selectAll, selectUnused,
      selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince,
      documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage,
      sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations,
      Arrays.asList(users), owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
  }

  public MTDocumentQuery withLastModifiedBy(MTUserHeader... users)
  {
    return new MTDocumentQueryImpl(this, contexts, selectAll, selectUnused,
      selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince,
      documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage,
      sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations,
      creators, owners, groups, Arrays.asList(users), documentRoots, includeNoDocumentRoots);
  }
  
  /**
   * includeEmptyDocumentRoot is stored as includeNoDocumentRoots and sent to the service along
   * with the root keys.
   */
  public MTDocumentQuery withDocumentRoots(
    boolean includeEmptyDocumentRoot, 
    MTVariable... rootList)
  {
    return new MTDocumentQueryImpl(this, contexts, selectAll, selectUnused,
      selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince,
      documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage,
      sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations,
      creators, owners, groups, lastModifiedBy, Arrays.asList(rootList), 
      includeEmptyDocumentRoot);
  }
  
  @Override
  public MTDocumentQuery storeContexts(ResultContext... contextList)
  {
    // Replaces the earlier contexts. With no arguments the list is empty and no context data is
    // loaded.
    return new MTDocumentQueryImpl(this, Arrays.asList(contextList),
      selectAll, selectUnused, selectIdList, selectUUIDList, selectList, namedQuery,
      withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern,
      titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations,
      creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
  }

  /**
   * Steps run in a fixed order: select, filter, sort, store IDs, load contexts. Each later step
   * works on the list produced by the one before it.
   */
  @Override
  public void executeSubQuery(MTQueryResultImpl result)
  {
    // Starts empty, so a query with no selector takes the empty-result exit below.
    List<Long> idList = new ArrayList<>();
    // Both flags go to one service call, so a query read from XML with both set gets a single
    // combined selection.
    if (selectAll || selectUnused)
    {
      idList = service(QueryService.class)
        .selectDocuments(repoID(), selectAll, selectUnused);
    }
    else if (selectIdList != null)
      idList = selectIdList;
    else if (selectUUIDList != null)
    {
      idList = service(QueryService.class)
        .selectDocumentsByUUID(repoID(), new ArrayList<>(selectUUIDList));
    }
    else if (selectList != null)
    {
      // Only lists whose result type is DOCUMENT are accepted. Any other type throws
      // IllegalArgumentException before the list is executed.
      if (selectList.getResultType() != MTListHeader.ResultType.DOCUMENT)
      {
        throw new IllegalArgumentException(
          "The list has the wrong result type: " +
          selectList.getResultType().name());
      }
      idList = new ArrayList<>();
      // A failure while executing or iterating is logged and rethrown, so the query fails rather
      // than going on with a partial list.
      try
      {
        // Executes the list with an empty parameter array and collects each Long it yields, in
        // iteration order.
        MTIterator<Long> it = selectList.execute(
          Long.class, new String[] {});
        while (it.hasNext())
          idList.add(it.next());
      }
      catch (Exception ex)
      {
        Logger.getLogger(getClass().getName())
          .log(Level.SEVERE, null, ex);
        throw new IllegalStateException("The list could not be executed", ex);
      }
    }
    else if (namedQuery != null)
    {
      // Runs the named query's own query as a document query and takes its document IDs.
      idList = namedQuery.getQuery().documents().execute().getIDs(MTDocument.class);
    }
    
    // An empty selection stores an empty ID list and returns at once. Filtering, sorting and
    // context loading are skipped, so no context data is set.
    if (idList.isEmpty())
    {
      result.setIDs(MTDocument.class, new ArrayList<>());
      return;
    }

    // Filtering happens only when at least one of these criteria is non-null.
    // includeNoDocumentTypes or includeNoDocumentRoots alone does not trigger it.
    if (titlePattern != null || withChangesSince != null
      || documentTypes != null || withMissingTranslations != null
      || creators != null || owners != null || groups != null 
      || lastModifiedBy != null || documentRoots != null)
    {
      // Each criterion is turned into plain keys for the service: type and group IDs, user names
      // and variable keys. A criterion that is null stays null, meaning no filter on it. For
      // example, owners with user names a and b become ownerIds [a, b].
      List<Long> typeIds = null;
      if (documentTypes != null)
      {
        typeIds = new ArrayList<>();
        for (MTDocumentTypeHeader type : documentTypes)
          typeIds.add(type.getID());
      }
      List<String> creatorIds = null;
      if (creators != null)
      {
        creatorIds = new ArrayList<>();
        for (MTUserHeader creator : creators)
          creatorIds.add(creator.getUserName());
      }
      List<String> ownerIds = null;
      if (owners != null)
      {
        ownerIds = new ArrayList<>();
        for (MTUserHeader owner : owners)
          ownerIds.add(owner.getUserName());
      }
      List<Long> groupIds = null;
      if (groups != null)
      {
        groupIds = new ArrayList<>();
        for (MTGroupHeader group : groups)
          groupIds.add(group.getID());
      }
      List<String> lastModifiedByIds = null;
      if (lastModifiedBy != null)
      {
        lastModifiedByIds = new ArrayList<>();
        for (MTUserHeader user : lastModifiedBy)
          lastModifiedByIds.add(user.getUserName());
      }
      List<String> rootKeys = null;
      if (documentRoots != null)
      {
        rootKeys = new ArrayList<>();
        for (MTVariable root : documentRoots)
          rootKeys.add(root.getKey());
      }
      // Sends the candidate IDs and all keys in one call, and replaces idList with what the
      // service returns. A null title language is sent as a null ID.
      idList = service(QueryService.class).filterDocuments(
        repoID(), idList, typeIds, includeNoDocumentTypes, titlePattern, 
        titleLanguage == null ? null : titleLanguage.getID(), withChangesSince,
        withMissingTranslations, creatorIds, ownerIds, groupIds, 
        lastModifiedByIds, rootKeys, includeNoDocumentRoots);
    }
    if (sortColumn != null && sortLanguage != null)
    {
      // Maps the column by constant name. valueOf throws IllegalArgumentException if
      // QueryService.SortColumn has no constant with that name.
      QueryService.SortColumn dbColumn =
        QueryService.SortColumn.valueOf(sortColumn.name());

      // The sort call uses workspaceID, while selection and filtering use repoID.
      idList = service(QueryService.class).sortDocuments(
        workspaceID(), idList, dbColumn, sortLanguage.getID(), sortLocale);

      // Descending order is made by reversing the ascending result. For example, a service result
      // of [7, 4, 9] becomes [9, 4, 7].
      if (!ascending)
      {
        Collections.reverse(idList);
      }
    }

    // The IDs are stored before any context is loaded, and each context is loaded for this final,
    // ordered list.
    result.setIDs(MTDocument.class, idList);

    for (ResultContext context : contexts)
    {
      // Loads each context by its name for the whole ID list in one call per context, and stores
      // it under that context in the result.
      result.setContextData(MTDocument.class, context,
        service(QueryService.class).loadDocumentContext(
          workspaceID(), idList, context.name()));
    }
  }

}
