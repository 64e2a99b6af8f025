/*
 * Builds chainable queries that pick model IDs from the store's current workspace and then narrow
 * and order them. Each select method or with method returns a new instance and leaves the receiver
 * unchanged: the select methods start from an empty set of filters, while the with methods and
 * sort copy every other setting and replace one. A query can be rebuilt from an XML element and
 * written back under the same element names, so the reading constructor and serializeSubQuery must
 * stay in step. When run, executeSubQuery first turns the selection into a list of model IDs. It
 * sends that list to QueryService for filtering only when at least one filter is set, then sorts
 * it if both a sort column and a sort language are present.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.server.QueryService;

/**
 * Every field is final, so chained calls never change an existing query. The all-argument
 * constructor stores most list arguments by reference, but it copies the attribute filters into
 * its own set.
 */
public class MTModelQueryImpl extends MTQueryImpl implements MTModelQuery {

	/**
	 * When true, execution asks QueryService for the workspace's models rather than using an
	 * explicit list. hasSelection and executeSubQuery both check this flag first.
	 */
	private final boolean selectAll;

	/**
	 * Marks the ID or UUID list as roots of a subset rather than as the final selection. getState
	 * reports a subset only when this flag is set and the matching list is non-null.
	 */
	private final boolean selectSubset;

	/**
	 * Passed through to QueryService together with the subset roots; the reading constructor
	 * defaults it to false when the element is absent.
	 */
	private final boolean owningSubset;

	/**
	 * Holds one of two things: the exact model IDs to return, or the subset roots when
	 * selectSubset is true. The same field feeds getSubset and getIDs.
	 */
	private final List<Long> selectIdList;

	/**
	 * UUID counterpart of selectIdList. Execution always resolves it through QueryService, passing
	 * selectSubset so the service can tell subset roots from exact UUIDs.
	 */
	private final List<String> selectUUIDList;

	/**
	 * A stored list whose result type must be MODEL. Execution iterates it as Long IDs and throws
	 * if its type is anything else.
	 */
	private final MTList selectList;

	/**
	 * Another query whose model results become this query's selection. It is only consulted when
	 * none of the earlier selection fields is set.
	 */
	private final MTNamedQuery namedQuery;

	/**
	 * Never null after construction, because the constructor swaps a null argument for an empty
	 * list.
	 */
	private final List<ResultContext> contexts;

	/**
	 * Used when selecting by dates.
	 *
	 */
	private final Date withChangesSince;

	/**
	 * Model type IDs taken from ModelType.getID in withTypes. A non-null value turns on the filter
	 * step, even when the list is empty.
	 */
	private final List<String> modelTypes;

	/**
	 * Set only by withLockedRevisions, which also sets includeInitialRevisions from its argument;
	 * both values are passed to filterModels.
	 */
	private final boolean onlyLockedRevisions;

	private final boolean includeInitialRevisions;

	/**
	 * Holds the validated pattern after MTPatternQuery.addFlags has added the exact-match and
	 * ignore-case choices to it, so the flags travel inside this string.
	 */
	private final String titlePattern;

	/**
	 * Only its ID is sent to the service, and null is sent when no language was given.
	 */
	private final MTLanguage titleLanguage;

	/**
	 * Sorting happens only when this field and sortLanguage are both non-null; a column with no
	 * language is ignored.
	 */
	private final SortColumn sortColumn;

	/**
	 * Applied after the service sorts: false reverses the list that the service returned.
	 */
	private final boolean ascending;

	private final MTLanguage sortLanguage;

	/**
	 * Passed unchanged to QueryService.sortModels; it may be null.
	 */
	private final Locale sortLocale;

	/**
	 * A non-null list switches on filtering by approver, and the users are sent by user name.
	 */
	private final List<MTUserHeader> approvers;

	/**
	 * Boxed so that it can be null; the value is handed to filterModels as it is.
	 */
	private final Boolean includeNoApprovers;

	private final List<MTUserHeader> reviewers;

	private final Boolean includeNoReviewers;

	private final List<MTUserHeader> maintainers;

	private final Boolean includeNoMaintainers;

	/**
	 * Subscribers are sent to the service by their numeric id rather than by user name.
	 */
	private final List<MTSubscriber> subscribers;

	private final Boolean includeNoSubscribers;

	/**
	 * getState reports this filter only when the list is non-empty, while execution starts the
	 * filter step as soon as the list is non-null.
	 */
	private final List<MTUserHeader> creators;

	private final List<MTUserHeader> owners;

	/**
	 * Groups are sent to the service by their numeric ID.
	 */
	private final List<MTGroupHeader> groups;

	private final List<MTUserHeader> lastModifiedBy;

	/**
	 * States are sent to the service by their enum names.
	 */
	private final List<WorkflowState> workflowStates;

	/**
	 * Only null versus non-null matters to getState; withMissingTranslations sets it to true.
	 */
	private final Boolean withMissingTranslations;

