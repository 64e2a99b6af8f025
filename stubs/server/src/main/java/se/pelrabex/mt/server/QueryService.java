// Stand-in for the repository server's query service: selects, filters and sorts entity IDs for the store's queries.
package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Select methods give the starting IDs, filter methods keep those that match every given
 * criterion (a null criterion does not filter), sort methods order ascending. A title pattern
 * uses * and ? as wildcards and matches part of the title in the given language (any language when
 * null), the whole title and ignoring case when it carries the flags of MTPatternQuery.addFlags.
 * Context methods map the ID of each related model or symbol to the IDs related to it.
 */
public interface QueryService {

    enum SortColumn { TITLE, TITLE_OR_EMAIL, GROUP, LAST_MODIFIED, LAST_MODIFIED_BY, OWNER, REVISION }

    List<Long> selectModels(long workspaceID, boolean all, boolean subset, boolean owningSubset, List<Long> ids);

    List<Long> selectModelsByUUID(long workspaceID, boolean subset, boolean owningSubset, List<String> uuids);

    List<Long> filterModels(long workspaceID, List<Long> ids, List<String> modelTypes, boolean onlyLockedRevisions,
            boolean includeInitialRevisions, String titlePattern, Long languageID, Date changedSince,
            List<String> approvers, Boolean includeNoApprovers, List<String> reviewers, Boolean includeNoReviewers,
            List<String> maintainers, Boolean includeNoMaintainers, List<Long> subscribers, Boolean includeNoSubscribers,
            List<String> creators, List<String> owners, List<Long> groups, List<String> lastModifiedBy,
            List<String> workflowStates, Boolean withMissingTranslations, Collection<String> attributeFilters);

    List<Long> sortModels(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale);

    List<Long> selectSymbols(long workspaceID, boolean all, boolean unused);

    List<Long> selectSymbolsByUUID(long workspaceID, List<String> uuids);

    List<Long> selectSymbolsByModels(long workspaceID, List<String> modelUUIDs);

    List<Long> selectSymbolsInLockedModels(long workspaceID, boolean includeInitialRevisions);

    List<Long> filterSymbols(long workspaceID, List<Long> ids, List<String> symbolTypes, boolean onlyLockedRevisions,
            boolean includeInitialRevisions, String titlePattern, Long languageID, Date changedSince,
            Boolean withMissingTranslations, Boolean withoutHomeModel, List<String> creators, List<String> owners,
            List<Long> groups, List<String> lastModifiedBy, Collection<String> attributeFilters,
            List<String> attributeDataTypeIDs, List<String> attributeTypeUUIDs);

    List<Long> sortSymbols(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale);

    Map<Long, Set<Long>> loadSymbolContext(long workspaceID, List<Long> ids, String context);

    List<Long> selectDocuments(long repositoryID, boolean all, boolean unused);

    List<Long> selectDocumentsByUUID(long repositoryID, List<String> uuids);

    List<Long> filterDocuments(long repositoryID, List<Long> ids, List<Long> documentTypes, Boolean includeNoDocumentTypes,
            String titlePattern, Long languageID, Date changedSince, Boolean withMissingTranslations,
            List<String> creators, List<String> owners, List<Long> groups, List<String> lastModifiedBy,
            List<String> rootKeys, Boolean includeNoRoots);

    List<Long> sortDocuments(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale);

    Map<Long, Set<Long>> loadDocumentContext(long workspaceID, List<Long> ids, String context);

    /** Document IDs (the extension documents' addresses) of the source linked to the models. */
    Collection<String> findDocumentsByModels(String sourceID, Collection<Long> modelIDs);

    Collection<String> findDocumentsBySymbols(String sourceID, Collection<Long> symbolIDs);

    Collection<String> findDocumentsByModelsAndSymbols(String sourceID, Collection<Long> modelIDs);

    Collection<String> findUsedDocuments(long repositoryID, String sourceID);

    Map<String, Set<Long>> loadDocumentSourceContext(long workspaceID, String sourceID, List<String> ids, String context);

    Map<String, Set<Long>> loadDocumentSourceContextLockedModels(long workspaceID, String sourceID, List<String> ids,
            String context, boolean includeInitialRevisions);

    List<Long> selectDocumentTypes(long repositoryID, boolean all, boolean unused);

    List<Long> selectDocumentTypesByUUID(long repositoryID, List<String> uuids);

    List<Long> filterDocumentTypes(long repositoryID, List<Long> ids, String titlePattern, Long languageID,
            Date changedSince, Boolean withMissingTranslations);

