/*
 * Exposes the stored queries of the current session as publishable lists. findLists keeps the
 * queries whose result type is model, symbol, document source or entity property, sorts them by
 * title ignoring case, and wraps each one in a PublishedListImpl together with the locked-revision
 * flags. When such a list is asked for its result, it loads the attribute types into the shared
 * attribute helper, adapts the query to the flags and context, and builds a result model through
 * QueryResultModelFactory. That model is wrapped in a FilteredListResult, which maps visible row
 * numbers onto model rows. The data provider and builder factory must be set before any list is
 * found or evaluated, since every helper reads them at call time.
 */
package se.pelrabex.mt.queries.publish;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.query.MTContextQuery;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.models.Column;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;
import se.pelrabex.mt.queries.ui.models.QueryResultModelFactory;

/**
 * A <code>PublishListProvider</code> for lists loaded from the database of the current session.
 */
public class QueryPublishListProvider implements PublishListProvider {

	/**
	 * Set through the protected setters and read on each call, so a later set takes effect for
	 * lists that already exist.
	 */
	private final AtomicReference<QueryDataProvider> dataProvider = new AtomicReference<>();
	private final AtomicReference<QueryBuilderFactoryImpl> builderFactory = new AtomicReference<>();

	protected void setDataProvider(QueryDataProvider dataProvider) {
		this.dataProvider.set(dataProvider);
	}

	/**
	 * The factory must be a QueryBuilderFactoryImpl; any other implementation fails the cast with
	 * a ClassCastException.
	 */
	protected void setBuilderFactory(QueryBuilderFactory builderFactory) {
		this.builderFactory.set((QueryBuilderFactoryImpl) builderFactory);
	}

	@Override
	public List<PublishedList> findLists(boolean lockedRevisions, boolean includeInitialRevisions) {
		// Queries with an empty result type are dropped by orElse(false), so every
		// PublishedListImpl made here has a present result type.
		return dataProvider.get().findQueries().stream() // get all queries
				.filter(query -> query.getResultType() // that have a defined result type
						.map(type ->
								type == QueryBuilderFactory.QueryType.MODEL
								|| type == QueryBuilderFactory.QueryType.SYMBOL
								|| type == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES
								|| type == QueryBuilderFactory.QueryType.ENTITY_PROPERTY
						) // and are model, symbol, document source or entity property lists
						.orElse(false))
				.sorted((a,b) -> a.getTitle().compareToIgnoreCase(b.getTitle())) // sort them alphabetically
				.map(q -> new PublishedListImpl(q, lockedRevisions, includeInitialRevisions))
				.collect(Collectors.toList());
	}

	@Override
	public Map<String, String> getTranslations() {
		// Column keys use the same "list-column: " prefix that getColumnTranslationKey builds, and
		// the workflow keys match those returned by getValueTranslationKey.
		Map<String, String> translations = new HashMap<>();
		for (Column column: Column.values())
			translations.put("list-column: " + column.getId(), column.getTitle());
		translations.put("WorkflowState.approved", Babel.getInstance().getString("WorkflowState.approved"));
		translations.put("WorkflowState.archived", Babel.getInstance().getString("WorkflowState.archived"));
		translations.put("WorkflowState.draft", Babel.getInstance().getString("WorkflowState.draft"));
		translations.put("WorkflowState.maintenance", Babel.getInstance().getString("WorkflowState.maintenance"));
		translations.put("WorkflowState.new", Babel.getInstance().getString("WorkflowState.new"));
		translations.put("WorkflowState.underReview", Babel.getInstance().getString("WorkflowState.underReview"));
		translations.put("WorkflowState.underApproval", Babel.getInstance().getString("WorkflowState.underApproval"));
		translations.put("WorkflowState.rejected", Babel.getInstance().getString("WorkflowState.rejected"));

		return translations;
	}

	/**
	 * Binds one stored query to the locked-revision flags used when its result is built.
	 */
	private class PublishedListImpl implements PublishedList {

	    private final StoredQuery query;
		private final boolean lockedRevisions;
		private final boolean includeInitialRevisions;

		public PublishedListImpl(StoredQuery query, boolean lockedRevisions, boolean includeInitialRevisions) {
		    this.query = query;
			this.lockedRevisions = lockedRevisions;
			this.includeInitialRevisions = includeInitialRevisions;
		}

		@Override
		public PublishedList lockedVersions(boolean includeInitialVersions) {
			// Keeps the same query but forces locked revisions on, whatever this instance holds.
			return new PublishedListImpl(query, true, includeInitialVersions);
		}

		@Override
		public long getID() {
			return query.getID();
		}

		@Override
		public Optional<Long> getLegacyID() {
			return query.getLegacyId();
		}

		@Override
		public String getUUID() {
			return query.getUUID();
		}

		@Override
		public String getTitle() {
			// Resolves the title in the store's current language.
			MTLanguage lang = dataProvider.get().getSession().getStore().getCurrentLanguage();
			return getTitle(lang);
		}

