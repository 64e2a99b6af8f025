/*
 * Keeps stored queries for the current session as repository plugin data under the key "query". It
 * creates, saves, removes, finds and pins them, and builds fixed built-in queries. Every query
 * method reads the store through the session reference, so setSession must run first, and pinning
 * or saving the search query also needs setConfigStore. Lookups convert any static list whose UUID
 * no query has yet into a saved query and delete the list. Listeners are told after a save, a
 * remove or an import. On import, the language attributes in stored query XML are rewritten.
 * Pinned UUIDs and search settings share one QueryConfig written through the configuration store.
 */
package se.pelrabex.mt.queries.storage;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.configuration.Configuration;
import se.pelrabex.extensions.configuration.ConfigurationStore;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.plugin.MTDataPresenter;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTSortableQuery;
import se.pelrabex.mt.queries.actions.RemoveAction;
import se.pelrabex.mt.queries.actions.WorkflowRoleAction;
import se.pelrabex.mt.queries.builders.filters.WorkflowStateFilter;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.BrowserSidebarService;
import se.pelrabex.mt.queries.ui.models.Column;
import se.pelrabex.mt.repository.session.RepositorySession;

public class QueryDataProvider implements MTDataProvider {
    /**
     * Returned by getProviderUUID.
     */
    public static final UUID PROVIDER_UUID = UUID.fromString("93e42c60-8419-11e3-baa7-0800200c9a66");
    
    /**
     * UUID of the fixed documents query. getPinnedQueries always adds it to the pinned list and
     * isUnpinnable returns false for it.
     */
    private static final String DOCUMENTS_ID = "99f47d89-1bc5-40ff-bd10-53121642f101";
    /**
     * Guarded by its own monitor. The fire methods copy it before calling out, so a listener may
     * add or remove listeners during a callback.
     */
    private final List<QueryListener> listeners = new ArrayList<>();
    private final AtomicReference<ConfigurationStore> configStore = new AtomicReference<>();
    private final AtomicReference<RepositoryConfiguration> configuration = new AtomicReference<>();
    /**
     * Loaded in setConfigStore and replaced after each pin, unpin or search save. Empty means no
     * stored configuration yet, and the first write then creates a QueryConfig.
     */
    private Optional<Configuration> queryConfig = Optional.empty();
    /**
     * Set only by setBrowserService and never reset by this class.
     */
    private boolean isEditable = false;

    private final AtomicReference<RepositorySession> session = new AtomicReference<>();
    
    // <editor-fold defaultstate="collapsed" desc="Properties">
    
    public RepositorySession getSession() {
        return session.get();
    }

    protected void setSession(RepositorySession session) {
        this.session.set(session);
    }

    public RepositoryConfiguration getConfiguration() {
        return configuration.get();
    }
    
    protected void setConfiguration(RepositoryConfiguration configuration) {
        this.configuration.set(configuration);
    }
    
