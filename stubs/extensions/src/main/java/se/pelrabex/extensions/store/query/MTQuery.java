// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.WorkflowState;

/**
 * A query over the current workspace. The sub-query methods return a query for one result type;
 * builders return new queries and leave the receiver unchanged.
 */
public interface MTQuery {

    /** Sort columns; the store maps each by name onto the server's sort columns. */
    enum SortColumn {
        TITLE, TITLE_OR_EMAIL, LAST_MODIFIED, GROUP, LAST_MODIFIED_BY, OWNER, REVISION
    }

    /** The entity kinds a result can record as the context each value was found in. */
    enum ResultContext {
        MODEL, SYMBOL
    }

    /**
     * Read-only view of a query's conditions. A flag tells whether a condition is set; its getter
     * is read only then.
     */
    interface State {
        List<ResultContext> getContexts();
        boolean isSelectAll();
        boolean isSelectByIDs();
        List<Long> getIDs();
        boolean isSelectByUUIDs();
        List<String> getUUIDs();
        boolean isSelectList();
        MTList getList();
        boolean isSelectNamedQuery();
        MTNamedQuery getNamedQuery();
        boolean isSelectSubset();
        boolean isSelectUUIDSubset();
        boolean isOwningSubset();
        List<Long> getSubset();
        List<String> getUUIDSubset();
        boolean isSelectUnused();
        boolean isSelectByTitles();
        List<String> getTitles();
        boolean isSelectByType();
        String getType();
        boolean isSelectByKeys();
        boolean isSelectByTypes();
        boolean isSelectByModels();
        List<MTModelHeader> getModels();
        List<String> getKeys();
        boolean isWithPattern();
        String getPattern();
        MTLanguage getPatternLanguage();
        boolean isWithChangesSince();
        Date getChangesDate();
        boolean isWorkspaceData();
        boolean isWithProvider();
        String getProvider();
        boolean isWithDataKey();
        String getDataKey();
        boolean isWithTypes();
        List<String> getTypes();
        boolean isWithLockedRevisions();
        boolean isIncludeInitialRevisions();
        boolean isSort();
        SortColumn getSortColumn();
        boolean isSortAscending();
        MTLanguage getSortLanguage();
        Locale getSortLocale();
        boolean isWithDocumentTypes();
        boolean isIncludeNoDocumentTypes();
        List<MTDocumentTypeHeader> getDocumentTypes();
        boolean isWithApprovers();
        boolean isIncludeNoApprovers();
        List<MTUserHeader> getApprovers();
        boolean isWithReviewers();
        boolean isIncludeNoReviewers();
        List<MTUserHeader> getReviewers();
        boolean isWithMaintainers();
        boolean isIncludeNoMaintainers();
        List<MTUserHeader> getMaintainers();
        boolean isWithSubscribers();
        boolean isIncludeNoSubscribers();
        List<MTSubscriber> getSubscribers();
        boolean isWithCreators();
        List<MTUserHeader> getCreators();
        boolean isWithOwners();
        List<MTUserHeader> getOwners();
        boolean isWithGroups();
        List<MTGroupHeader> getGroups();
        boolean isWithLastModifiedBy();
        List<MTUserHeader> getLastModifiedBy();
        boolean isWithWorkflowStates();
        List<WorkflowState> getWorkflowStates();
        boolean isWithMissingTranslations();
        boolean isWithoutHomeModel();
        boolean isWithDocumentRoots();
        boolean isIncludeNoDocumentRoots();
        List<MTVariable> getDocumentRoots();
        Collection<MTAttributeFilter> getAttributeFilters();
        boolean isInLockedModels();
        boolean isIncludeInitialModelRevisions();
        boolean isWithSymbolFilter();
        List<MTNamedQuery> getSymbolFilter();
        boolean isWithModelFilter();
        List<MTNamedQuery> getModelFilter();
        boolean isWithSubscriberTypes();
        Collection<MTSubscriberQuery.SubscriberType> getSubscriberTypes();
        boolean isWithSubscriberGroups();
        Collection<MTSubscriber> getSubscriberGroups();

        default boolean isWithDocumentSources() {
            return false;
        }

        default Collection<DocumentSource> getDocumentSources() {
            return null;
        }

        default boolean isWithDocumentFilters() {
            return false;
        }

        default Collection<DocumentFilter> getDocumentFilters() {
            return null;
        }

        default List<Document.DocumentID> getDocumentSourceIDs() {
            return null;
        }

        default boolean isWithAttributeType() {
            return false;
        }

        default List<String> getAttributeTypeUUIDs() {
            return null;
        }

        default boolean isWithAttributeDataType() {
            return false;
        }

        default List<String> getAttributeDataTypes() {
            return null;
        }

        /**
         * True when the query may leave out a value of its result type: it selects less than all
         * values or narrows them with a condition (sorting does not count).
         */
        default boolean isFiltered() {
            return !isSelectAll() || isWithPattern() || isWithChangesSince() || isWithTypes()
                    || isWithLockedRevisions() || isWithProvider() || isWithDataKey() || isWithDocumentTypes()
                    || isWithApprovers() || isWithReviewers() || isWithMaintainers() || isWithSubscribers()
                    || isWithCreators() || isWithOwners() || isWithGroups() || isWithLastModifiedBy()
                    || isWithWorkflowStates() || isWithMissingTranslations() || isWithoutHomeModel()
                    || isWithDocumentRoots() || isInLockedModels() || isWithSymbolFilter() || isWithModelFilter()
                    || isWithSubscriberTypes() || isWithSubscriberGroups() || isWithDocumentSources()
                    || isWithDocumentFilters() || isWithAttributeType() || isWithAttributeDataType()
                    || !getAttributeFilters().isEmpty();
        }
    }

    State getState();

    /** A new empty query on the same workspace. */
    MTQuery clear();

    MTModelQuery models();

    MTDocumentQuery documents();

    MTSymbolQuery symbols();

    MTColorSchemeQuery colorSchemes();

    MutablePublishProfileQuery publishProfiles();

    MTAttributeTypeQuery attributeTypes();

    MTDocumentTypeQuery documentTypes();

    MTLayerTypeQuery layerTypes();

    MTListQuery lists();

    MTImageQuery images();

    MTVariableQuery variables();

    MTTimestampQuery timestamps();

    MTPluginDataQuery pluginData();

    MTUserQuery users();

    MTCategoryQuery categories();

    MTStatusQuery statuses();

    MTSubscriberQuery subscribers();

    MTEntityPropertyQuery entityProperties();

    MTDocumentSourceQuery documentSources();

    /** The entity interfaces this query selects, e.g. MTModel.class. */
    Collection<Class> getResultTypes();

    MTQueryResult execute() throws MTAccessException;

    /** Writes the query into the element, replacing what it held. */
    void serialize(Element queryElement);
}