    List<Long> sortDocumentTypes(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale);

    List<Long> selectDescriptionTypes(long repositoryID, boolean all, boolean unused);

    List<Long> selectDescriptionTypesByUUID(long repositoryID, List<String> uuids);

    List<Long> filterDescriptionTypes(long repositoryID, List<Long> ids, String titlePattern, Long languageID,
            Date changedSince, Boolean withMissingTranslations);

    List<Long> sortDescriptionTypes(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale);

    /** All layer types, or with unused those no layer uses. */
    List<Long> selectLayerTypes(long repositoryID, boolean all, boolean unused);

    List<Long> selectLayerTypesByUUID(long repositoryID, List<String> uuids);

    List<Long> sortLayerTypes(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale);

    List<Long> selectCategories(long repositoryID, boolean all, boolean unused);

    List<Long> selectCategoriesByUUID(long repositoryID, List<String> uuids);

    List<Long> filterCategories(long repositoryID, List<Long> ids, String titlePattern, Long languageID, Date changedSince);

    List<Long> sortCategories(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale);

    List<Long> selectStatuses(long repositoryID, boolean all, boolean unused);

    List<Long> selectStatusesByUUID(long repositoryID, List<String> uuids);

    List<Long> filterStatuses(long repositoryID, List<Long> ids, String titlePattern, Long languageID, Date changedSince);

    List<Long> sortStatuses(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale);

    List<Long> selectLists(long repositoryID);

    List<Long> selectListsByUUID(long repositoryID, List<String> uuids);

    List<Long> filterLists(long repositoryID, List<Long> ids, String titlePattern, Long languageID, Date changedSince);

    List<Long> sortLists(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale);

    /** All variables, or with unusedRoots only the document roots no document uses. */
    List<Long> selectVariables(long repositoryID, boolean unusedRoots);

    List<Long> selectVariablesByKeys(long repositoryID, List<String> keys);

    List<Long> selectVariablesByTypes(long repositoryID, List<String> types);

    List<Long> filterVariables(long repositoryID, List<Long> ids, String titlePattern, Long languageID, Date changedSince);

    List<Long> sortVariables(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale);

    List<Long> selectTimestamps(long repositoryID);

    List<Long> selectTimestampsByUUID(long repositoryID, List<String> uuids);

    List<Long> selectTimestampsByType(long repositoryID, String type);

    List<Long> filterTimestamps(long repositoryID, List<Long> ids, String titlePattern, Long languageID);

    List<Long> selectImages(long repositoryID);

    List<Long> selectImagesByUUID(long repositoryID, List<String> uuids);

    List<Long> filterImages(long repositoryID, List<Long> ids, String titlePattern, Long languageID);

    List<Long> selectPublishProfiles(long repositoryID);

    List<Long> selectPublishProfilesByTitles(long repositoryID, List<String> titles);

    List<Long> filterPublishProfiles(long repositoryID, List<Long> ids, String titlePattern, Long languageID);

    List<Long> selectColorSchemes();

    List<Long> selectColorSchemesByTitles(List<String> titles);

    List<Long> filterColorSchemes(long repositoryID, List<Long> ids, String titlePattern, Long languageID);

    List<Long> selectEntityProperties(long workspaceID);

    List<Long> selectEntityPropertiesByUUID(long workspaceID, List<String> uuids);

    List<Long> filterEntityProperties(long workspaceID, List<Long> ids, String titlePattern, Long languageID,
            List<Long> onSymbols, List<Long> onModels);

    List<Long> sortEntityProperties(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale);

    List<Long> selectSubscribers();

    List<Long> filterSubscribers(List<Long> ids, String pattern, Collection<String> types, Collection<Long> groups);

    List<Long> sortSubscribers(List<Long> ids, SortColumn column);

    /** The users whose user name or full name matches the pattern. */
    List<String> filterUsers(List<String> usernames, String pattern);

    /** Sorted by full name. */
    List<String> sortUsers(List<String> usernames, Locale locale);

    List<Long> selectWorkspacePluginData(long workspaceID);

    List<Long> selectWorkspacePluginDataByUUID(long workspaceID, List<String> uuids);

    List<Long> selectRepositoryPluginData(long repositoryID);

    List<Long> selectRepositoryPluginDataByUUID(long repositoryID, List<String> uuids);

    List<Long> filterRepositoryPluginData(long repositoryID, List<Long> ids, String provider, String key);
}