	/**
	 * Kept as a set, so adding an equal filter twice through withAttributeValues keeps just one
	 * copy, going by MTAttributeFilter's equals.
	 */
	private final Collection<MTAttributeFilter> attributeFilters;

	/**
	 * Create a new query.
	 *
	 * @param src	parent query
	 */
	/* default */ MTModelQueryImpl(MTQueryImpl src, Collection<MTAttributeFilterType> filterTypes) {
		// Starts with no selection, no filters and an empty attribute-filter set. The contexts
		// argument is null and becomes an empty list in the main constructor.
		this(src, filterTypes, null, false, false, false, null, null, null, null, null, null, false, false, null, null, null,
				false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, new HashSet<>());
	}

	/* default */ MTModelQueryImpl(MTQueryImpl src, Collection<MTAttributeFilterType> filterTypes, Element e) {
		// Each value is read from the child element whose name serializeSubQuery writes for that
		// field. Contexts default to an empty list, and the list, named query, language and
		// subscriber readers resolve their values against the source query's store.
		this(src, filterTypes,
				Optional.ofNullable(readContexts(e, "contexts")).orElse(new ArrayList<>()),
				readBoolean(e, "select-all"),
				readBoolean(e, "select-subset"),
				readBoolean(e, "owning-subset", false),
				readLongList(e, "select-id-list"),
				readStringList(e, "select-uuid-list"),
				readMTList(src.getStore().getCurrentRepository(), e, "select-list"),
				readNamedQuery(e, "select-named-query", src.getStore().getQueryProviders()),
				readDate(e, "with-changes-since"),
				readStringList(e, "model-types"),
				readBoolean(e, "only-locked-revisions"),
				readBoolean(e, "include-initial-revisions"),
				readText(e, "title-pattern"),
				readLanguage(src.getStore(), e, "title-language"),
				readSortColumn(e, "sort-column"),
				readBoolean(e, "ascending"),
				readLanguage(src.getStore(), e, "sort-language"),
				readLocale(e, "sort-locale"),
				readUsers(e, "approvers"),
				readBoolean(e, "include-no-approvers"),
				readUsers(e, "reviewers"),
				readBoolean(e, "include-no-reviewers"),
				readUsers(e, "maintainers"),
				readBoolean(e, "include-no-maintainers"),
				readSubscribers(src.getStore(), e, "subscribers"),
				readBoolean(e, "include-no-subscribers"),
				readUsers(e, "creators"),
				readUsers(e, "owners"),
				readGroups(e, "groups"),
				readUsers(e, "last-modified-by"),
				readWorkflowStates(e, "workflow-states"),
				readBoolean(e, "with-missing-translations"),
				readAttributeFilters(src.getWorkspace(), e, filterTypes));
	}

	/**
	 * Create a new query
	 *
	 * @param src	parent query
	 */
	public MTModelQueryImpl(MTQueryImpl src,
			Collection<MTAttributeFilterType> filterTypes,
			List<ResultContext> contexts,
			boolean selectAll, boolean selectSubset, boolean owningSubset,
			List<Long> selectIdList, List<String> selectUUIDList,
			MTList selectList,
			MTNamedQuery namedQuery,
			Date withChangesSince,
			List<String> modelTypes,
			boolean onlyLockedRevisions,
			boolean includeInitialRevisions,
			String titlePattern,
			MTLanguage titleLanguage,
			SortColumn sortColumn,
			boolean ascending,
			MTLanguage sortLanguage,
			Locale sortLocale,
			List<MTUserHeader> approvers,
			Boolean includeNoApprovers,
			List<MTUserHeader> reviewers,
			Boolean includeNoReviewers,
			List<MTUserHeader> maintainers,
			Boolean includeNoMaintainers,
			List<MTSubscriber> subscribers,
			Boolean includeNoSubscribers,
			List<MTUserHeader> creators,
			List<MTUserHeader> owners,
			List<MTGroupHeader> groups,
			List<MTUserHeader> lastModifiedBy,
			List<WorkflowState> workflowStates,
			Boolean withMissingTranslations,
			Collection<MTAttributeFilter> attributeFilters) {
		// Registers MTModel as this query's result type with the parent query and the filter
		// types.
		super(MTModel.class, src, filterTypes);
		// Replaces null with an empty list so that getState and serializeSubQuery can use contexts
		// without a null check.
		this.contexts = Optional.ofNullable(contexts).orElse(new ArrayList<>());
		this.selectAll = selectAll;
		this.selectSubset = selectSubset;
		this.owningSubset = owningSubset;
		this.selectIdList = selectIdList;
		this.selectUUIDList = selectUUIDList;
		this.selectList = selectList;
		this.namedQuery = namedQuery;
		this.withChangesSince = withChangesSince;
		this.modelTypes = modelTypes;
		this.onlyLockedRevisions = onlyLockedRevisions;
		this.includeInitialRevisions = includeInitialRevisions;
		this.titlePattern = titlePattern;
		this.titleLanguage = titleLanguage;
		this.sortColumn = sortColumn;
		this.ascending = ascending;
		this.sortLanguage = sortLanguage;
		this.sortLocale = sortLocale;
		this.approvers = approvers;
		this.includeNoApprovers = includeNoApprovers;
		this.reviewers = reviewers;
		this.includeNoReviewers = includeNoReviewers;
		this.maintainers = maintainers;
		this.includeNoMaintainers = includeNoMaintainers;
		this.subscribers = subscribers;
		this.includeNoSubscribers = includeNoSubscribers;
		this.creators = creators;
		this.owners = owners;
		this.groups = groups;
		this.lastModifiedBy = lastModifiedBy;
		this.workflowStates = workflowStates;
		this.withMissingTranslations = withMissingTranslations;
		// Copying into a fresh HashSet separates this query from the caller's collection. A null
		// argument would throw NullPointerException here, so every caller must pass a collection,
		// even an empty one.
		this.attributeFilters = new HashSet<>(attributeFilters);
	}