        public String getTitle(MTLanguage lang) {
            return query.getTitle(lang);
        }
		
		@SuppressWarnings("incomplete-switch")
		@Override
		public MTListHeader.ResultType getResultType() {
			// Only queries accepted by findLists reach here, so one of the four cases matches; any
			// other type returns null.
			switch (query.getResultType().get()) {
                case MODEL: return MTListHeader.ResultType.MODEL;
                case SYMBOL: return MTListHeader.ResultType.SYMBOL;
				case DOCUMENT_SOURCES: return MTListHeader.ResultType.DOCUMENT;
				case ENTITY_PROPERTY: return MTListHeader.ResultType.ENTITY_PROPERTY;
			}
			return null;
		}

		@Override
		public ListResult getResult() {
			// A null context leaves context queries unconverted, and getAvailableContexts on the
			// result then throws IllegalStateException.
			return getResult(null);
		}

		@Override
		public ListResult getResult(MTQuery.ResultContext context) {
			try {
				// Refreshes the shared attribute helper from the current repository first, because
				// the result model and getDataTypeID both look attribute columns up through it.
				attributes().setAttributeTypes(
						dataProvider.get().getSession().getStore()
								.getCurrentRepository().findAttributeTypes());
				return createListResult(query, context, lockedRevisions, includeInitialRevisions);
			}
			catch (Exception ex) {
				// Checked failures from the store or model factory come out unchecked, with the
				// cause kept.
				throw new RuntimeException(ex);
			}
		}

		@Override
		public int hashCode() {
			// Hashes only the query, in line with equals.
			int hash = 7;
			hash = 23 * hash + Objects.hashCode(this.query);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final PublishedListImpl other = (PublishedListImpl) obj;
			// The revision flags are ignored, so a locked and an unlocked list for the same query
			// count as equal.
			if (!Objects.equals(this.query, other.query)) {
				return false;
			}
			return true;
		}

	}

	private <T,S> FilteredListResult<T,S> createListResult(StoredQuery list,
			MTQuery.ResultContext contextType, boolean lockedRevisions,
			boolean includeInitialRevisions) throws Exception {
		// The filter maps a column id to its position and returns empty for hidden columns; a null
		// filter shows every model column in model order.
		Function<String, Optional<Integer>> filter = list.getColumnFilter();
		MTQuery query = list.getQuery();
		// Context queries are converted only when a context type is given; with locked revisions
		// the locked-revision variant is used and the context type is not passed to it.
		if (query instanceof MTContextQuery && contextType != null)
			if (lockedRevisions)
				query = ((MTContextQuery) query).storeContextsLockedRevisions(includeInitialRevisions);
			else
				query = ((MTContextQuery) query).storeContexts(contextType);

		// Each check tests the query as reassigned by the previous step, so the conversions can
		// stack.
		if (query instanceof MTModelQuery && lockedRevisions)
			query = ((MTModelQuery) query).withLockedRevisions(includeInitialRevisions);

		if (query instanceof MTSymbolQuery && lockedRevisions)
			query = ((MTSymbolQuery) query).inLockedModels(includeInitialRevisions);

		@SuppressWarnings("unchecked")
		QueryResultModel<T,S> model = QueryResultModelFactory.newInstance()
				.createPublishModel(list.getResultType().get(), dataProvider.get().getSession().getStore(),
						dataProvider.get().getConfiguration(), shell(),
						providers(), attributes(), documentSources(), query, filter, true,
						lockedRevisions, includeInitialRevisions);
		// With a filter giving name→0 and attr.x→1 and hiding owner, model columns [owner, attr.x,
		// name] become [name, attr.x].
		List<String> columns
				= model.getResultColumns().stream()
				.filter(id -> filter == null || filter.apply(id).isPresent())
				.sorted(Comparator.comparing(id -> {
					if (filter == null)
						return 0; // the sort is stable, so the original order is kept
					return filter.apply(id).orElse(Integer.MAX_VALUE);
				}))
				.collect(Collectors.toList());
		// The full list keeps every model row.
		return new FilteredListResult<>(model, columns, contextType, row -> true);
	}

	@SuppressWarnings("unchecked")
	private <T, S> FilteredListResult<T,S> createContextBasedListResult(
			QueryResultModel model, List<String> columns,
			MTQuery.ResultContext contextType, long context) {
		// Gets the result ids belonging to this one context.
		List contextResults = model.getQueryResult().getContextIDs(model.getResultType(), contextType, context);

		// Keeps a model row only when its entity's result id is in that context's list; each test
		// scans the list.
		IntPredicate rowFilter = row -> contextResults.contains(model.getResultId(model.getValueAt(row)));

		return new FilteredListResult<>(model, columns, contextType, rowFilter);
	}

	/**
	 * Presents a chosen subset of model rows, in model order, and a chosen ordered list of
	 * columns; row numbers passed to its methods index into rows, not the model.
	 */
	private class FilteredListResult<T,S> implements ListResult {

		private final QueryResultModel<T,S> model;
		private final List<String> columns;
		private final MTQuery.ResultContext contextType;
		private final List<Integer> rows;

