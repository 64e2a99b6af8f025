/*
 * Supplies a query state in which no selection, filter or sort option is switched on. Every
 * is-flag returns false and each matching getter returns null, so a caller that reads a getter
 * only after its flag is true never meets that null. The contexts and attribute-filter getters
 * instead return a new empty collection on each call, so they can be iterated without a null
 * check. Subclasses may override just the options they turn on and inherit the rest.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSubscriberQuery;

/**
 * Has no fields, so one instance can be shared between any number of queries.
 */
public class DefaultQueryState implements MTQuery.State {
	@Override
	public List<MTQuery.ResultContext> getContexts() {
		// A fresh ArrayList per call: contexts a caller adds to it are not seen by later calls.
		return new ArrayList<>();
	}

	@Override
	public boolean isSelectAll() {
		return false;
	}

	@Override
	public boolean isSelectByIDs() {
		return false;
	}

	@Override
	public List<Long> getIDs() {
		// Null rather than an empty list; read it only when isSelectByIDs reports true.
		return null;
	}

	@Override
	public boolean isSelectByUUIDs() {
		return false;
	}

	@Override
	public List<String> getUUIDs() {
		return null;
	}

	@Override
	public boolean isSelectList() {
		return false;
	}

	@Override
	public MTList getList() {
		return null;
	}

	@Override
	public boolean isSelectNamedQuery() {
		return false;
	}

	@Override
	public MTNamedQuery getNamedQuery() {
		return null;
	}

	@Override
	public boolean isSelectSubset() {
		return false;
	}

	@Override
	public boolean isSelectUUIDSubset() {
		return false;
	}

	@Override
	public boolean isOwningSubset() {
		return false;
	}

	@Override
	public List<Long> getSubset() {
		// Both subset forms, by ID and by UUID, give null, in line with the false flags for
		// selecting and owning a subset.
		return null;
	}

	@Override
	public List<String> getUUIDSubset() {
		return null;
	}

	@Override
	public boolean isSelectUnused() {
		return false;
	}

	@Override
	public boolean isSelectByTitles() {
		return false;
	}

	@Override
	public List<String> getTitles() {
		return null;
	}