	@Override
	protected boolean hasSelection() {
		// Only the six selection fields count here; filters such as modelTypes or approvers alone
		// do not make a selection. For example, a query built only with withTypes returns false.
		return this.selectAll
			|| this.selectSubset
			|| this.selectIdList != null
			|| this.selectUUIDList != null
			|| this.selectList != null
			|| this.namedQuery != null;
	}

	@Override
	public State getState() {
		// Returns a fresh read-only view on each call. Its list getters wrap the query's own
		// lists, so they reflect those lists rather than copying them.
		return new DefaultQueryState() {

			@Override
			public List<ResultContext> getContexts() {
				return Collections.unmodifiableList(MTModelQueryImpl.this.contexts);
			}

			@Override
			public boolean isSelectAll() {
				return MTModelQueryImpl.this.selectAll;
			}

			@Override
			public boolean isSelectSubset() {
				// Separates a subset chosen by ID roots from one chosen by UUID roots.
				// selectSubset(ids, true) is reported here, while selectSubsetByUUID is reported
				// by isSelectUUIDSubset.
				return MTModelQueryImpl.this.selectSubset && MTModelQueryImpl.this.selectIdList != null;
			}

			@Override
			public boolean isSelectUUIDSubset() {
				return MTModelQueryImpl.this.selectSubset && MTModelQueryImpl.this.selectUUIDList != null;
			}

			@Override
			public boolean isOwningSubset() {
				return MTModelQueryImpl.this.owningSubset;
			}

			@Override
			public List<Long> getSubset() {
				// Wraps the same selectIdList that getIDs returns; which getter applies depends on
				// the selectSubset flag.
				return Collections.unmodifiableList(MTModelQueryImpl.this.selectIdList);
			}

			@Override
			public List<String> getUUIDSubset() {
				return Collections.unmodifiableList(MTModelQueryImpl.this.selectUUIDList);
			}

			@Override
			public boolean isSelectByIDs() {
				// True for select(ids), where the IDs are the answer itself and not roots of a
				// subset.
				return !MTModelQueryImpl.this.selectSubset && MTModelQueryImpl.this.selectIdList != null;
			}

			@Override
			public List<Long> getIDs() {
				return Collections.unmodifiableList(MTModelQueryImpl.this.selectIdList);
			}

			@Override
			public boolean isSelectByUUIDs() {
				return !MTModelQueryImpl.this.selectSubset && MTModelQueryImpl.this.selectUUIDList != null;
			}

			@Override
			public List<String> getUUIDs() {
				return Collections.unmodifiableList(MTModelQueryImpl.this.selectUUIDList);
			}

			@Override
			public boolean isSelectList() {
				return MTModelQueryImpl.this.selectList != null;
			}

			@Override
			public MTList getList() {
				// Hands out a new copy rather than the stored list, so changes a caller makes to
				// the copy do not reach this query.
				return MTModelQueryImpl.this.selectList == null
					? null
					: copyList(MTModelQueryImpl.this.selectList);
			}

			@Override
			public boolean isSelectNamedQuery() {
				return MTModelQueryImpl.this.namedQuery != null;
			}

			@Override
			public MTNamedQuery getNamedQuery() {
				return MTModelQueryImpl.this.namedQuery;
			}

			@Override
			public boolean isWithChangesSince() {
				return MTModelQueryImpl.this.withChangesSince != null;
			}

			@Override
			public Date getChangesDate() {
				return MTModelQueryImpl.this.withChangesSince;
			}

			@Override
			public boolean isWithTypes() {
				return MTModelQueryImpl.this.modelTypes != null;
			}

			@Override
			public List<String> getTypes() {
				return Collections.unmodifiableList(MTModelQueryImpl.this.modelTypes);
			}

			@Override
			public boolean isWithLockedRevisions() {
				return MTModelQueryImpl.this.onlyLockedRevisions;
			}

			@Override
			public boolean isIncludeInitialRevisions() {
				return MTModelQueryImpl.this.includeInitialRevisions;
			}

			@Override
			public boolean isWithPattern() {
				return MTModelQueryImpl.this.titlePattern != null;
			}

			@Override
			public String getPattern() {
				return MTModelQueryImpl.this.titlePattern;
			}

			@Override
			public MTLanguage getPatternLanguage() {
				return MTModelQueryImpl.this.titleLanguage;
			}

			@Override
			public boolean isSort() {
				// Matches the condition executeSubQuery uses, so isSort reports exactly when
				// sorting will run.
				return MTModelQueryImpl.this.sortColumn != null
					&& MTModelQueryImpl.this.sortLanguage != null;
			}

			@Override
			public boolean isSortAscending() {
				return MTModelQueryImpl.this.ascending;
			}

			@Override
			public SortColumn getSortColumn() {
				return MTModelQueryImpl.this.sortColumn;
			}

			@Override
			public MTLanguage getSortLanguage() {
				return MTModelQueryImpl.this.sortLanguage;
			}

			@Override
			public Locale getSortLocale() {
				return MTModelQueryImpl.this.sortLocale;
			}

			@Override
			public boolean isWithApprovers() {
				return MTModelQueryImpl.this.approvers != null;
			}

			@Override
			public boolean isIncludeNoApprovers() {
				return MTModelQueryImpl.this.includeNoApprovers;
			}

			@Override
			public List<MTUserHeader> getApprovers() {
				return Collections.unmodifiableList(MTModelQueryImpl.this.approvers);
			}

			@Override
			public boolean isWithReviewers() {
				return MTModelQueryImpl.this.reviewers != null;
			}

			@Override
			public boolean isIncludeNoReviewers() {
				return MTModelQueryImpl.this.includeNoReviewers;
			}

			@Override
			public List<MTUserHeader> getReviewers() {
				return Collections.unmodifiableList(MTModelQueryImpl.this.reviewers);
			}

			@Override
			public boolean isWithMaintainers() {
				return MTModelQueryImpl.this.maintainers != null;
			}

			@Override
			public boolean isIncludeNoMaintainers() {
				return MTModelQueryImpl.this.includeNoMaintainers;
			}

			@Override
			public List<MTUserHeader> getMaintainers() {
				return Collections.unmodifiableList(MTModelQueryImpl.this.maintainers);
			}

			@Override
			public boolean isWithSubscribers() {
				return MTModelQueryImpl.this.subscribers != null;
			}

			@Override
			public boolean isIncludeNoSubscribers() {
				return MTModelQueryImpl.this.includeNoSubscribers;
			}

			@Override
			public List<MTSubscriber> getSubscribers() {
				return Collections.unmodifiableList(MTModelQueryImpl.this.subscribers);
			}

			@Override
			public boolean isWithCreators() {
				// Needs a non-empty list, so withCreators() called with no arguments reports no
				// creator filter here.
				return MTModelQueryImpl.this.creators != null && !MTModelQueryImpl.this.creators.isEmpty();
			}

			@Override
			public List<MTUserHeader> getCreators() {
				return Collections.unmodifiableList(MTModelQueryImpl.this.creators);
			}

			@Override
			public boolean isWithOwners() {
				return MTModelQueryImpl.this.owners != null && !MTModelQueryImpl.this.owners.isEmpty();
			}

			@Override
			public List<MTUserHeader> getOwners() {
				return Collections.unmodifiableList(MTModelQueryImpl.this.owners);
			}

			@Override
			public boolean isWithGroups() {
				return MTModelQueryImpl.this.groups != null && !MTModelQueryImpl.this.groups.isEmpty();
			}

			@Override
			public List<MTGroupHeader> getGroups() {
				return Collections.unmodifiableList(MTModelQueryImpl.this.groups);
			}

			@Override
			public boolean isWithLastModifiedBy() {
				return MTModelQueryImpl.this.lastModifiedBy != null && !MTModelQueryImpl.this.lastModifiedBy.isEmpty();
			}

			@Override
			public List<MTUserHeader> getLastModifiedBy() {
				return Collections.unmodifiableList(MTModelQueryImpl.this.lastModifiedBy);
			}

			@Override
			public boolean isWithWorkflowStates() {
				return MTModelQueryImpl.this.workflowStates != null && !MTModelQueryImpl.this.workflowStates.isEmpty();
			}

			@Override
			public List<WorkflowState> getWorkflowStates() {
				return Collections.unmodifiableList(MTModelQueryImpl.this.workflowStates);
			}

			@Override
			public boolean isWithMissingTranslations() {
				// True even if the field held false, since only presence is tested.
				return MTModelQueryImpl.this.withMissingTranslations != null;
			}

			@Override
			public Collection<MTAttributeFilter> getAttributeFilters() {
				return Collections.unmodifiableCollection(MTModelQueryImpl.this.attributeFilters);
			}
		};
	}

