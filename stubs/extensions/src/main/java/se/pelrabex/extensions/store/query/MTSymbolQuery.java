// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.SymbolType;

/** Query for symbols. */
public interface MTSymbolQuery extends MTSortableQuery, MTPatternQuery, MTDateFilterQuery, MTMissingTranslationsQuery,
        MTContextQuery {

    MTSymbolQuery select(List<Long> ids);

    MTSymbolQuery selectByUUID(List<String> uuids);

    MTSymbolQuery select(MTList list);

    MTSymbolQuery selectAll();

    MTSymbolQuery selectUnused();

    MTSymbolQuery selectByNamedQuery(MTNamedQuery namedQuery);

    MTSymbolQuery selectByModels(MTModelHeader... models);

    MTSymbolQuery withTypes(SymbolType... types);

    MTSymbolQuery withLockedRevisions(boolean includeInitialRevisions);

    @Override
    MTSymbolQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    @Override
    MTSymbolQuery withChangesSince(Date date);

    @Override
    MTSymbolQuery withMissingTranslations();

    MTSymbolQuery withoutHomeModel();

    @Override
    MTSymbolQuery sort(MTQuery.SortColumn column, boolean ascending, MTLanguage language, Locale locale);

    MTSymbolQuery withCreators(MTUserHeader... creators);

    MTSymbolQuery withOwners(MTUserHeader... owners);

    MTSymbolQuery withGroups(MTGroupHeader... groups);

    MTSymbolQuery withLastModifiedBy(MTUserHeader... modifiedBy);

    MTSymbolQuery withAttributeValues(MTAttributeFilter attributeFilter);

    /** Keeps the values the documents are connected to. */
    MTSymbolQuery withDocuments(Document.DocumentID... documents);

    MTSymbolQuery withAttributeDataTypes(List<String> attributeDataTypes);

    MTSymbolQuery withAttributeTypeUUIDs(List<String> attributeTypes);

    @Override
    MTSymbolQuery storeContexts(MTQuery.ResultContext... contexts);

    /** Keeps only symbols in locked model revisions. */
    MTSymbolQuery inLockedModels(boolean includeRevisions);

    /** Stores the contexts, taken from locked model revisions. */
    @Override
    default MTSymbolQuery storeContextsLockedRevisions(boolean includeInitialRevisions,
            MTQuery.ResultContext... contexts) {
        return inLockedModels(includeInitialRevisions).storeContexts(contexts);
    }
}
