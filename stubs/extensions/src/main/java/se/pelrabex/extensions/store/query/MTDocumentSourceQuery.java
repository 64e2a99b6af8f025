// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;

/** Query for the documents of the registered document sources. */
public interface MTDocumentSourceQuery extends MTContextQuery, MTPatternQuery {

    MTDocumentSourceQuery selectAll();

    MTDocumentSourceQuery selectUnused();

    MTDocumentSourceQuery select(List<Document.DocumentID> ids);

    MTDocumentSourceQuery select(MTList list);

    /** The documents connected to the models or to symbols in them. */
    MTDocumentSourceQuery selectByModelsAndSymbols(MTModelHeader... models);

    /** The documents connected to the models. */
    MTDocumentSourceQuery selectByModels(Collection<MTModelHeader> models);

    /** The documents connected to the symbols. */
    MTDocumentSourceQuery selectBySymbols(Collection<MTSymbolHeader> symbols);

    /** Keeps documents of the sources. */
    MTDocumentSourceQuery withSources(Collection<DocumentSource> sources);

    /** Keeps documents the source's filter admits. */
    MTDocumentSourceQuery withFilter(DocumentFilter filter);

    @Override
    MTDocumentSourceQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    @Override
    MTDocumentSourceQuery storeContexts(MTQuery.ResultContext... contexts);

    @Override
    MTDocumentSourceQuery storeContextsLockedRevisions(boolean includeInitialRevisions, MTQuery.ResultContext... contexts);
}