	@Override
	public void serializeSubQuery(Element e) {
		// The element names here must match those read by the XML constructor, or a written query
		// will not read back the same.
		writeContexts(e, "contexts", this.contexts);
		writeBoolean(e, "select-all", this.selectAll);
		writeBoolean(e, "select-subset", this.selectSubset);
		writeBoolean(e, "owning-subset", this.owningSubset);
		writeLongList(e, "select-id-list", this.selectIdList);
		writeStringList(e, "select-uuid-list", this.selectUUIDList);
		writeMTList(e, "select-list", this.selectList);
		writeNamedQuery(e, "select-named-query", this.namedQuery);
		writeDate(e, "with-changes-since", this.withChangesSince);
		writeStringList(e, "model-types", this.modelTypes);
		writeBoolean(e, "only-locked-revisions", this.onlyLockedRevisions);
		writeBoolean(e, "include-initial-revisions", this.includeInitialRevisions);
		writeText(e, "title-pattern", this.titlePattern);
		writeLanguage(e, "title-language", this.titleLanguage);
		writeSortColumn(e, "sort-column", this.sortColumn);
		writeBoolean(e, "ascending", this.ascending);
		writeLanguage(e, "sort-language", this.sortLanguage);
		writeLocale(e, "sort-locale", this.sortLocale);
		writeUsers(e, "approvers", this.approvers);
		writeBoolean(e, "include-no-approvers", this.includeNoApprovers);
		writeUsers(e, "reviewers", this.reviewers);
		writeBoolean(e, "include-no-reviewers", this.includeNoReviewers);
		writeUsers(e, "maintainers", this.maintainers);
		writeBoolean(e, "include-no-maintainers", this.includeNoMaintainers);
		writeSubscribers(e, "subscribers", this.subscribers);
		writeBoolean(e, "include-no-subscribers", this.includeNoSubscribers);
		writeUsers(e, "creators", this.creators);
		writeUsers(e, "owners", this.owners);
		writeGroups(e, "groups", this.groups);
		writeUsers(e, "last-modified-by", this.lastModifiedBy);
		writeWorkflowStates(e, "workflow-states", this.workflowStates);
		writeBoolean(e, "with-missing-translations", this.withMissingTranslations);
		writeAttributeFilters(e, this.attributeFilters);
	}