		public FilteredListResult(QueryResultModel<T,S> model,
				List<String> columns, MTQuery.ResultContext contextType, IntPredicate rowFilter) {
			this.model = model;
			this.columns = columns;
			this.contextType = contextType;
			// Sorts the model by its first column before rows is computed, so the stored indices
			// refer to sorted positions; sorting afterwards would map rows onto different
			// entities.
			if (this.model.getColumnCount() > 0)
				this.model.setSortColumn(this.model.getColumnId(0), true);
			// With four model rows and a filter that accepts rows 1 and 3, rows is [1, 3] and
			// getEntity(1) returns model row 3.
			this.rows = IntStream.range(0, model.getRowCount())
					.filter(rowFilter)
					.boxed()
					.collect(Collectors.toList());
		}

		@Override
		public List<String> getColumns() {
			return Collections.unmodifiableList(columns);
		}

		/**
		 * Only ids known to Column get a key; others, such as attribute columns, give empty.
		 */
		public Optional<String> getColumnTranslationKey(String columnId) {
			return Column.valueOfId(columnId)
					.map(column -> Optional.of("list-column: " + column.getId()))
					.orElse(Optional.empty());
		}

		@Override
		public String getColumnName(String column, MTLanguage lang) {
			return model.getResultColumnName(column, lang);
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@SuppressWarnings("unchecked")
		@Override
		public T getEntity(int row) {
			return model.getValueAt(rows.get(row));
		}

		@Override
		public Optional<String> getValueTranslationKey(int row, String columnId) {
			Optional<Column> column = Column.valueOfId(columnId);
			// Only the workflow-state column gets a value key, and its row entity is cast to
			// MTModel.
			if (column.isPresent() && column.get() == Column.WORKFLOW_STATE) {
				MTModel entity = (MTModel) model.getValueAt(rows.get(row));
				switch (entity.getWorkflowState()) {
                    case APPROVED: return Optional.of("WorkflowState.approved");
                    case ARCHIVED: return Optional.of("WorkflowState.archived");
                    case DRAFT: return Optional.of("WorkflowState.draft");
                    // EDITABLE uses the maintenance key and UNDER_REVISION the rejected key.
                    case EDITABLE: return Optional.of("WorkflowState.maintenance");
                    case NEW: return Optional.of("WorkflowState.new");
                    case UNDER_REVIEW: return Optional.of("WorkflowState.underReview");
					case UNDER_APPROVAL: return Optional.of("WorkflowState.underApproval");
                    case UNDER_REVISION: return Optional.of("WorkflowState.rejected");
                }
			}

			return Optional.empty();
		}

		@SuppressWarnings("unchecked")
		@Override
		public String getValue(int row, String column, MTLanguage language) {
			T entity = model.getValueAt(rows.get(row));
			// A null value is published as an empty string.
			return Objects.toString(model.getPublishedResultValue(entity, column, language), "");
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<String> getExpandedValue(int row, String column, MTLanguage language) {
			T entity = model.getValueAt(rows.get(row));
			// Null entries in the expanded value also become empty strings.
			return model.getExpandedResultValue(entity, column, language).stream()
					.map(value -> Objects.toString(value, ""))
					.collect(Collectors.toList());
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<Long> getAvailableContexts() {
			// The context type is set only when getResult received a non-null context.
			if (contextType == null)
				throw new IllegalStateException("The query was not loaded with any context information.");
			return model.getQueryResult().getAvailableContexts(model.getResultType(), contextType);
		}

		@Override
		public ListResult getContextResult(long context) {
			if (contextType == null)
				throw new IllegalStateException("The query was not loaded with any context information.");
			// Builds a new result on the same model and columns, limited to the rows of the given
			// context.
			return createContextBasedListResult(model, columns, contextType, context);
		}

		@Override
		public String getDataTypeID(String columnId) {
			// For "attr.cost" the lookup key is "cost"; an unknown attribute and a column without
			// the prefix both throw IllegalArgumentException.
			if (columnId.startsWith("attr."))
				return attributes()
					.getAttributeType(columnId.substring("attr.".length()))
					.map(attrType -> attrType.getDataType())
					.orElseThrow(() -> new IllegalArgumentException("The column id '"
						+ columnId + "' was not recognized as a column id even though "
						+ "it starts with attr."));
			else
				throw new IllegalArgumentException("The column id '"
						+ columnId + "' is not an attribute column and thus does not have "
						+ "a data type id.");
		}

	}
	
	/**
	 * This helper and the next three read the builder factory's context at each call, so they need
	 * setBuilderFactory to have been called.
	 */
	private Shell shell() {
		return builderFactory.get().getContext().getShell();
	}
	
	private AttributeHelper attributes() {
		return builderFactory.get().getContext().getAttributeHelper();
	}

	private Collection<DocumentSource> documentSources() {
		return builderFactory.get().getContext().getDocumentSources();
	}

	private ProviderHelper providers() {
		return builderFactory.get().getContext().getProviderHelper();
	}
}