    protected void setConfigStore(ConfigurationStore configStore) {
        this.configStore.set(configStore);

        try {
            // A null result becomes empty. A failure only logs a warning and leaves queryConfig as
            // it was, while the store reference above is already set, so later writes still go
            // through.
            this.queryConfig = Optional.ofNullable(configStore.getConfiguration(QueryConfig.class.getName()));
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
    }
    
    protected void setBrowserService(BrowserSidebarService browserService) {
        // The service itself is not kept; only the fact that one was supplied is recorded.
        isEditable = true;
    }
    
    public void addListener(QueryListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }
        
    public void removeListener(QueryListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }
            
    @Override
    public UUID getProviderUUID() {
        return PROVIDER_UUID;
    }
    
    public void imported() {
        fireQueriesUpdated();
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Query Creation">
    
    public StoredQuery createQuery() {
        // Backed by new plugin data under the same "query" key that findQueries searches. The
        // default query selects all symbols, sorted by title ascending in the current language and
        // default locale. Needs a current repository and workspace.
        StoredQuery query = new StoredQuery(session.get().getStore(), session.get().getStore().getCurrentRepository().createPluginData(this, "query"));
        
        query.setQuery(session.get().getStore().getCurrentWorkspace().createQuery().symbols().selectAll().sort(MTQuery.SortColumn.TITLE, true, session.get().getStore().getCurrentLanguage(), Locale.getDefault()));
        return query;
    }
    
    public StoredQuery createQuery(MTQuery mtQuery, String title) {
        StoredQuery query = new StoredQuery(session.get().getStore(), session.get().getStore().getCurrentRepository().createPluginData(this, "query"));
        
        query.setQuery(mtQuery);
        // The same title is stored for every current language.
        getSession().getStore().getCurrentLanguages().forEach(lang -> query.setTitle(lang, title));
        return query;
    }
    
    public void saveQuery(StoredQuery query) {
        try {
            query.setQuery(query.getQuery()); // re-apply the query before saving
            query.save();
            fireQuerySaved(query);
        } catch (MTRemoteChangeException ex) {
            // Wrapped unchecked. No listener is notified when the save fails.
            throw new RuntimeException(ex);
        }
    }
    
    public void removeQuery(StoredQuery query) {
        try {
            // Removal comes first, so if it throws, the pin stays and no event fires. After
            // success, the UUID is dropped from the pinned list before listeners hear of it.
            query.remove();
            unpinQuery(query);
            fireQueryRemoved(query);
        } catch (MTRemoteChangeException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * The filter is tested against the uuid read from the raw stored text by isMatch, without
     * parsing XML, so data with no uuid field is left out. Lists converted at the end are appended
     * without this filter.
     */
    public List<StoredQuery> findQueries(Predicate<String> uuidFilter) {
        List<StoredQuery> result = new ArrayList<>();
        if (session.get().getStore().getCurrentRepository() != null) {
            for (se.pelrabex.extensions.store.MTPluginData data : session.get().getStore().getCurrentRepository().findPluginData(this, "query")) {
                if (session.get().getStore().getCurrentWorkspace() != null && isMatch(data.getTextContent(), uuidFilter)) {
                    result.add(new StoredQuery(session.get().getStore(), data));
                }
            }
            
            // Passing the found queries lets convertLists skip lists whose UUID is already a
            // query's. A converted list is saved as a query with the list's UUID and then deleted,
            // so later calls see it as plugin data.
            result.addAll(convertLists(result));
        }
        return result;
    }
    
    public List<StoredQuery> findQueries() {
        List<StoredQuery> result = new ArrayList<>();
        if (session.get().getStore().getCurrentRepository() != null) {
            for (se.pelrabex.extensions.store.MTPluginData data : session.get().getStore().getCurrentRepository().findPluginData(this, "query")) {
                // With no current workspace, no stored queries are returned and static lists are
                // not converted.
                if (session.get().getStore().getCurrentWorkspace() != null) {
                    result.add(new StoredQuery(session.get().getStore(), data));
                }
            }
            
            result.addAll(convertLists(result));
        }
        return result;
    }
    
    /**
     * Only the first occurrence is read, and only in this exact attribute order and quoting. For
     * example, text holding field-value name="uuid" value="abc" moves start past the opening
     * quote, finds the next quote, and tests "abc". Text without the marker gives false.
     */
    private boolean isMatch(String textContent, Predicate<String> uuidFilter) {
        String uuidMatch = "<field-value name=\"uuid\" value=\"";
        
        int start = textContent.indexOf(uuidMatch);
        
        if (start >= 0) {
            start += uuidMatch.length();
            int end = textContent.indexOf("\"", start);
            
            return uuidFilter.test(textContent.substring(start, end));
        }
        
        return false;
    }
    
    public List<MTList> findRelations() {
        // Without a current repository, a new empty list is returned.
        if (session.get().getStore().getCurrentRepository() != null) {
            return getSession().getStore().getCurrentRepository().findRelativeLists();
        }

        return new ArrayList<>();
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Default Queries">
    
    public StoredQuery createWorkflowQuery() {
        // Needs a current workspace. The query lists all models with title, revision, workflow
        // state and the four workflow-role columns.
        MTWorkspace ws = session.get().getStore().getCurrentWorkspace();
        StoredQuery workflow = createFixedQuery("0bed2852-a2cf-4523-9c83-6c7a80b85956", "FixedQuery.maintenance", ws.createQuery().models().selectAll());
        workflow.setColumnFilter(Arrays.asList(new String[] {
            Column.TITLE.getId(), Column.REVISION.getId(),
            Column.WORKFLOW_STATE.getId(), 
            Column.MAINTAINERS.getId(),
            Column.REVIEWERS.getId(),
            Column.APPROVERS.getId(),
            Column.SUBSCRIBERS.getId() 
        }));
        workflow.setIconName("workflow.png");
        // WorkflowRoleAction ranks HIGH and every other action LOW.
        workflow.setPriorityFilter((query) -> {
            if (query instanceof WorkflowRoleAction) {
                return MTQueryActionProvider.Priority.HIGH;
            } else {
                return MTQueryActionProvider.Priority.LOW;
            }
        });
        
        workflow.setDefaultQueryFilters(Arrays.asList(new Class[] {WorkflowStateFilter.class}));
        
        return workflow;
    }
    
    public StoredQuery createTrashCanQuery() {
        MTWorkspace ws = session.get().getStore().getCurrentWorkspace();
        // Selects symbols that are not in use, sorted by title through createFixedQuery.
        StoredQuery trashCan = createFixedQuery("bc943311-9b09-4587-8b74-4bd405604b91", "FixedQuery.trashCan", ws.createQuery().symbols().selectUnused());
        trashCan.setIconName("trash_open.png");
        trashCan.setColumnFilter(Arrays.asList(new String[] { 
            Column.TITLE.getId(), 
            Column.LAST_MODIFIED.getId(), 
            "attr.f21aef69-9772-49bd-b6c1-4f3e55fc3887"}));
        // RemoveAction ranks HIGH and every other action LOW.
        trashCan.setPriorityFilter((action) -> {
            if (action instanceof RemoveAction) {
                return MTQueryActionProvider.Priority.HIGH;
            } else {
                return MTQueryActionProvider.Priority.LOW;
            }
        });
        return trashCan;
    }
    
    /**
     * Returns an empty list without a workspace. Otherwise entries follow the add order: models,
     * objects and documents, then the optional trash can, workflow and subscribers, then document
     * types, document roots, attributes, and one query per data presenter.
     */
    public List<StoredQuery> createCommonFixedQueries(ProviderHelper providerHelper, boolean includeSpecial) {
        List<StoredQuery> result = new ArrayList<>();
        MTWorkspace ws = session.get().getStore().getCurrentWorkspace();
        if (ws != null) {
            result.add(createFixedQuery("915ff87d-cc37-4776-a7f1-516b58e966b6", "FixedQuery.models", ws.createQuery().models().selectAll()));
            result.add(createFixedQuery("7e23fbf4-61bf-45c1-8ae9-7249cce32c41", "FixedQuery.objects", ws.createQuery().symbols().selectAll()));
            result.add(createFixedQuery(DOCUMENTS_ID, "FixedQuery.documents", ws.createQuery().documentSources().selectAll()));

            if (includeSpecial) {
                result.add(createTrashCanQuery());
            }

            // The workflow query needs includeSpecial, a remote store, revisions enabled and the
            // MANAGE_WORKFLOW privilege. Because of short-circuiting, configuration is only read
            // when the first two hold.
            if (includeSpecial && session.get().getStore().isRemote() && configuration.get().isRevisionsEnabled() && session.get().getStore().getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW)) {
                result.add(createWorkflowQuery());
            }

            // Unlike the workflow query, subscribers do not depend on includeSpecial or on
            // revisions.
            if (session.get().getStore().isRemote() && session.get().getStore().getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW)) {
                result.add(createFixedQuery("51933418-f70c-4055-8d69-f0fcbd60ea45", "FixedQuery.subscribers", ws.createQuery().subscribers().selectAll()));
            }

            result.add(createFixedQuery("3efa64dd-1bab-4d7c-aa06-373afdc38f2f", "FixedQuery.documentTypes", ws.createQuery().documentTypes().selectAll()));
            // Document roots are variables of type mtDocumentRoot.
            result.add(createFixedQuery("91a6772f-83f6-4c70-82fa-c57686487130", "FixedQuery.documentRoots", ws.createQuery().variables().selectByTypes(Arrays.asList(new String[] {"mtDocumentRoot"}))));
            result.add(createFixedQuery("97d76385-72b4-4a15-b992-7c65fb1c981b", "FixedQuery.attributes", ws.createQuery().attributeTypes().selectAll()));
            providerHelper.getDataPresenters().forEach(presenter -> result.add(createFixedQuery(presenter)));
        }
        
        return result;
    }

    /**
     * With a stored config, the query is built from it. If that constructor throws, a fallback
     * selects all models with an empty title. Without a config, the default createQuery result is
     * returned and marked fixed. Each call creates new plugin data.
     */
    public StoredQuery createSearchQuery() {
        return queryConfig.map(config -> {
            MTPluginData dummy = session.get().getStore().getCurrentRepository().createPluginData(this, "query");
            
            try {
                return new StoredQuery(session.get().getStore(), dummy, config);
            } catch (Exception ex) {
                return new StoredQuery(session.get().getStore(), dummy, session.get().getStore().getCurrentWorkspace().createQuery().models().selectAll(), "");
            }
        }).orElseGet(() -> {
            StoredQuery query = createQuery();
            query.setFixed(true);
            return query;
        });
    }
    
    public void saveSearchQuery(StoredQuery query) {
        // Reuses the loaded config or makes one under the class name that setConfigStore reads
        // back. The same object holds the pinned list, so saving it stores both the search
        // settings and the pins.
        Configuration config = this.queryConfig.orElse(new QueryConfig(QueryConfig.class.getName()));
        query.updateSearchConfig(config);
        configStore.get().addConfiguration(config);
        queryConfig = Optional.of(config);
    }
    
    public List<String> getPinnedQueries() {
        // Pins are stored as one colon-joined string. For example, "a:b" gives [a, b] and then the
        // documents id is appended. An empty stored string yields one empty entry. The result is a
        // new, mutable list that callers change.
        List<String> pinned = queryConfig.map(config -> {
            List<String> result = new ArrayList<>();
            
            String s = (String) config.get(QueryConfig.PINNED_QUERIES);
            
            if (s != null) {
                result.addAll(Arrays.asList(s.split(":")));
            }
            
            return result;
        }).orElse(new ArrayList<>());
        
        if (!pinned.contains(DOCUMENTS_ID)) {
            pinned.add(DOCUMENTS_ID);
        }
        
        return pinned;
    }
    
    public void pinQuery(StoredQuery query) {
        pinQuery(query.getUUID());
    }
    
    /**
     * Since getPinnedQueries adds the documents id, the first write also persists it. For example,
     * with "a" stored, pinning b writes "a:<documents id>:b". A UUID that is already pinned causes
     * no write.
     */
    private void pinQuery(String uuid) {
        List<String> pinned = getPinnedQueries();
        
        if (!pinned.contains(uuid)) {
            Configuration config = this.queryConfig.orElse(new QueryConfig(QueryConfig.class.getName()));
            pinned.add(uuid);
            config.put(QueryConfig.PINNED_QUERIES, pinned.stream().collect(Collectors.joining(":")));
            configStore.get().addConfiguration(config);
            queryConfig = Optional.of(config);
        }
    }
    
    public void unpinQuery(StoredQuery query) {
        // Removes the first matching entry and writes back the rest. Unpinning the documents id
        // deletes it from the string, but the next read adds it again. Nothing is written if the
        // query was not pinned.
        List<String> pinned = getPinnedQueries();
        
        if (pinned.contains(query.getUUID())) {
            Configuration config = this.queryConfig.orElse(new QueryConfig(QueryConfig.class.getName()));
            pinned.remove(query.getUUID());
            config.put(QueryConfig.PINNED_QUERIES, pinned.stream().collect(Collectors.joining(":")));
            configStore.get().addConfiguration(config);
            queryConfig = Optional.of(config);
        }
    }
    
    public StoredQuery createDocumentQuery() {
        // Same UUID and title key as the documents entry in createCommonFixedQueries, so pin
        // checks match either one.
        return createFixedQuery(DOCUMENTS_ID, "FixedQuery.documents", session.get().getStore().getCurrentWorkspace().createQuery().documentSources().selectAll());
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Import">
    
    public byte[] replaceBinaryData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID) {
        // The language arguments are ignored. A null array stays null; otherwise a separate copy
        // is returned.
        byte[] bytes = data.getBinaryContent();
        return bytes == null ? null : Arrays.copyOf(bytes, bytes.length); // don't bother with transformations, just create a new instance...
    }

    public String replaceTextData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID) {
        // Only "query" data is rewritten. Other keys fall through to return the text unchanged.
        if (data.getKey().equals("query")) {
            // When the source language is still current, a title copy is added for the target
            // language and the original is kept. Otherwise the title is relabelled in place. For
            // example, a title en="X" moved to sv yields en and sv both "X" if en is current, else
            // only sv "X".
            boolean copyFromExisting = session.get().getStore().getCurrentLanguages().stream().anyMatch((lang) -> (lang.getUUID().equals(fromLangUUID)));

            try {
                boolean updated = false;

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Content with a DOCTYPE declaration fails to parse here, and the original text is
                // returned.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc = factory
                        .newDocumentBuilder()
                        .parse(new InputSource(new StringReader(data.getTextContent())));

                XPath xpath = XPathFactory.newInstance().newXPath();
                NodeList nl = (NodeList) xpath.evaluate("//entity/custom/titles/title", doc, XPathConstants.NODESET);

                for (int i = 0; i < nl.getLength(); i++) {
                    Element currentTitleElement = (Element) nl.item(i);

                    if (fromLangUUID.equals(currentTitleElement.getAttribute("language"))) {
                        if (copyFromExisting) {
                            Element parent = (Element) currentTitleElement.getParentNode();
                            Element newTitleElement = doc.createElement("title");
                            newTitleElement.setAttribute("language", toLangUUID);
                            newTitleElement.setAttribute("value", currentTitleElement.getAttribute("value"));
                            parent.appendChild(newTitleElement);
                        } else {
                            currentTitleElement.setAttribute("language", toLangUUID);
                        }

                        updated = true;
                    }
                }

                // Unchanged documents are returned as the original text rather than reserialized.
                return updated ? domToString(doc) : data.getTextContent();
            } catch (DOMException | IOException | ParserConfigurationException | SAXException | XPathExpressionException | TransformerException ex) {
                // After logging, control falls through and the original text is returned.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }

        }

        return data.getTextContent();
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Exports">
    
    public boolean hasData(MTCompleteModel model) {
        return false;
    }

    public Object createOrLoadData(MTStore store, MTCompleteModel model, Collection<MTPluginData> existing) {
        return null;
    }

    public boolean hasData(MTCompleteSymbol symbol) {
        return false;
    }

    public Object createOrLoadData(MTStore store, MTCompleteSymbol symbol, Collection<MTPluginData> existing) {
        return false;
    }

    public boolean hasData(MTDocument document) {
        return false;
    }

    public Object createOrLoadData(MTStore store, MTDocument document, Collection<MTPluginData> existing) {
        return null;
    }

    public void vertexAdded(MTCompleteVertex vertex) {
    }

    public void vertexRemoved(MTCompleteVertex vertex) {
    }

    public void edgeAdded(MTCompleteEdge edge) {
    }

    public void edgeRemoved(MTCompleteEdge edge) {
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Helpers">
    
    private synchronized List<StoredQuery> convertLists(List<StoredQuery> existingQueries) {
        // Synchronized so that concurrent lookups run their conversions one at a time. Lists whose
        // UUID already belongs to a query are skipped. Nothing is converted without a workspace.
        if (session.get().getStore().getCurrentWorkspace() == null) {
            return new ArrayList<>();
        }
        // Each remaining list goes through convertList. A RuntimeException there stops the stream,
        // but lists already converted stay saved and deleted.
        return session.get().getStore().getCurrentRepository().findStaticLists().stream().filter(list -> {
            return !existingQueries.stream().anyMatch(query -> query.getUUID().equals(list.getUUID()));
        }).map(list -> {
            return convertList(list);
        }).collect(Collectors.toList());
    }
    
    private StoredQuery convertList(MTList list) {
        // Starts from the default query only to get fresh plugin data and a title slot. The query
        // itself is replaced below.
        StoredQuery result = createQuery();
        
        session.get().getStore().getCurrentLanguages().stream().forEach(lang -> {
            result.setTitle(lang, list.getTitle(lang));
        });
        
        MTQuery query = session.get().getStore().getCurrentWorkspace().createQuery();
        
        MTLanguage lang = session.get().getStore().getCurrentLanguage();
        // UNCOMPILABLE lists are read as models. A result type outside these cases leaves the
        // workspace query with no selection or sort.
        switch (list.getResultType()) {
            case DOCUMENT:
                query = query.documents().select(list).sort(MTQuery.SortColumn.TITLE, true, lang, Locale.getDefault());
                break;
            case MODEL:
                query = query.models().select(list).sort(MTQuery.SortColumn.TITLE, true, lang, Locale.getDefault());
                break;
            case SYMBOL:
                query = query.symbols().select(list).sort(MTQuery.SortColumn.TITLE, true, lang, Locale.getDefault());
                break;
            case UNCOMPILABLE:
                query = query.models().select(list).sort(MTQuery.SortColumn.TITLE, true, lang, Locale.getDefault());
                break;
        }
        
        try {
            // The UUID and legacy id carry the list's identity over, so pins and later lookups
            // match. The query is saved before the list is removed, so a failed save leaves the
            // list in place.
            result.setUUID(list.getUUID());
            result.setLegacyId(list.getID());
            result.setQuery(query);
            result.copyColumnFilterFromList(list);
            result.save();
            list.remove();
        } catch (MTRemoteChangeException ex) {
            throw new RuntimeException(ex);
        }
        
        return result;
    }
    
    /**
     * Listeners are called outside the lock on a snapshot. An exception from one listener stops
     * the later ones.
     */
    private void fireQuerySaved(StoredQuery query) {
        List<QueryListener> list;
        
        synchronized (listeners) {
            list = new ArrayList<>(listeners);
        }
        
        for (QueryListener l : list) {
            l.querySaved(query);
        }
    }
    
    private void fireQueryRemoved(StoredQuery query) {
        List<QueryListener> list;
        
        synchronized (listeners) {
            list = new ArrayList<>(listeners);
        }
        
        for (QueryListener l : list) {
            l.queryRemoved(query);
        }
    }
    
    private void fireQueriesUpdated() {
        List<QueryListener> list;

        synchronized (listeners) {
            list = new ArrayList<>(listeners);
        }

        for (QueryListener l : list) {
            l.queriesUpdated();
        }
    }
    
    /**
     * Only sortable queries are sorted by title. The returned object overrides getUUID and
     * getTitle with fixed values: the UUID stays the same across calls, so pinned entries match,
     * and the title comes from the resource key whatever titles are stored. Nothing is saved here.
     */
    private StoredQuery createFixedQuery(String uuid, String langKey, MTQuery query) {
        if (query instanceof MTSortableQuery) {
            query = ((MTSortableQuery) query).sort(MTQuery.SortColumn.TITLE, true, session.get().getStore().getCurrentLanguage(), Locale.getDefault());
        }
        
        MTPluginData dummy = session.get().getStore().getCurrentRepository().createPluginData(this, "query");
        String title = Babel.getInstance().getString(langKey);
        
        return new StoredQuery(session.get().getStore(), dummy, query, title) {
            @Override
            public String getUUID() {
                return uuid;
            }

            @Override
            public String getTitle() {
                return title;
            }
        };
    }
    
    /**
     * The UUID is the presenter's provider UUID and the title is its plural type name. Unlike the
     * other fixed queries, the presenter's query is not sorted here.
     */
    private StoredQuery createFixedQuery(MTDataPresenter presenter) {
        MTQuery query = presenter.findContent(session.get().getStore().getCurrentRepository(), session.get().getStore().getCurrentWorkspace());
        MTPluginData dummy = session.get().getStore().getCurrentRepository().createPluginData(this, "query");
        return new StoredQuery(session.get().getStore(), dummy, query, presenter.getTypeNamePlural()) {
            @Override
            public String getUUID() {
                return presenter.getProvider().getProviderUUID().toString();
            }
        };
    }
    
    /**
     * Writes an XML declaration, no indentation and UTF-8 in the declaration. Text of expression,
     * valuePattern and pExpression elements is written as CDATA sections. With a StringWriter, the
     * encoding only names the charset; the result is a Java string.
     */
    private String domToString(Document doc) throws TransformerConfigurationException, TransformerException {
        StringWriter writer = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.CDATA_SECTION_ELEMENTS, "expression valuePattern pExpression");
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }
    
    // </editor-fold>

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isUnpinnable(StoredQuery query) {
        // A null query or a null UUID also counts as unpinnable. Only the documents query returns
        // false.
        return query == null || query.getUUID() == null || !query.getUUID().equals(DOCUMENTS_ID);
    }

    /**
     * A named key/value configuration. get synchronizes on the instance, while the other methods
     * rely on the synchronized map. getAll hands back that live map, so changes through it show up
     * here.
     */
    public static class QueryConfig implements Configuration {
        public static final String SEARCH_QUERY = "search.query";
        public static final String SEARCH_COLUMNS = "search.columnIds";
        public static final String PINNED_QUERIES = "sidebar.pinnedQueries";
        public static final String HAS_PINNED_DOCUMENTS = "sidebar.hasPinnedDocuments";

        private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
        private final String name;

        public QueryConfig(String name) {
            this.name = name;
        }

        // <editor-fold defaultstate="collapsed" desc="Tree Config Methods">
        
        @Override
        public synchronized Object get(String key) {
            return values.get(key);
        }

        public Object remove(String key) {
            return values.remove(key);
        }

        @Override
        public void put(String key, Object value) {
            values.put(key, value);
        }

        public boolean isEmpty() {
            return values.isEmpty();
        }

        public int size() {
            return values.size();
        }

        public String getConfigurationName() {
            return name;
        }

        public Map<String, Object> getAll() {
            return values;
        }
        
        // </editor-fold>
    }
}
