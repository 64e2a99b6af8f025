package se.pelrabex.mt.documents.filters;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * Base of the document source's filter types. A filter type loads what its filters choose from in
 * init and drops it in dispose; its filters narrow a document query in apply.
 */
public abstract class AbstractFilterType implements DocumentFilterType {

    private final MTDocumentSource documentSource;

    protected AbstractFilterType(MTDocumentSource documentSource) {
        this.documentSource = documentSource;
    }

    @Override
    public MTDocumentSource getDocumentSource() {
        return documentSource;
    }

    public abstract void init();

    public abstract void dispose();

    @Override
    public abstract AbstractFilter createFilter();

    @Override
    public abstract AbstractFilter createFilter(String filterString);

    /**
     * A filter of this source. A fixed filter stays in the query builder: it cannot be removed.
     */
    public abstract static class AbstractFilter implements DocumentFilter {

        private final boolean fixed;

        protected AbstractFilter(boolean fixed) {
            this.fixed = fixed;
        }

        public abstract MTDocumentQuery apply(MTDocumentQuery query);

        @Override
        public boolean isRemovable() {
            return !fixed;
        }
    }
}