	@Override
	public boolean isSelectByType() {
		return false;
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public boolean isSelectByKeys() {
		return false;
	}

	@Override
	public boolean isSelectByTypes() {
		return false;
	}

	@Override
	public boolean isSelectByModels() {
		return false;
	}

	@Override
	public List<MTModelHeader> getModels() {
		return null;
	}

	@Override
	public List<String> getKeys() {
		return null;
	}

	@Override
	public boolean isWithPattern() {
		return false;
	}

	@Override
	public String getPattern() {
		// No pattern text and, below, no pattern language, since isWithPattern is false.
		return null;
	}

	@Override
	public MTLanguage getPatternLanguage() {
		return null;
	}

	@Override
	public boolean isWithChangesSince() {
		return false;
	}

	@Override
	public Date getChangesDate() {
		// No cut-off date, because changes-since filtering is off.
		return null;
	}

	@Override
	public boolean isWorkspaceData() {
		return false;
	}

	@Override
	public boolean isWithProvider() {
		return false;
	}

	@Override
	public String getProvider() {
		return null;
	}

	@Override
	public boolean isWithDataKey() {
		return false;
	}

	@Override
	public String getDataKey() {
		return null;
	}

	@Override
	public boolean isWithTypes() {
		return false;
	}

	@Override
	public List<String> getTypes() {
		return null;
	}

	@Override
	public boolean isWithLockedRevisions() {
		return false;
	}

	@Override
	public boolean isIncludeInitialRevisions() {
		return false;
	}

	@Override
	public boolean isSort() {
		return false;
	}

	@Override
	public MTQuery.SortColumn getSortColumn() {
		// No sort column, sort language or sort locale is given, in line with isSort returning
		// false.
		return null;
	}

	@Override
	public boolean isSortAscending() {
		return false;
	}

	@Override
	public MTLanguage getSortLanguage() {
		return null;
	}

	@Override
	public Locale getSortLocale() {
		return null;
	}

	@Override
	public boolean isWithDocumentTypes() {
		return false;
	}

	@Override
	public boolean isIncludeNoDocumentTypes() {
		return false;
	}

	@Override
	public List<MTDocumentTypeHeader> getDocumentTypes() {
		return null;
	}

	@Override
	public boolean isWithApprovers() {
		return false;
	}

	@Override
	public boolean isIncludeNoApprovers() {
		return false;
	}

	@Override
	public List<MTUserHeader> getApprovers() {
		return null;
	}

	@Override
	public boolean isWithReviewers() {
		return false;
	}

	/**
	 * As with approvers, the reviewer, maintainer and subscriber getters return null, and their
	 * include-none flags are false.
	 */
	@Override
	public boolean isIncludeNoReviewers() {
		return false;
	}

	@Override
	public List<MTUserHeader> getReviewers() {
		return null;
	}

	@Override
	public boolean isWithMaintainers() {
		return false;
	}

	@Override
	public boolean isIncludeNoMaintainers() {
		return false;
	}

	@Override
	public List<MTUserHeader> getMaintainers() {
		return null;
	}

	@Override
	public boolean isWithSubscribers() {
		return false;
	}

	@Override
	public boolean isIncludeNoSubscribers() {
		return false;
	}

	@Override
	public List<MTSubscriber> getSubscribers() {
		return null;
	}

	@Override
	public boolean isWithCreators() {
		return false;
	}

	@Override
	public List<MTUserHeader> getCreators() {
		return null;
	}

	@Override
	public boolean isWithOwners() {
		return false;
	}

	@Override
	public List<MTUserHeader> getOwners() {
		return null;
	}

	@Override
	public boolean isWithGroups() {
		return false;
	}

	@Override
	public List<MTGroupHeader> getGroups() {
		return null;
	}

	@Override
	public boolean isWithLastModifiedBy() {
		return false;
	}

	@Override
	public List<MTUserHeader> getLastModifiedBy() {
		return null;
	}

	@Override
	public boolean isWithWorkflowStates() {
		return false;
	}

	@Override
	public List<WorkflowState> getWorkflowStates() {
		return null;
	}

	@Override
	public boolean isWithMissingTranslations() {
		return false;
	}

	@Override
	public boolean isWithoutHomeModel() {
		return false;
	}

	@Override
	public boolean isWithDocumentRoots() {
		return false;
	}

	@Override
	public boolean isIncludeNoDocumentRoots() {
		return false;
	}

	@Override
	public List<MTVariable> getDocumentRoots() {
		return null;
	}

	@Override
	public Collection<MTAttributeFilter> getAttributeFilters() {
		// A new empty HashSet per call, so no attribute filter applies and the caller may change
		// the result freely.
		return new HashSet<>();
	}

	@Override
	public boolean isInLockedModels() {
		return false;
	}

	@Override
	public boolean isIncludeInitialModelRevisions() {
		return false;
	}

	@Override
	public boolean isWithSymbolFilter() {
		return false;
	}

	@Override
	public List<MTNamedQuery> getSymbolFilter() {
		return null;
	}

	@Override
	public boolean isWithModelFilter() {
		return false;
	}

	@Override
	public List<MTNamedQuery> getModelFilter() {
		return null;
	}

	@Override
	public boolean isWithSubscriberTypes() {
		return false;
	}

	@Override
	public Collection<MTSubscriberQuery.SubscriberType> getSubscriberTypes() {
		// Subscriber types and groups are null like the other list getters; only contexts and
		// attribute filters come back as real collections.
		return null;
	}

	@Override
	public boolean isWithSubscriberGroups() {
		return false;
	}

	@Override
	public Collection<MTSubscriber> getSubscriberGroups() {
		return null;
	}
}
