/*
 * Lazily loaded usage lists: for each source result, which models use it, looked up after a query
 * and kept for table cells to read. load lets one caller at a time run loadNow. loadNow asks the
 * subclass loadImpl for a map from source to targets and merges it into a shared map under a lock.
 * getValue reads that same map under the same lock. The two nested subclasses, one for symbols and
 * one for documents, resolve model contexts from the query result into model headers sorted by
 * title with comp.
 */
package se.pelrabex.mt.queries.ui.models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.mt.tools.text.AlphaNumComparator;

public abstract class UsagesData<Source, Target> {

    private final MTStore store;

    /**
     * True while a load runs. isLoaded reports the inverse, so it is also true before any load has
     * happened.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Entries from successive loads accumulate, and a later load replaces the list for any source
     * it returns again. Access is guarded by synchronizing on this map.
     */
    private final Map<Source, List<Target>> data = new HashMap<>();

    abstract Map<Source, List<Target>> loadImpl(List<Source> results,
            MTQueryResult queryResult);

    public UsagesData(MTStore store) {
        this.store = store;
    }

    MTStore getStore() {
        return store;
    }

    public boolean isLoaded() {
        return !loading.get();
    }

    /**
     * This method loads the lazy data. After this finished the
     * table/list should be updated (from EDT).
     *
     * @return <code>true</code> if the data was loaded,<code>false</code> if
     * loading is already running or nothing was loaded.
     */
    public boolean load(List<Source> results, MTQueryResult queryResult) {
        // A second caller during a running load gets false at once and does not wait for the
        // first.
        if (loading.compareAndSet(false, true)) {
            try {
                return loadNow(results, queryResult);
            } finally {
                loading.set(false);
            }
        }
        return false;
    }

    private boolean loadNow(List<Source> results, MTQueryResult queryResult) {
        if (store.getCurrentWorkspace() == null) {
            return false;
        }

        // An empty result list skips loadImpl and reports false.
        if (!results.isEmpty()) {
            synchronized (data) {
                data.putAll(loadImpl(results, queryResult));
            }
            return true;
        }

        return false;
    }

    public List<Target> getValue(Source result) {
        synchronized (data) {
            // Returns null for a source that has not been loaded yet.
            return data.get(result);
        }
    }

    public static class SymbolUsages extends UsagesData<MTSymbol, MTModelHeader> {

        public SymbolUsages(MTStore store) {
            super(store);
        }

        @Override
        Map<MTSymbol, List<MTModelHeader>> loadImpl(List<MTSymbol> results,
                MTQueryResult queryResult) {

            // Headers for all model contexts of the symbols are fetched in one query and indexed
            // by id, so usages resolves ids without further queries.
            Map<Long, MTModelHeader> models = new HashMap<>();
            getStore().getCurrentWorkspace().createQuery().models().
                    select(queryResult.getAvailableContexts(MTSymbol.class,
                            MTQuery.ResultContext.MODEL))
                    .execute().getHeaderIterator(MTModelHeader.class).
                    forEach(m -> models.put(m.getID(), m));
            return results.stream().collect(Collectors.toMap(Function.identity(),
                    s -> usages(s, queryResult, models), (headerList1,
                            headerList2) -> {
                        return Stream.concat(headerList1.stream(),
                                headerList2.stream())
                                .distinct()
                                .sorted((m1, m2) -> comp.compare(m1.getTitle(),
                                        m2.getTitle()))
                                .collect(Collectors.toList());
                    }));
        }

        private AlphaNumComparator comp = new AlphaNumComparator();

        private List<MTModelHeader> usages(MTSymbol symbol,
                MTQueryResult queryResult, Map<Long, MTModelHeader> models) {
            // Context ids for the symbol's id are mapped through the id index and sorted by title
            // with comp.
            return queryResult.getResultContexts(MTSymbol.class,
                    MTQuery.ResultContext.MODEL, symbol.getID()).stream().map(
                            models::get).sorted((m1,
                                    m2) -> comp.compare(m1.getTitle(),
                            m2.getTitle())).collect(Collectors.toList());
        }
    }

    public static class DocumentUsages extends UsagesData<Document,
            MTModelHeader> {

        public DocumentUsages(MTStore store) {
            super(store);
        }

        @Override
        Map<Document, List<MTModelHeader>> loadImpl(List<Document> results,
                MTQueryResult queryResult) {

            Map<Long, MTModelHeader> models = new HashMap<>();
            // Same lookup as for symbols, but through getIterator where the symbol variant uses
            // getHeaderIterator.
            getStore().getCurrentWorkspace().createQuery().models().
                    select(queryResult.getAvailableContexts(Document.class,
                            MTQuery.ResultContext.MODEL)).execute().
                    getIterator(MTModelHeader.class).
                    forEach(m -> models.put(m.getID(), m));
            // A document listed more than once in results has the same usages each time, so the
            // first entry is kept.
            return results.stream().collect(Collectors.toMap(Function.
                    identity(),
                    s -> usages(s, queryResult, models), (first, second) -> first));
        }

        private AlphaNumComparator comp = new AlphaNumComparator();

        private List<MTModelHeader> usages(Document document,
                MTQueryResult queryResult, Map<Long, MTModelHeader> models) {
            // Documents are looked up by getGlobalID, not by getID.
            return queryResult.getResultContexts(Document.class,
                    MTQuery.ResultContext.MODEL, document.getGlobalID()).
                    stream()
                    .map(models::get)
                    .sorted((m1,
                            m2) -> comp.compare(m1.getTitle(), m2.getTitle()))
                    .collect(Collectors.toList());
        }
    }
}
