/*
 * Builds an immutable query for documents held by document sources. Every builder method returns a
 * new instance that copies the current settings and replaces one group of them. The XML
 * constructor and serializeSubQuery read and write those settings under the same element names.
 * executeSubQuery then visits each chosen source in turn. For each one it builds that source's
 * filters, works out an optional search space of IDs, fetches the sorted document IDs and can drop
 * used documents. It stores the IDs in the result and loads the data for each requested context.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTDocumentSourceQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

public class MTDocumentSourceQueryImpl
	extends MTQueryImpl
	implements MTDocumentSourceQuery
{
	/**
	 * The selection fields are independent, and executeSubQuery acts on only one of them. It uses
	 * the first non-null one in this order: selectedIds, selectByModelsAndSymbols, selectByModels,
	 * selectBySymbols, selectList. The builder methods set one selection and null the others, but
	 * the XML constructor can restore several at once.
	 */
	private final boolean selectAll;
	private final boolean selectUnused;
	private final List<Document.DocumentID> selectedIds;
	private final List<MTModelHeader> selectByModelsAndSymbols;
	private final List<MTModelHeader> selectByModels;
	private final List<MTSymbolHeader> selectBySymbols;
	private final MTList selectList;
	private final List<MTQuery.ResultContext> contexts;
	private final boolean inLockedModels;
	private final boolean includeInitialModelRevisions;
	/**
	 * A null sources value means every source from getDocumentSources(). A null filters value
	 * means no filters.
	 */
	private final Collection<DocumentSource> sources;
	private final Collection<DocumentFilter> filters;
	private final String titlePattern;
	private final MTLanguage titleLanguage;
	private final MetaDataType sortBy;
	private final boolean ascending;
	private final MTLanguage sortLanguage;
	private final Locale sortLocale;
	
	/* package */ MTDocumentSourceQueryImpl(
			final MTQueryImpl other,
			final Collection<DocumentSource> allSources)
	{
		// Starts from the plainest query: no contexts, no selection, all sources, no filters, no
		// title pattern and no sort. The only true argument is ascending, so a sort added later
		// without an explicit direction is ascending.
		this(other, null, false, false, allSources, 
				false, false, null, null, null, 
				null, null, null, null, 
				null, null, null, true, 
				null, null);
	}
	
	/* package */ MTDocumentSourceQueryImpl(
			final MTQueryImpl other,
			final Collection<DocumentSource> allSources,
			final Element queryElement)
	{
		// Restores a query from its XML form. Filters are resolved against the filter types of all
		// sources together. When the element has no "ascending" value, ascending defaults to true.
		// Missing contexts become an empty list.
		this(
				other, 
				Optional
					.ofNullable(readContexts(queryElement, "contexts"))
					.orElse(new ArrayList<>()), 
				readBoolean(queryElement, "in-locked-models"),
				readBoolean(queryElement, "include-initial-model-revisions"),
				allSources,
				readBoolean(queryElement, "select-all"),
				readBoolean(queryElement, "select-unused"),
				readDocumentIds(queryElement, allSources),				
				readModels(other.getWorkspace(), queryElement, "select-by-models-and-symbols"),
				readModels(other.getWorkspace(), queryElement),
				readSymbols(other.getWorkspace(), queryElement),
				readMTList(other.getStore().getCurrentRepository(), queryElement, "select-list"),
				readDocumentSources(queryElement, "sources", allSources),
				readDocumentFilters(
						queryElement, 
						allSources
							.stream()
							.flatMap(s -> s.getFilterTypes().stream())
							.collect(Collectors.toList())),
				readText(queryElement, "title-pattern"),
				readLanguage(other.getStore(), queryElement, "title-language"),
				readMetaDataType(queryElement, "sort-by", allSources),
				readBooleanObject(queryElement, "ascending", true),
				readLanguage(other.getStore(), queryElement, "sort-language"),
				readLocale(queryElement, "sort-locale"));
	}
	
	/**
	 * The only constructor that assigns fields; the other two delegate to it. Lists and
	 * collections are stored as passed, not copied. For that reason the varargs builders hand over
	 * views of their argument arrays, while the collection overloads make a new ArrayList.
	 */
	private MTDocumentSourceQueryImpl(
			final MTQueryImpl other,
			final List<MTQuery.ResultContext> contexts,
			final boolean inLockedModels,
			final boolean includeInitialModelRevisions,
			final Collection<DocumentSource> allSources,
			final boolean selectAll,
			final boolean selectUnused,
			final List<Document.DocumentID> selectedIds,
			final List<MTModelHeader> selectByModelsAndSymbols,
			final List<MTModelHeader> selectByModels,
			final List<MTSymbolHeader> selectBySymbols,
			final MTList selectList,
			final Collection<DocumentSource> sources,
			final Collection<DocumentFilter> filters,
			final String titlePattern,
			final MTLanguage titleLanguage,
			final MetaDataType sortBy,
			final boolean ascending,
			final MTLanguage sortLanguage,
			final Locale sortLocale)
	{
		super(Document.class, other, new HashSet<>(), allSources);
		// Keeps contexts non-null, so the context loop in executeSubQuery and getContexts never
		// see null.
		this.contexts = Optional.ofNullable(contexts).orElse(new ArrayList<>());
		this.inLockedModels = inLockedModels;
		this.includeInitialModelRevisions = includeInitialModelRevisions;
		this.selectAll = selectAll;
		this.selectUnused = selectUnused;
		this.selectedIds = selectedIds;
		this.selectByModelsAndSymbols = selectByModelsAndSymbols;
		this.selectByModels = selectByModels;
		this.selectBySymbols = selectBySymbols;
		this.selectList = selectList;
		this.sources = sources;
		this.filters = filters;
		this.titlePattern = titlePattern;
		this.titleLanguage = titleLanguage;
		this.sortBy = sortBy;
		this.ascending = ascending;
		this.sortLanguage = sortLanguage;
		this.sortLocale = sortLocale;
	}
	
	/**
	 * Only the selection modes count here. Sources, filters, title pattern and sort settings do
	 * not make a query count as having a selection.
	 */
	protected boolean hasSelection()
	{
		return (selectAll 
				|| selectUnused 
				|| selectedIds != null
				|| selectByModelsAndSymbols != null 
				|| selectByModels != null
				|| selectBySymbols != null
				|| selectList != null);
	}
	
	/**
	 * Exposes the current settings as read-only state through an anonymous DefaultQueryState. Each
	 * getter reads this query's final fields, so the state cannot drift from the query.
	 */
	public MTQuery.State getState()
	{
		return new DefaultQueryState()
		{
			public List<MTQuery.ResultContext> getContexts()
			{
				return Collections.unmodifiableList(contexts);
			}
			
			public boolean isSelectAll()
			{
				return selectAll;
			}
			
			public boolean isSelectUnused()
			{
				return selectUnused;
			}

			public boolean isSelectByIDs()
			{
				return selectedIds != null;
			}
			
			public List<Document.DocumentID> getDocumentSourceIDs()
			{
				return selectedIds;
			}
			
			public boolean isSelectByModelsAndSymbols()
			{
				return selectByModelsAndSymbols != null;
			}
			
			public boolean isSelectByModels()
			{
				return selectByModels != null;
			}
			
			public boolean isSelectBySymbols()
			{
				return selectBySymbols != null;
			}
			
			public List<MTModelHeader> getModels()
			{
				return Collections.unmodifiableList(selectByModels);
			}
			
			public boolean isSelectList()
			{
				return selectList != null;
			}
			
			public MTList getList()
			{
				return selectList;
			}
			
			// Sorting is reported only when both a sort type and a sort language are set.
			// executeSubQuery, however, uses sortBy on its own when choosing the sort type.
			public boolean isSort()
			{
				return sortBy != null && sortLanguage != null;
			}
			
			public boolean isSortAscending()
			{
				return ascending;
			}
			
			public MetaDataType getSortByType()
			{
				return sortBy;
			}
			
			public MTLanguage getSortLanguage()
			{
				return sortLanguage;
			}
			
			public Locale getSortLocale()
			{
				return sortLocale;
			}
			
			public boolean isWithDocumentSources()
			{
				return sources != null;
			}

			public Collection<DocumentSource> getDocumentSources()
			{
				return Collections.unmodifiableCollection(sources);
			}
			
			public boolean isWithDocumentFilters()
			{
				return filters != null;
			}

			public Collection<DocumentFilter> getDocumentFilters()
			{
				return Collections.unmodifiableCollection(filters);
			}
			
			public boolean isWithPattern()
			{
				return titlePattern != null;
			}
			
			public String getPattern()
			{
				return titlePattern;
			}
			
			public MTLanguage getPatternLanguage()
			{
				return titleLanguage;
			}
			
			public boolean isInLockedModels()
			{
				return inLockedModels;
			}
			
			public boolean isIncludeInitialModelRevisions()
			{
				return includeInitialModelRevisions;
			}
		};
	}

	/**
	 * The element names here match the ones the XML constructor reads. Symbols are written as
	 * their UUID strings.
	 */
	public void serializeSubQuery(final Element queryElement)
	{
		writeContexts(queryElement, "contexts", contexts);
		writeBoolean(queryElement, "in-locked-models", inLockedModels);
		writeBoolean(queryElement, "include-initial-model-revisions", includeInitialModelRevisions);
		writeBoolean(queryElement, "select-all", selectAll);
		writeBoolean(queryElement, "select-unused", selectUnused);
		writeDocumentIds(queryElement, selectedIds);
		writeModels(queryElement, "select-by-models-and-symbols", selectByModelsAndSymbols);
		writeModels(queryElement, "select-by-models", selectByModels);
		writeStringList(queryElement, "select-by-symbols", selectBySymbols == null ? null : selectBySymbols.stream().map(MTSymbolHeader::getUUID).collect(Collectors.toList()));
		writeMTList(queryElement, "select-list", selectList);
		writeDocumentSources(queryElement, "sources", sources);
		writeDocumentFilters(queryElement, filters);
		writeText(queryElement, "title-pattern", titlePattern);
		writeLanguage(queryElement, "title-language", titleLanguage);
		writeMetaDataType(queryElement, "sort-by", sortBy);
		writeBoolean(queryElement, "ascending", ascending);
		writeLanguage(queryElement, "sort-language", sortLanguage);
		writeLocale(queryElement, "sort-locale", sortLocale);
	}

	/**
	 * Each select builder replaces the whole selection with one mode and resets the locked-model
	 * flags to false. It keeps contexts, sources, filters, title pattern and sort. The inherited
	 * getDocumentSources() is passed on as allSources, so the full source set carries over to the
	 * new query.
	 */
	public MTDocumentSourceQuery selectAll()
	{
		return new MTDocumentSourceQueryImpl(
				this, 
				contexts, 
				false, 
				false, 
				getDocumentSources(),
				true, 
				false, 
				null, 
				null, 
				null, 
				null, 
				null, 
				sources, 
				filters,
				titlePattern,
				titleLanguage,
				sortBy,
				ascending,
				sortLanguage,
				sortLocale);
	}
	
	public MTDocumentSourceQuery selectUnused()
	{
		return new MTDocumentSourceQueryImpl(
				this, 
				contexts, 
				false, 
				false, 
				getDocumentSources(),
				false, 
				true, 
				null, 
				null, 
				null, 
				null, 
				null, 
				sources, 
				filters,
				titlePattern,
				titleLanguage,
				sortBy,
				ascending,
				sortLanguage,
				sortLocale);
	}

	public MTDocumentSourceQuery select(final List<Document.DocumentID> ids)
	{
		return new MTDocumentSourceQueryImpl(
				this, 
				contexts, 
				false, 
				false, 
				getDocumentSources(),
				false, 
				false, 
				ids, 
				null, 
				null, 
				null, 
				null, 
				sources, 
				filters,
				titlePattern,
				titleLanguage,
				sortBy,
				ascending,
				sortLanguage,
				sortLocale);
	}
	
	/**
	 * Arrays.asList wraps the varargs array without copying it. Later changes to a caller-supplied
	 * array would therefore show through.
	 */
	public MTDocumentSourceQuery selectByModelsAndSymbols(final MTModelHeader... models)
	{
		return new MTDocumentSourceQueryImpl(
				this,
				contexts,
				false, 
				false, 
				getDocumentSources(),
				false,
				false, 
				null, 
				Arrays.asList(models), 
				null, 
				null, 
				null, 
				sources, 
				filters,
				titlePattern,
				titleLanguage,
				sortBy,
				ascending,
				sortLanguage,
				sortLocale);
	}

	/**
	 * Copies the collection, so the caller may change its own collection afterwards without
	 * affecting the query.
	 */
	public MTDocumentSourceQuery selectByModelsAndSymbols(final Collection<MTModelHeader> models)
	{
		return new MTDocumentSourceQueryImpl(
				this,
				contexts,
				false, 
				false, 
				getDocumentSources(),
				false,
				false, 
				null, 
				new ArrayList<>(models), 
				null, 
				null, 
				null, 
				sources, 
				filters,
				titlePattern,
				titleLanguage,
				sortBy,
				ascending,
				sortLanguage,
				sortLocale);
	}

	public MTDocumentSourceQuery selectByModels(final MTModelHeader... models)
	{
		return new MTDocumentSourceQueryImpl(
				this,
				contexts,
				false, 
				false, 
				getDocumentSources(),
				false,
				false, 
				null, 
				null, 
				Arrays.asList(models), 
				null, 
				null, 
				sources, 
				filters,
				titlePattern,
				titleLanguage,
				sortBy,
				ascending,
				sortLanguage,
				sortLocale);
	}

	public MTDocumentSourceQuery selectByModels(final Collection<MTModelHeader> models)
	{
		return new MTDocumentSourceQueryImpl(
				this,
				contexts,
				false, 
				false, 
				getDocumentSources(),
				false,
				false, 
				null, 
				null, 
				new ArrayList<>(models), 
				null, 
				null, 
				sources, 
				filters,
				titlePattern,
				titleLanguage,
				sortBy,
				ascending,
				sortLanguage,
				sortLocale);
	}
	
	public MTDocumentSourceQuery selectBySymbols(final MTSymbolHeader... symbols)
	{
		return new MTDocumentSourceQueryImpl(
				this,
				contexts,
				false, 
				false, 
				getDocumentSources(),
				false,
				false, 
				null, 
				null, 
				null, 
				Arrays.asList(symbols), 
				null, 
				sources, 
				filters,
				titlePattern,
				titleLanguage,
				sortBy,
				ascending,
				sortLanguage,
				sortLocale);
	}

	public MTDocumentSourceQuery selectBySymbols(final Collection<MTSymbolHeader> symbols)
	{
		return new MTDocumentSourceQueryImpl(
				this,
				contexts,
				false, 
				false, 
				getDocumentSources(),
				false,
				false, 
				null, 
				null, 
				null, 
				new ArrayList<>(symbols), 
				null, 
				sources, 
				filters,
				titlePattern,
				titleLanguage,
				sortBy,
				ascending,
				sortLanguage,
				sortLocale);
	}

	/**
	 * Selecting by list limits executeSubQuery to the source whose ID is "mt.documents".
	 */
	public MTDocumentSourceQuery select(final MTList list)
	{
		return new MTDocumentSourceQueryImpl(
					this,
					contexts,
					false, 
					false, 
					getDocumentSources(),
					false,
					false, 
					null, 
					null, 
					null, 
					null, 
					list, 
					sources, 
					filters,
					titlePattern,
					titleLanguage,
					sortBy,
					ascending,
					sortLanguage,
					sortLocale);
	}

	/**
	 * Keeps every other setting, including the locked-model flags, and only replaces the source
	 * restriction. Passing null widens the query back to all sources.
	 */
	public MTDocumentSourceQuery withSources(final Collection<DocumentSource> sources)
	{
		return new MTDocumentSourceQueryImpl(
					this, 
					contexts, 
					inLockedModels, 
					includeInitialModelRevisions, 
					getDocumentSources(),
					selectAll, 
					selectUnused, 
					selectedIds, 
					selectByModelsAndSymbols, 
					selectByModels, 
					selectBySymbols,
					selectList,
					sources,
					filters,
					titlePattern,
					titleLanguage,
					sortBy,
					ascending,
					sortLanguage,
					sortLocale);
	}
	
	/**
	 * Filters accumulate across calls. The new filter is added to a fresh copy, so the query this
	 * was called on keeps its old filter list.
	 */
	public MTDocumentSourceQuery withFilter(final DocumentFilter filter)
	{
		final List<DocumentFilter> newFilters = filters == null
				? new ArrayList<>()
				: new ArrayList<>(filters);
		newFilters.add(filter);
		return new MTDocumentSourceQueryImpl(
					this, 
					contexts, 
					inLockedModels, 
					includeInitialModelRevisions, 
					getDocumentSources(),
					selectAll, 
					selectUnused, 
					selectedIds, 
					selectByModelsAndSymbols, 
					selectByModels, 
					selectBySymbols,
					selectList,
					sources,
					newFilters,
					titlePattern,
					titleLanguage,
					sortBy,
					ascending,
					sortLanguage,
					sortLocale);
	}

	/**
	 * Replaces the whole sort setting: type, direction, language and locale. Passing a null sortBy
	 * makes executeSubQuery fall back to each source's title type, sorted ascending.
	 */
	public MTDocumentSourceQuery sort(final MetaDataType sortBy,
			final boolean ascending,
			final MTLanguage language,
			final Locale locale)
	{
		return new MTDocumentSourceQueryImpl(
					this, 
					contexts, 
					inLockedModels, 
					includeInitialModelRevisions, 
					getDocumentSources(),
					selectAll, 
					selectUnused, 
					selectedIds, 
					selectByModelsAndSymbols, 
					selectByModels, 
					selectBySymbols,
					selectList,
					sources,
					filters,
					titlePattern,
					titleLanguage,
					sortBy,
					ascending,
					language,
					locale);
	}
	
	/**
	 * The exactMatch and ignoreCase flags are not stored as fields. MTPatternQuery.addFlags folds
	 * them into the pattern string, and executeSubQuery decodes them from its suffix.
	 */
	public MTDocumentSourceQuery withPattern(final String pattern,
			final MTLanguage language, 
			final boolean exactMatch,
			final boolean ignoreCase)
	{
		return new MTDocumentSourceQueryImpl(
					this, 
					contexts, 
					inLockedModels, 
					includeInitialModelRevisions, 
					getDocumentSources(),
					selectAll, 
					selectUnused, 
					selectedIds, 
					selectByModelsAndSymbols, 
					selectByModels, 
					selectBySymbols,
					selectList,
					sources,
					filters,
					MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase),
					language,
					sortBy,
					ascending,
					sortLanguage,
					sortLocale);
	}
	
	/**
	 * Replaces the context list and turns locked-model loading off. It does not merge with the
	 * earlier contexts.
	 */
	@Override
	public MTDocumentSourceQuery storeContexts(
			final MTQuery.ResultContext... contexts)
	{
		return new MTDocumentSourceQueryImpl(
					this,
					Arrays.asList(contexts),
					false, 
					false, 
					getDocumentSources(),
					selectAll,
					selectUnused, 
					selectedIds,
					selectByModelsAndSymbols,
					selectByModels,
					selectBySymbols,
					selectList,
					sources, 
					filters,
					titlePattern,
					titleLanguage,
					sortBy,
					ascending,
					sortLanguage,
					sortLocale);
	}
	
	/**
	 * Same as storeContexts, but turns on loading of context data from locked model revisions.
	 * includeInitialRevisions is passed through to that load.
	 */
	@Override
	public MTDocumentSourceQuery storeContextsLockedRevisions(
			final boolean includeInitialRevisions,
			final MTQuery.ResultContext... contexts)
	{
		return new MTDocumentSourceQueryImpl(
					this,
					Arrays.asList(contexts),
					true, 
					includeInitialRevisions, 
					getDocumentSources(),
					selectAll,
					selectUnused, 
					selectedIds,
					selectByModelsAndSymbols,
					selectByModels,
					selectBySymbols,
					selectList,
					sources, 
					filters,
					titlePattern,
					titleLanguage,
					sortBy,
					ascending,
					sortLanguage,
					sortLocale);
	}

	/**
	 * Runs the query one source at a time and writes IDs and context data into result. Each stage
	 * for a source depends on the one before it: source filters, then the pattern filter, then the
	 * search space, then the ID fetch, then the unused-document removal, then the context load.
	 */
	public void executeSubQuery(final MTQueryResultImpl result)
	{
		// A null sources value means every available source. Either way the loop walks a private
		// copy.
		final Collection<DocumentSource> currentSources = sources == null
			? new ArrayList<>(getDocumentSources())
			: new ArrayList<>(sources);
		
		// The result always receives the full source collection, even when this query is limited
		// to some of them.
		result.setDocumentSources(getDocumentSources());
		final Collection<DocumentFilter> allFilters = filters == null 
				? new ArrayList<>()
				: filters;
		for (final DocumentSource source : currentSources)
		{
			// When a list is selected, only the source with ID "mt.documents" is queried. When IDs
			// are selected, a source is skipped unless at least one ID names it as its source.
			// Skipped sources get no IDs and no context data.
			if ((selectList == null || source.getID().equals("mt.documents"))
					&& (selectedIds == null || selectedIds
						.stream()
						.anyMatch(id -> id.getSource().equals(source.getID()))))
			{
				// Keeps only the filters whose filter type belongs to this source. They are
				// collected into a new list, so adding the pattern filter below leaves allFilters
				// untouched.
				final Collection<DocumentFilter> sourceFilters = allFilters
						.stream()
						.filter(f -> source
								.equals(f
										.getFilterType()
										.getDocumentSource()))
						.collect(Collectors.toList());

				// A title pattern without a title language is ignored.
				if (titlePattern != null && titleLanguage != null)
				{
					String pattern = titlePattern;
					boolean exactMatch = false;
					boolean ignoreCase = false;
					// Decodes the flags stored in the pattern suffix. For example, "a//b/=" ends
					// with "/=", so it gives exactMatch true, ignoreCase false and "a//b", which
					// the next step turns into "a/b". A pattern ending in "/=i" sets both flags
					// and loses three characters.
					if (pattern.endsWith("/=i"))
					{
						exactMatch = true;
						ignoreCase = true;
						pattern = pattern.substring(0, pattern.length() - 3);
					}
					else if (titlePattern.endsWith("/="))
					{
						exactMatch = true;
						pattern = pattern.substring(0, pattern.length() - 2);
					}
					else if (titlePattern.endsWith("/i"))
					{
						ignoreCase = true;
						pattern = pattern.substring(0, pattern.length() - 2);
					}
					// The doubled slash is collapsed only after the suffix is stripped. This way a
					// literal slash written as "//" is never mistaken for the start of a flag
					// suffix.
					pattern = pattern.replace("//", "/");
					// A source may return no pattern filter, and then the title pattern does not
					// narrow that source.
					source
							.getPatternFilter(pattern, titleLanguage,
									exactMatch, ignoreCase)
							.ifPresent(sourceFilters::add);
				}
				
				// Leaving searchSpace null means the source is searched over all of its documents
				// rather than a given set of IDs.
				Collection<String> searchSpace = null;
				
				if (selectedIds != null)
				{
					searchSpace = selectedIds
							.stream()
							.filter(id -> id.getSource().equals(source.getID()))
							.map(Document.DocumentID::getId)
							.collect(Collectors.toSet());
				}
				else if (selectByModelsAndSymbols != null)
				{
					// Collecting the IDs into a set removes duplicate models before any service
					// call.
					final Collection<Long> modelIds =
							selectByModelsAndSymbols
								.stream()
								.map(MTNamedObject::getID)
								.collect(Collectors.toSet());
					
					searchSpace = new HashSet<>();
					
					Collection<Long> subset;
					// The loop ends only when removeFirstNElements returns an empty batch, so it
					// must consume modelIds. If it takes up to 500 per call, 1200 model IDs cost
					// three service calls of 500, 500 and 200.
					while ((subset = removeFirstNElements(modelIds, 500)).size() > 0)
					{
						searchSpace
								.addAll(
										service(QueryService.class)
												.findDocumentsByModelsAndSymbols(
														source.getID(),
														subset));
					}
				}
				else if (selectByModels != null)
				{
					// The same batching as above, but the service matches documents by models
					// only.
					final Collection<Long> modelIds =
							selectByModels
								.stream()
								.map(MTNamedObject::getID)
								.collect(Collectors.toSet());
					
					searchSpace = new HashSet<>();
					
					Collection<Long> subset;
					while ((subset = removeFirstNElements(modelIds, 500)).size() > 0)
					{
						searchSpace
								.addAll(
										service(QueryService.class)
												.findDocumentsByModels(
														source.getID(),
														subset));
					}
				}
				else if (selectBySymbols != null)
				{
					// Symbols go through the same set-and-batch pattern, using the symbols' IDs.
					final Collection<Long> symbolIds =
							selectBySymbols
								.stream()
								.map(MTNamedObject::getID)
								.collect(Collectors.toSet());
					
					searchSpace = new HashSet<>();

					Collection<Long> subset;
					while ((subset = removeFirstNElements(symbolIds, 500)).size() > 0)
					{
						searchSpace
								.addAll(
										service(QueryService.class)
												.findDocumentsBySymbols(
														source.getID(),
														subset));
					}
				}
				else if (selectList != null)
				{
					// Runs a nested documents query on the current workspace for the list and uses
					// its MTDocument string IDs as the search space.
					searchSpace = getStore()
							.getCurrentWorkspace()
							.createQuery()
							.documents()
							.select(selectList)
							.execute()
							.getStringIDs(MTDocument.class);
				}
						
				// Without an explicit sortBy, results are ordered by the source's TITLE metadata
				// type. If the source has none, a null sort type is passed on.
				final MetaDataType sortType = sortBy != null 
					? sortBy
					: source
						.getMetaDataTypes()
						.stream()
						.filter(t -> t.isValue(MetaDataType.ColumnType.TITLE))
						.findAny()
						.orElse(null);
				// The stored ascending flag applies only to an explicit sortBy. The title fallback
				// is always ascending.
				final boolean sortAscending = sortBy != null ? ascending : true; 
				List<String> ids = new ArrayList<>();
				if (searchSpace == null)
				{
					ids.addAll(source.getDocumentIDs(
							sourceFilters,
							sortType, 
							sortAscending));
				}
				else
				{
					ids.addAll(source.getDocumentIDs(
							searchSpace, 
							sourceFilters, 
							sortType,
							sortAscending));
				}
				
				// Removes the documents the service reports as used in this repository. The
				// service call is skipped when there is nothing to remove from.
				if (selectUnused && !ids.isEmpty())			
					ids.removeAll(service(QueryService.class)
							.findUsedDocuments(
									repoID(),
									source.getID()));

				// distinct keeps the first occurrence of each ID, so the sorted order from the
				// source survives. For example, [b, a, b] becomes [b, a].
				ids = ids.stream().distinct().collect(Collectors.toList());
				
				result.setStringIDs(source.getClass(), ids);
				
				// Context data is loaded for exactly the IDs stored above, once per requested
				// context.
				for (final MTQuery.ResultContext context : contexts)
				{
					// The locked-model load runs only if the service offers that method. Otherwise
					// it falls back to the plain load, which takes no includeInitialModelRevisions
					// argument.
					if (inLockedModels && hasServiceMethod(
								QueryService.class, 
								"loadDocumentSourceContextLockedModels"))
					{
						result.setDocumentSourceContextData(
									source, 
									context, 
									service(QueryService.class)
										.loadDocumentSourceContextLockedModels(
											workspaceID(),
											source.getID(), 
											ids, 
											context.name(),
											includeInitialModelRevisions));
					}
					else
					{
						result.setDocumentSourceContextData(
								source, 
								context, 
								service(QueryService.class)
									.loadDocumentSourceContext(
										workspaceID(),
										source.getID(), 
										ids, 
										context.name()));
						
					}
				}
			}
		}
	}
}