	@Override
	public MTModelQuery select(List<Long> ids) {
		// A selection call builds a fresh query: contexts, every filter and the sort are reset,
		// and only the ID list is set. Apply the with methods after choosing a selection.
		return new MTModelQueryImpl(this, getAttributeFilters(), null, false, false, false, ids, null, null, null, null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, new HashSet<>());
	}

	@Override
	public MTModelQuery selectByUUID(List<String> uuids) {
		// Copies the caller's UUID list, so later edits to it do not change this query.
		return new MTModelQueryImpl(this, getAttributeFilters(), null, false, false, false, null, new ArrayList<>(uuids), null, null, null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, new HashSet<>());
	}

	public MTModelQuery select(MTList list) {
		// Stores the list by reference; getState hands out copies of it, and execution checks its
		// result type.
		return new MTModelQueryImpl(this, getAttributeFilters(), null, false, false, false, null, null, list, null, null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, new HashSet<>());
	}

	public MTModelQuery selectAll() {
		// Selects every model. Execution then asks QueryService with selectAll set to true and no
		// roots.
		return new MTModelQueryImpl(this, getAttributeFilters(), null, true, false, false, null, null, null, null, null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, new HashSet<>());
	}

	public MTModelQuery selectSubset(List<Long> roots, boolean onlyOwning) {
		// The roots become selectIdList, and selectSubset makes execution send them to
		// QueryService instead of returning them as they are.
		return new MTModelQueryImpl(this, getAttributeFilters(), null, false, true, onlyOwning, roots, null, null, null, null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, new HashSet<>());
	}

	public MTModelQuery selectSubsetByUUID(List<String> roots, boolean onlyOwning) {
		// Like selectSubset, but the roots are UUIDs and are resolved with selectModelsByUUID.
		return new MTModelQueryImpl(this, getAttributeFilters(), null, false, true, onlyOwning, null, roots, null, null, null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, new HashSet<>());
	}

	public MTModelQuery selectByNamedQuery(MTNamedQuery namedQuery) {
		// The named query is run each time this query executes, not once when it is built.
		return new MTModelQueryImpl(this, getAttributeFilters(), null, false, false, false, null, null, null, namedQuery, null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, new HashSet<>());
	}

