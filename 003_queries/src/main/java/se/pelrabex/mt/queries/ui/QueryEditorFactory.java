/*
 * Routes edit requests for queries and dynamic lists to sidebar services instead of editing in
 * place. getSupport wraps the object in a QuerySupport that records which kind it is, and
 * getEditor returns an editor whose startEdit opens it in the list, browser or relation sidebar.
 * The sidebars come in through the protected setters and must be set before startEdit needs them.
 */
package se.pelrabex.mt.queries.ui;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.queries.storage.StoredQuery;

/**
 * Editor factory for queries
 */
public class QueryEditorFactory implements EditorFactory {

    /**
     * Each sidebar sits in an AtomicReference so a value set on one thread is seen by startEdit on
     * another; get() returns null until set.
     */
    private final AtomicReference<ListSidebarService> listSidebar = new AtomicReference<>();
    private final AtomicReference<BrowserSidebarService> browserSidebar = new AtomicReference<>();
    private final AtomicReference<RelationSidebarService> relationSidebar = new AtomicReference<>();

    protected void setListSidebar(ListSidebarService sidebar) {
        listSidebar.set(sidebar);
    }

    protected void setBrowserSidebar(BrowserSidebarService sidebar) {
        browserSidebar.set(sidebar);
    }

    protected void setRelationSidebar(RelationSidebarService sidebar) {
        relationSidebar.set(sidebar);
    }

    /**
     * Checks MTQuery, then StoredQuery, then non-static MTList; anything else gets a support with
     * all fields null, which reports not supporting.
     */
    public EditSupport getSupport(Object toEdit, String requestedContext) {
        if (toEdit instanceof MTQuery) {
            return new QuerySupport(null, (MTQuery)toEdit, null, requestedContext);
        }
        if (toEdit instanceof StoredQuery) {
            return new QuerySupport((StoredQuery)toEdit, null, null, requestedContext);
        }
        if (toEdit instanceof MTList && !((MTList)toEdit).isStatic()) {
            return new QuerySupport(null, null, (MTList)toEdit, requestedContext);
        }
        // Did not support this type of query
        return new QuerySupport(null, null, null, requestedContext);
    }

    public UUID getUUID() {
        // Fixed identifier for this factory.
        return UUID.fromString("55288dbd-cca8-4ad6-acc3-bee68303f01b");
    }

    public String getName() {
        return "Query editor";
    }

    public Editor getEditor(EditSupport support) {
        // Only a supporting QuerySupport gets an editor; anything else throws.
        if (support instanceof QuerySupport && support.isSupporting()) {
            return new Editor() {
                public void startEdit(EditSupport support, int x, int y) {
                    QuerySupport qs = (QuerySupport)support;
                    // Plain queries go to the list sidebar; fixed stored queries to the browser
                    // sidebar; other stored queries to the list sidebar with their context; what
                    // is left is a list for the relation sidebar.
                    if (qs.getQuery() != null) {
                        listSidebar.get().openQuery(qs.getQuery(), qs.getContext());
                    } else if (qs.getStoredQuery() != null) {
                        if (qs.getStoredQuery().isFixed()) {
                            browserSidebar.get().editQuery(qs.getStoredQuery());
                        } else {
                            listSidebar.get().openStoredQuery(qs.getStoredQuery(), qs.getContext());
                        }
                    } else {
                        relationSidebar.get().openRelation(qs.getRelation());
                    }
                }

                // Editing happens in the sidebars, so this editor holds no editing state and
                // stopping always succeeds.
                public boolean isEditing() {
                    return false;
                }

                public void cancelEdit() {
                }

                public boolean stopEdit() {
                    return true;
                }

                public void stopAll() {

                }
            };
        }
        throw new IllegalArgumentException("Unsupported editor");
    }

    private static class QuerySupport implements EditSupport {

        private final StoredQuery storedQuery;
        private final MTQuery query;
        private final MTList list;
        private final String context;

        public QuerySupport(StoredQuery storedQuery, MTQuery query, MTList list, String context) {
            this.storedQuery = storedQuery;
            this.query = query;
            this.list = list;
            this.context = context;
        }

        @Override
        public boolean isSupporting() {
            // True when one of the three targets was set.
            return storedQuery != null || query != null || list != null;
        }

        public SupportReason getReason() {
            return SupportReason.Class;
        }

        public String getContext() {
            return context;
        }

        public MTQuery getQuery() {
            return query;
        }

        public MTList getRelation() {
            return list;
        }

        public StoredQuery getStoredQuery() {
            return storedQuery;
        }
    }
}