	public MTModelQuery withTypes(ModelType... type) {
		// Each ModelType is stored as its ID string. With no arguments the list is empty but
		// non-null, so the filter step still runs.
		List<String> typeIDs = new ArrayList<>();
		for (ModelType t : type) {
			typeIDs.add(t.getID());
		}
		// Copies every setting and replaces only modelTypes; a second call overwrites the earlier
		// types rather than adding to them.
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, typeIDs, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, this.approvers, this.includeNoApprovers, this.reviewers, this.includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, this.subscribers, this.includeNoSubscribers, this.creators, this.owners, this.groups, this.lastModifiedBy, this.workflowStates,
		this.withMissingTranslations, this.attributeFilters);
	}

	public MTModelQuery withLockedRevisions(boolean initialRevisions) {
		// Sets the locked-revision flag to true and takes includeInitialRevisions from the
		// argument. There is no way to turn the flag off once it is set.
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, this.modelTypes, true, initialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, this.approvers, this.includeNoApprovers, this.reviewers, this.includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, this.subscribers, this.includeNoSubscribers, this.creators, this.owners, this.groups, this.lastModifiedBy, this.workflowStates,
		this.withMissingTranslations, this.attributeFilters);
	}

	@Override
	public MTModelQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase) {
		// The validated pattern, not the raw argument, gets the match flags added and is stored as
		// titlePattern.
		pattern = validate(pattern);
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, this.modelTypes, this.onlyLockedRevisions, this.includeInitialRevisions, MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase), language, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, this.approvers, this.includeNoApprovers, this.reviewers, this.includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, this.subscribers, this.includeNoSubscribers, this.creators, this.owners, this.groups, this.lastModifiedBy, this.workflowStates,
		this.withMissingTranslations, this.attributeFilters);
	}

	@Override
	public MTModelQuery withChangesSince(Date date) {
		// A null date removes the date filter, because execution tests withChangesSince for null.
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, date, this.modelTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, this.approvers, this.includeNoApprovers, this.reviewers, this.includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, this.subscribers, this.includeNoSubscribers, this.creators, this.owners, this.groups, this.lastModifiedBy, this.workflowStates,
		this.withMissingTranslations, this.attributeFilters);
	}

	public MTModelQuery withApprovers(boolean includeNoApprovers, MTUserHeader... approvers) {
		// Arrays.asList wraps the varargs array, and includeNoApprovers is stored beside the
		// users; the other role methods follow the same pattern.
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, this.modelTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, Arrays.asList(approvers), includeNoApprovers, this.reviewers, this.includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, this.subscribers, this.includeNoSubscribers, this.creators, this.owners, this.groups, this.lastModifiedBy, this.workflowStates,
		this.withMissingTranslations, this.attributeFilters);
	}

	public MTModelQuery withReviewers(boolean includeNoReviewers, MTUserHeader... reviewers) {
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, this.modelTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, this.approvers, this.includeNoApprovers, Arrays.asList(reviewers), includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, this.subscribers, this.includeNoSubscribers, this.creators, this.owners, this.groups, this.lastModifiedBy, this.workflowStates,
		this.withMissingTranslations, this.attributeFilters);
	}

	public MTModelQuery withCreators(MTUserHeader... creators) {
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, this.modelTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, this.approvers, this.includeNoApprovers, this.reviewers, this.includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, this.subscribers, this.includeNoSubscribers, Arrays.asList(creators), this.owners, this.groups, this.lastModifiedBy, this.workflowStates,
		this.withMissingTranslations, this.attributeFilters);
	}

	public MTModelQuery withOwners(MTUserHeader... owners) {
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, this.modelTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, this.approvers, this.includeNoApprovers, this.reviewers, this.includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, this.subscribers, this.includeNoSubscribers, this.creators, Arrays.asList(owners), this.groups, this.lastModifiedBy, this.workflowStates,
		this.withMissingTranslations, this.attributeFilters);
	}

	public MTModelQuery withGroups(MTGroupHeader... groups) {
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, this.modelTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, this.approvers, this.includeNoApprovers, this.reviewers, this.includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, this.subscribers, this.includeNoSubscribers, this.creators, this.owners, Arrays.asList(groups), this.lastModifiedBy, this.workflowStates,
		this.withMissingTranslations, this.attributeFilters);
	}

	public MTModelQuery withLastModifiedBy(MTUserHeader... modifiers) {
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, this.modelTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, this.approvers, this.includeNoApprovers, this.reviewers, this.includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, this.subscribers, this.includeNoSubscribers, this.creators, this.owners, this.groups, Arrays.asList(modifiers), this.workflowStates,
		this.withMissingTranslations, this.attributeFilters);
	}

	public MTModelQuery withMaintainers(boolean includeNoMaintainers, MTUserHeader... maintainers) {
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, this.modelTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, this.approvers, this.includeNoApprovers, this.reviewers, this.includeNoReviewers, Arrays.asList(maintainers),
	includeNoMaintainers, this.subscribers, this.includeNoSubscribers, this.creators, this.owners, this.groups, this.lastModifiedBy, this.workflowStates,
		this.withMissingTranslations, this.attributeFilters);
	}

	public MTModelQuery withSubscribers(boolean includeNoSubscribers, MTSubscriber... subscribers) {
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, this.modelTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, this.approvers, this.includeNoApprovers, this.reviewers, this.includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, Arrays.asList(subscribers), includeNoSubscribers, this.creators, this.owners, this.groups, this.lastModifiedBy, this.workflowStates,
		this.withMissingTranslations, this.attributeFilters);
	}

	public MTModelQuery withWorkflowStates(WorkflowState... states) {
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, this.modelTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, this.approvers, this.includeNoApprovers, this.reviewers, this.includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, this.subscribers, this.includeNoSubscribers, this.creators, this.owners, this.groups, this.lastModifiedBy, Arrays.asList(states),
		this.withMissingTranslations, this.attributeFilters);
	}

	@Override
	public MTModelQuery withDocuments(Document.DocumentID... documents) {
		// Resolves the documents to connected model IDs and then calls select(ids). That call
		// starts a fresh query, so any filters set before withDocuments are dropped.
		return select(connectedTo(MTModel.class, ResultContext.MODEL, documents));
	}

	@Override
	public MTModelQuery withMissingTranslations() {
		// Stores true, which turns on the filter step and makes getState report the filter.
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, this.modelTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, this.approvers, this.includeNoApprovers, this.reviewers, this.includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, this.subscribers, this.includeNoSubscribers, this.creators, this.owners, this.groups, this.lastModifiedBy, this.workflowStates,
		true, this.attributeFilters);
	}

	public MTModelQuery withAttributeValues(MTAttributeFilter attributeFilter) {
		// Builds a new set so the receiver's filters stay as they were; the new query then copies
		// this set again in its constructor.
		Collection<MTAttributeFilter> newFilters = new HashSet<>(this.attributeFilters);
		newFilters.add(attributeFilter);
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, this.modelTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn,
		this.ascending, this.sortLanguage, this.sortLocale, this.approvers, this.includeNoApprovers, this.reviewers, this.includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, this.subscribers, this.includeNoSubscribers, this.creators, this.owners, this.groups, this.lastModifiedBy, this.workflowStates,
		this.withMissingTranslations, newFilters);
	}

	@Override
	public MTModelQuery sort(SortColumn sortColumn, boolean ascending, MTLanguage sortLanguage, Locale sortLocale) {
		// Replaces all four sort settings together; passing a null column or language turns
		// sorting off.
		return new MTModelQueryImpl(this, getAttributeFilters(), this.contexts, this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList, this.selectUUIDList, this.selectList,
		this.namedQuery, this.withChangesSince, this.modelTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, sortColumn,
		ascending, sortLanguage, sortLocale, this.approvers, this.includeNoApprovers, this.reviewers, this.includeNoReviewers, this.maintainers,
		this.includeNoMaintainers, this.subscribers, this.includeNoSubscribers, this.creators, this.owners, this.groups, this.lastModifiedBy, this.workflowStates,
		this.withMissingTranslations, this.attributeFilters);
	}

	@Override
	public void executeSubQuery(MTQueryResultImpl result) {
		// Starts empty, so if no selection field is set the method returns an empty result below.
		List<Long> models = new ArrayList<>();
		// The order of these branches matters. selectAll wins over everything, ID subsets go to
		// the service, plain IDs are used as given, and UUIDs always go to the service whether or
		// not they are subset roots.
		if (this.selectAll || (this.selectSubset && this.selectIdList != null)) {
			models = service(QueryService.class).selectModels(workspaceID(), this.selectAll, this.selectSubset, this.owningSubset, this.selectIdList);
		} else if (this.selectIdList != null) {
			// Uses the stored list object itself as the result list, without asking the service.
			models = this.selectIdList;
		} else if (this.selectUUIDList != null) {
			// The UUID list is copied before it is sent to the service.
			models = service(QueryService.class).selectModelsByUUID(workspaceID(), this.selectSubset, this.owningSubset, new ArrayList<>(this.selectUUIDList));
		} else if (this.selectList != null) {
			// Only MODEL lists can feed a model query; any other result type is rejected with its
			// name in the message.
			if (this.selectList.getResultType() != MTListHeader.ResultType.MODEL) {
				throw new IllegalArgumentException("The list has the wrong result type: " + this.selectList.getResultType().name());
			} else {
				models = new ArrayList<>();
				try {
					// Drains the list's iterator into the models list one ID at a time.
					MTIterator<Long> it = this.selectList.execute(Long.class);
					while (it.hasNext()) {
						models.add(it.next());
					}
				} catch (Exception ex) {
					// Any failure while reading the list is logged at SEVERE and then thrown again
					// wrapped, so the caller sees an unchecked exception.
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
					throw new IllegalStateException("Could not read the models of the selected list", ex);
				}
			}
		} else if (this.namedQuery != null) {
			// Runs the named query's model query in full and keeps only its model IDs.
			models = this.namedQuery.getQuery().models().execute().getIDs(MTModel.class);
		}
		// Returns early with an empty list, which skips the service calls for filtering and
		// sorting.
		if (models.isEmpty()) {
			result.setIDs(MTModel.class, new ArrayList<>());
			return;
		}
		// The filter call happens only when at least one filter field is non-null or a true flag,
		// or an attribute filter exists. A query with only a selection and a sort goes straight to
		// sorting.
		if (this.modelTypes != null
			|| this.onlyLockedRevisions
			|| this.titlePattern != null
			|| this.withChangesSince != null
			|| this.approvers != null
			|| this.reviewers != null
			|| this.maintainers != null
			|| this.subscribers != null
			|| this.creators != null
			|| this.owners != null
			|| this.groups != null
			|| this.lastModifiedBy != null
			|| this.workflowStates != null
			|| this.withMissingTranslations != null
			|| !this.attributeFilters.isEmpty()) {
			// Each role list of user headers becomes a list of user names. A null role list stays
			// null so the service can tell "no filter" from an empty filter.
			List<String> approverIds = null;
			if (this.approvers != null) {
				approverIds = new ArrayList<>();
				for (MTUserHeader u : this.approvers) {
					approverIds.add(u.getUserName());
				}
			}
			List<String> reviewerIds = null;
			if (this.reviewers != null) {
				reviewerIds = new ArrayList<>();
				for (MTUserHeader u : this.reviewers) {
					reviewerIds.add(u.getUserName());
				}
			}
			List<String> maintainerIDs = null;
			if (this.maintainers != null) {
				maintainerIDs = new ArrayList<>();
				for (MTUserHeader u : this.maintainers) {
					maintainerIDs.add(u.getUserName());
				}
			}
			// Subscribers are turned into their numeric ids rather than names.
			List<Long> subscriberIDs = null;
			if (this.subscribers != null) {
				subscriberIDs = new ArrayList<>();
				for (MTSubscriber s : this.subscribers) {
					subscriberIDs.add(s.getId());
				}
			}
			List<String> creatorIDs = null;
			if (this.creators != null) {
				creatorIDs = new ArrayList<>();
				for (MTUserHeader u : this.creators) {
					creatorIDs.add(u.getUserName());
				}
			}
			List<String> ownerIDs = null;
			if (this.owners != null) {
				ownerIDs = new ArrayList<>();
				for (MTUserHeader u : this.owners) {
					ownerIDs.add(u.getUserName());
				}
			}
			// Groups become numeric IDs, in the same order as the headers.
			List<Long> groupIDs = null;
			if (this.groups != null) {
				groupIDs = new ArrayList<>();
				for (MTGroupHeader g : this.groups) {
					groupIDs.add(g.getID());
				}
			}
			List<String> lastModifiedByIds = null;
			if (this.lastModifiedBy != null) {
				lastModifiedByIds = new ArrayList<>();
				for (MTUserHeader u : this.lastModifiedBy) {
					lastModifiedByIds.add(u.getUserName());
				}
			}
			// Workflow states are passed as enum names, for example a state constant named X
			// becomes the string "X".
			List<String> workflowStateNames = null;
			if (this.workflowStates != null) {
				workflowStateNames = new ArrayList<>();
				for (WorkflowState s : this.workflowStates) {
					workflowStateNames.add(s.name());
				}
			}
			// Turns the attribute filters into strings for the service; an empty set still goes
			// through this call.
			Collection<String> filterStrings = generateAttributeFilterStrings(this.attributeFilters);

			// Replaces models with the service's filtered list; the includeNo flags and
			// withMissingTranslations are passed as boxed values.
			models = service(QueryService.class).filterModels(workspaceID(), models, this.modelTypes,
				this.onlyLockedRevisions, this.includeInitialRevisions,
				this.titlePattern, this.titleLanguage == null ? null : this.titleLanguage.getID(),
				this.withChangesSince, approverIds, this.includeNoApprovers, reviewerIds, this.includeNoReviewers,
				maintainerIDs, this.includeNoMaintainers, subscriberIDs, this.includeNoSubscribers, creatorIDs, ownerIDs, groupIDs,
				lastModifiedByIds, workflowStateNames, this.withMissingTranslations, filterStrings);
		}
		// Sorting needs both a column and a language, because the language ID is a required
		// argument to sortModels.
		if (this.sortColumn != null && this.sortLanguage != null) {
			// Maps the query's column to QueryService's column by enum name, so the two enums must
			// share constant names or valueOf throws IllegalArgumentException.
			QueryService.SortColumn dbColumn = QueryService.SortColumn.valueOf(this.sortColumn.name());
			models = service(QueryService.class).sortModels(workspaceID(), models, dbColumn, this.sortLanguage.getID(), this.sortLocale);
			if (!this.ascending) {
				// The service sorts in ascending order and descending order is made by reversing
				// in place. For example, a sorted list [3, 1, 2] becomes [2, 1, 3].
				Collections.reverse(models);
			}
		}
		// Stores the final ID list under MTModel, in the selection order or the sorted order.
		result.setIDs(MTModel.class, models);
	}

	/**
	 * Creates a new unsaved list with the same script and UI-generated flag
	 * as the given list.
	 */
	private MTList copyList(MTList selectList) {
		// The copy gets a new random UUID string as its identifier, so it never shares an identity
		// with the source list.
		MTList copy = getStore().getCurrentRepository().createList(true, UUID.randomUUID().toString());
		copy.setScript(selectList.getScript());
		copy.setUIGenerated(selectList.isUIGenerated());
		return copy;
	}
}
