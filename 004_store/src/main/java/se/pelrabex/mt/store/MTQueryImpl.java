/*
 * Builds, runs and saves compound store queries. A root query keeps one sub-query per result type
 * in queryMap. Each typed accessor returns the sub-query already registered for its type, or
 * builds a new one from this query, and execute runs every registered sub-query into one shared
 * result. serialize writes one element per map entry, naming the concrete query class and the
 * result type, and each sub-query then writes its own selection; the Element constructor rebuilds
 * the map through deserialize. The protected write and read helpers fix the text formats, mostly
 * pipe-joined lists and references by UUID, name or ID that are looked up again on load. Static
 * state, set by initialize and cleared by dispose, gives readers without a store argument their
 * store and supplies the tracked document sources.
 */
package se.pelrabex.mt.store;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.documents.Document.DocumentID;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStatus;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTAttributeServerFilter;
import se.pelrabex.extensions.store.query.MTAttributeTypeQuery;
import se.pelrabex.extensions.store.query.MTCategoryQuery;
import se.pelrabex.extensions.store.query.MTColorSchemeQuery;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTDocumentSourceQuery;
import se.pelrabex.extensions.store.query.MTDocumentTypeQuery;
import se.pelrabex.extensions.store.query.MTEntityPropertyQuery;
import se.pelrabex.extensions.store.query.MTImageQuery;
import se.pelrabex.extensions.store.query.MTLayerTypeQuery;
import se.pelrabex.extensions.store.query.MTListQuery;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPluginDataQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.store.query.MTStatusQuery;
import se.pelrabex.extensions.store.query.MTSubscriberQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.store.query.MTTimestampQuery;
import se.pelrabex.extensions.store.query.MTUserQuery;
import se.pelrabex.extensions.store.query.MTVariableQuery;
import se.pelrabex.extensions.store.query.MutablePublishProfileQuery;
import se.pelrabex.mt.server.QueryService;

/**
 * Serves both as the root query and as the base class of every typed sub-query. In a root the hook
 * methods hasSelection, executeSubQuery and serializeSubQuery do nothing, so only the sub-queries
 * held in queryMap contribute to results and to XML.
 */
public class MTQueryImpl extends AbstractMTImpl implements MTQuery {

    // queries mapped from result type
    private final Map<Class, MTQueryImpl> queryMap;
    /**
     * Shared by every query derived from this one, because the copy constructor takes it from the
     * other query. workspaceID and repoID read from it.
     */
    private final MTWorkspace workspace;
    /**
     * Passed on to model and symbol sub-queries, and used by deserialize to rebuild them. A root
     * built with a null collection passes that null along.
     */
    private final Collection<MTAttributeFilterType> attributeFilters;

    /**
     * Each instance creates its own state object, so a sub-query does not share state with the
     * query it was built from.
     */
    private final MTQuery.State state = new DefaultQueryState();

    /** The document sources of a document source query; null elsewhere, where the tracked ones serve. */
    private final Collection<DocumentSource> documentSources;

    /** The store of the open repository, for the readers that are not given one. */
    private static MTStoreImpl openStore;
    /**
     * Stays null when the store has no bundle context. getDocumentSources then returns an empty
     * list for queries that have no fixed sources.
     */
    private static ServiceTracker<DocumentSource, DocumentSource> documentSourceTracker;

    /**
     * Builds a root with an empty sub-query map and no fixed document sources, so
     * documentSources() and deserialize fall back to the tracked sources.
     */
    MTQueryImpl(MTStoreImpl store, MTWorkspace workspace, Collection<MTAttributeFilterType> attributeFilters) {
        super(store);
        this.queryMap = new HashMap<>();
        this.workspace = workspace;
        this.attributeFilters = attributeFilters;
        this.documentSources = null;
    }

    /**
     * Keeps the other query's fixed document sources, so a document source query stays bound to
     * the sources it was built with.
     */
    MTQueryImpl(Class resultType, MTQueryImpl other, Collection<MTAttributeFilterType> attributeFilters) {
        this(resultType, other, attributeFilters, other.documentSources);
    }

    /**
     * Passes on both the other query's attribute filters and its document sources.
     */
    MTQueryImpl(Class resultType, MTQueryImpl other) {
        this(resultType, other, other.attributeFilters);
    }

    /**
     * Copies the other query's map and then registers this instance under resultType. The new
     * query therefore sees every sub-query built before it plus itself, and a later accessor call
     * for resultType on it returns this instance. The copy is shallow: the other query's map is
     * left unchanged.
     */
    MTQueryImpl(Class resultType, MTQueryImpl other, Collection<MTAttributeFilterType> attributeFilters,
            Collection<DocumentSource> documentSources) {
        super(other.getStore());
        this.queryMap = new HashMap<>(other.queryMap);
        this.queryMap.put(resultType, this);
        this.workspace = other.workspace;
        this.attributeFilters = attributeFilters;
        this.documentSources = documentSources;
    }

    /**
     * Starts as an empty root and then fills queryMap from the stored sub-query elements. Each
     * sub-query is built with this half-filled root as its parent.
     */
    MTQueryImpl(MTStoreImpl store, MTWorkspace workspace, Collection<MTAttributeFilterType> attributeFilters, Element queryElement) {
        this(store, workspace, attributeFilters);
        deserialize(queryElement);
    }

    /**
     * Called when a repository opens: the readers without a store argument use this store, and
     * the document sources registered with its bundle context are tracked.
     */
    static synchronized void initialize(MTStoreImpl store) {
        // Closes any tracker left from an earlier initialize, so calling initialize twice does not
        // leave two trackers open.
        dispose();
        openStore = store;
        // The bundle context is checked first: without one no tracker is created, and only
        // openStore is set.
        if (store.getBundleContext() != null) {
            documentSourceTracker = new ServiceTracker<>(store.getBundleContext(), DocumentSource.class, null);
            // The tracker has to be opened before getServices reports any sources.
            documentSourceTracker.open();
        }
    }

    /**
     * Also called at the start of initialize. It is safe to call when nothing is open, because
     * each field is checked or simply overwritten.
     */
    static synchronized void dispose() {
        if (documentSourceTracker != null) {
            documentSourceTracker.close();
            documentSourceTracker = null;
        }
        openStore = null;
    }

    /**
     * Fixed sources, when this query has them, take precedence over the tracked ones. This matters
     * for a document source query rebuilt with a specific set of sources.
     */
    Collection<DocumentSource> getDocumentSources() {
        if (documentSources != null) {
            return documentSources;
        }
        // The static field is read once into a local, so a dispose running in between cannot null
        // it after the check. Having no tracker, or a null array, yields an empty list.
        ServiceTracker<DocumentSource, DocumentSource> tracker = documentSourceTracker;
        DocumentSource[] tracked = tracker == null ? null : tracker.getServices(new DocumentSource[0]);
        return tracked == null ? List.of() : Arrays.asList(tracked);
    }

    public State getState() {
        return state;
    }

    MTWorkspace getWorkspace() {
        return workspace;
    }

    @Override
    protected long workspaceID() {
        return this.workspace.getID();
    }

    @Override
    protected long repoID() {
        return this.workspace.getRepositoryID();
    }

    public Collection<MTAttributeFilterType> getAttributeFilters() {
        return attributeFilters;
    }

    /**
     * Returns a new root with the same store, workspace and attribute filters, but no sub-queries
     * and no fixed document sources. The current query and its map are not changed.
     */
    public MTQuery clear() {
        return new MTQueryImpl(getStore(), workspace, attributeFilters);
    }

    /**
     * Repeated calls on one query without a registered model sub-query each build a new sub-query
     * from this query. Only a query that already has one in its map returns the same instance.
     */
    @Override
    public MTModelQuery models() {
        if (queryMap.containsKey(MTModel.class)) {
            return (MTModelQueryImpl) queryMap.get(MTModel.class);
        } else {
            return new MTModelQueryImpl(this, attributeFilters);
        }
    }

    @Override
    public MTDocumentQuery documents() {
        if (queryMap.containsKey(MTDocument.class)) {
            return (MTDocumentQueryImpl) queryMap.get(MTDocument.class);
        } else {
            return new MTDocumentQueryImpl(this);
        }
    }

    @Override
    public MTSymbolQuery symbols() {
        if (queryMap.containsKey(MTSymbol.class)) {
            return (MTSymbolQueryImpl) queryMap.get(MTSymbol.class);
        } else {
            return new MTSymbolQueryImpl(this, attributeFilters);
        }
    }

    @Override
    public MTColorSchemeQuery colorSchemes() {
        if (queryMap.containsKey(MTColorScheme.class)) {
            return (MTColorSchemeQueryImpl) queryMap.get(MTColorScheme.class);
        } else {
            return new MTColorSchemeQueryImpl(this);
        }
    }

    public MutablePublishProfileQuery publishProfiles() {
        if (queryMap.containsKey(MutablePublishProfile.class)) {
            return (MutablePublishProfileQueryImpl) queryMap.get(MutablePublishProfile.class);
        } else {
            return new MutablePublishProfileQueryImpl(this);
        }
    }

    @Override
    public MTAttributeTypeQuery attributeTypes() {
        if (queryMap.containsKey(MTAttributeType.class)) {
            return (MTAttributeTypeQueryImpl) queryMap.get(MTAttributeType.class);
        } else {
            return new MTAttributeTypeQueryImpl(this);
        }
    }

    @Override
    public MTDocumentTypeQuery documentTypes() {
        if (queryMap.containsKey(MTDocumentType.class)) {
            return (MTDocumentTypeQueryImpl) queryMap.get(MTDocumentType.class);
        } else {
            return new MTDocumentTypeQueryImpl(this);
        }
    }

    @Override
    public MTLayerTypeQuery layerTypes() {
        if (queryMap.containsKey(MTLayerType.class)) {
            return (MTLayerTypeQueryImpl) queryMap.get(MTLayerType.class);
        } else {
            return new MTLayerTypeQueryImpl(this);
        }
    }

    @Override
    public MTListQuery lists() {
        if (queryMap.containsKey(MTList.class)) {
            return (MTListQueryImpl) queryMap.get(MTList.class);
        } else {
            return new MTListQueryImpl(this);
        }
    }

    @Override
    public MTImageQuery images() {
        if (queryMap.containsKey(MTImage.class)) {
            return (MTImageQueryImpl) queryMap.get(MTImage.class);
        } else {
            return new MTImageQueryImpl(this);
        }
    }

    @Override
    public MTVariableQuery variables() {
        if (queryMap.containsKey(MTVariable.class)) {
            return (MTVariableQueryImpl) queryMap.get(MTVariable.class);
        } else {
            return new MTVariableQueryImpl(this);
        }
    }

    @Override
    public MTTimestampQuery timestamps() {
        if (queryMap.containsKey(MTTimestamp.class)) {
            return (MTTimestampQueryImpl) queryMap.get(MTTimestamp.class);
        } else {
            return new MTTimestampQueryImpl(this);
        }
    }

    /**
     * pluginData and workspacePluginData look up the same MTPluginData key. Once either kind is
     * registered, both accessors return that one sub-query whatever its flag. Otherwise the
     * boolean chooses the kind built.
     */
    @Override
    public MTPluginDataQuery pluginData() {
        if (queryMap.containsKey(MTPluginData.class)) {
            return (MTPluginDataQueryImpl) queryMap.get(MTPluginData.class);
        } else {
            return new MTPluginDataQueryImpl(this, false);
        }
    }

    public MTPluginDataQuery workspacePluginData() {
        if (queryMap.containsKey(MTPluginData.class)) {
            return (MTPluginDataQueryImpl) queryMap.get(MTPluginData.class);
        } else {
            return new MTPluginDataQueryImpl(this, true);
        }
    }

    public MTUserQuery users() {
        if (queryMap.containsKey(MTUser.class)) {
            return (MTUserQueryImpl) queryMap.get(MTUser.class);
        } else {
            return new MTUserQueryImpl(this);
        }
    }

    /**
     * Follows the same lookup-or-create rule as the accessors above, written as a conditional
     * expression.
     */
    @Override
    public MTCategoryQuery categories() {
        return queryMap.containsKey(MTCategory.class) ? (MTCategoryQueryImpl) queryMap.get(MTCategory.class) : new MTCategoryQueryImpl(this);
    }

    @Override
    public MTStatusQuery statuses() {
        return queryMap.containsKey(MTStatus.class) ? (MTStatusQueryImpl) queryMap.get(MTStatus.class) : new MTStatusQueryImpl(this);
    }

    @Override
    public MTSubscriberQuery subscribers() {
        return queryMap.containsKey(MTSubscriber.class) ? (MTSubscriberQueryImpl) queryMap.get(MTSubscriber.class) : new MTSubscriberQueryImpl(this);
    }

    @Override
    public MTEntityPropertyQuery entityProperties() {
        return queryMap.containsKey(MTEntityProperty.class) ? (MTEntityPropertyQueryImpl) queryMap.get(MTEntityProperty.class) : new MTEntityPropertyQueryImpl(this);
    }

    /**
     * Keyed by the documents package's Document class, not by MTDocument, so this sub-query and
     * the one from documents() are held apart. A new one gets this query's fixed sources, or the
     * tracked sources when it has none.
     */
    @Override
    public MTDocumentSourceQuery documentSources() {
        return queryMap.containsKey(se.pelrabex.extensions.documents.Document.class)
                ? (MTDocumentSourceQueryImpl) queryMap.get(se.pelrabex.extensions.documents.Document.class)
                : new MTDocumentSourceQueryImpl(this, getDocumentSources());
    }

    /**
     * The values of this query, in its order, that the documents are connected to: the models or
     * symbols of the workspace, as context names them.
     */
    List<Long> connectedTo(Class resultType, MTQuery.ResultContext context, DocumentID... documents) {
        // Collects the union of context IDs over all given documents. Each server call's map
        // values are sets of IDs that are merged here, and a set keeps duplicates out. With no
        // documents the union is empty, so the result is empty.
        Set<Long> connected = new HashSet<>();
        for (DocumentID document : documents) {
            // Each document is loaded on its own, using its source and a one-element ID list, and
            // context.name() picks which kind of connection the server returns.
            service(QueryService.class).loadDocumentSourceContext(workspaceID(), document.getSource(),
                    List.of(document.getId()), context.name()).values().forEach(connected::addAll);
        }
        // Runs the whole query first and then keeps only the connected IDs, so the query's order
        // is kept. Example: the query gives [5, 3, 9] and the connected set is {9, 5}; retainAll
        // leaves [5, 9].
        List<Long> result = new ArrayList<>(execute().getIDs(resultType));
        result.retainAll(connected);
        return result;
    }

    /**
     * Only types whose sub-query reports a selection are returned. A registered sub-query with
     * nothing selected is left out, and the root itself, whose hasSelection is false, never
     * counts.
     */
    public Collection<Class> getResultTypes() {
        Set<Class> result = new HashSet();
        queryMap.entrySet().stream()
                .filter(entry -> entry.getValue().hasSelection())
                .forEach(entry -> result.add(entry.getKey()));
        return result;
    }

    /**
     * Every map entry writes into the same result object. A fresh root has an empty map, so it
     * returns an empty result, and the root's own executeSubQuery is never called through this
     * path.
     */
    public MTQueryResult execute() throws MTAccessException {
        MTQueryResultImpl result = new MTQueryResultImpl(getStore());
        queryMap.entrySet().stream()
                .forEach(entry -> entry.getValue().executeSubQuery(result));
        return result;
    }

    /**
     * Marked final so subclasses cannot change the container format. They only fill their own
     * element through serializeSubQuery.
     */
    public final void serialize(Element queryElement) {
        Document doc = queryElement.getOwnerDocument();
        // remove previous sub-queries
        Node child;
        // Existing children are removed first, so writing the same query into the same element
        // again replaces it instead of adding a second set of sub-queries.
        while ((child = queryElement.getFirstChild()) != null) {
            queryElement.removeChild(child);
        }
        // create new sub-queries
        for (Map.Entry<Class, MTQueryImpl> entry : queryMap.entrySet()) {
            Class resultType = entry.getKey();
            MTQueryImpl subQuery = entry.getValue();
            Class queryType = subQuery.getClass();
            Element subQueryElement = doc.createElement("sub-query");
            // Stores the runtime class of the sub-query, not the interface, so deserialize can
            // find that class's constructor reflectively.
            subQueryElement.setAttribute("query-type", queryType.getName());
            subQueryElement.setAttribute("result-type", resultType.getName());
            queryElement.appendChild(subQueryElement);
            // The element is appended before the sub-query writes its content, so the sub-query
            // element already has an owner document and a parent when child elements are added.
            subQuery.serializeSubQuery(subQueryElement);
        }
    }

    /**
     * Overridden by sub-queries that have something selected. It decides which types
     * getResultTypes reports.
     */
    protected boolean hasSelection() {
        return false;
    }

    /**
     * Called by execute on every registered sub-query with the one shared result. A sub-query that
     * does not override it adds nothing.
     */
    protected void executeSubQuery(MTQueryResultImpl result) {
    }

    /**
     * Receives the sub-query element already carrying its query-type and result-type attributes,
     * and adds selection data through the write helpers.
     */
    protected void serializeSubQuery(Element queryElement) {
    }

    /**
     * A null value writes no element, so readText later returns null for it. An empty string
     * writes an element with empty text, which the list readers turn into an empty list.
     */
    protected void writeText(Element parentElement, String elementName, String text) {
        if (text != null) {
            Element element = parentElement.getOwnerDocument().createElement(elementName);
            element.setTextContent(text);
            parentElement.appendChild(element);
        }
    }

    protected void writeBoolean(Element parentElement, String elementName, Boolean value) {
        if (value != null) {
            // Stored as "true" or "false". readBoolean parses it back.
            writeText(parentElement, elementName, Boolean.toString(value));
        }
    }

    protected void writeDate(Element parentElement, String elementName, Date value) {
        if (value != null) {
            // Stored as epoch milliseconds, for example 1000 for one second after the epoch.
            // readDate rebuilds the Date from that number.
            writeText(parentElement, elementName, Long.toString(value.getTime()));
        }
    }

    protected void writeMTList(Element parentElement, String elementName, MTList value) {
        if (value != null) {
            // Only the list script is stored. readMTList creates a new list from it on load, so
            // the stored list's identity is not kept.
            writeText(parentElement, elementName, value.getScript());
        }
    }

    protected void writeNamedQuery(Element parentElement, String elementName, MTNamedQuery value) {
        if (value != null) {
            // Stored by UUID. readNamedQuery resolves it against the query providers on load.
            writeText(parentElement, elementName, value.getUUID().toString());
        }
    }

    /**
     * Joins the values with "|" and adds no trailing separator: [1, 2, 3] becomes "1|2|3". An
     * empty list writes an empty element, which readLongList reads back as an empty list, not
     * null.
     */
    protected void writeLongList(Element parentElement, String elementName, List<Long> list) {
        if (list != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                sb.append(Long.toString(list.get(i)));
                if (i < list.size() - 1) {
                    sb.append("|");
                }
            }
            writeText(parentElement, elementName, sb.toString());
        }
    }

    /**
     * Uses the same pipe format as writeLongList. readStringList splits on "|", so an entry
     * containing "|" would come back as several entries.
     */
    protected void writeStringList(Element parentElement, String elementName, List<String> list) {
        if (list != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.get(i));
                if (i < list.size() - 1) {
                    sb.append("|");
                }
            }
            writeText(parentElement, elementName, sb.toString());
        }
    }

    /**
     * Models are stored by UUID. readModels queries the workspace with these UUIDs on load.
     */
    protected void writeModels(Element parentElement, String elementName, List<MTModelHeader> models) {
        if (models != null) {
            List<String> uuidList = new ArrayList();
            models.stream().forEach(model -> uuidList.add(model.getUUID()));
            writeStringList(parentElement, elementName, uuidList);
        }
    }

    /**
     * Users are stored by user name. readUsers matches these names against the server's user list.
     */
    protected void writeUsers(Element parentElement, String elementName, List<MTUserHeader> users) {
        if (users != null) {
            List<String> idList = new ArrayList();
            users.stream().forEach(user -> idList.add(user.getUserName()));
            writeStringList(parentElement, elementName, idList);
        }
    }

    /**
     * Groups are stored by UUID and matched against the current repository's group headers on
     * load.
     */
    protected void writeGroups(Element parentElement, String elementName, List<MTGroupHeader> groups) {
        if (groups != null) {
            List<String> idList = new ArrayList();
            groups.stream().forEach(group -> idList.add(group.getUUID()));
            writeStringList(parentElement, elementName, idList);
        }
    }

    /**
     * Document types are stored by UUID and resolved with a document type query on load.
     */
    protected void writeDocumentTypes(Element parentElement, String elementName, List<MTDocumentTypeHeader> types) {
        if (types != null) {
            List<String> uuidList = new ArrayList();
            types.stream().forEach(type -> uuidList.add(type.getUUID()));
            writeStringList(parentElement, elementName, uuidList);
        }
    }

    /**
     * Variables are stored by key and matched against the current repository's variables on load.
     */
    protected void writeVariables(Element parentElement, String elementName, List<MTVariable> variables) {
        if (variables != null) {
            List<String> keyList = new ArrayList();
            variables.stream().forEach(variable -> keyList.add(variable.getKey()));
            writeStringList(parentElement, elementName, keyList);
        }
    }

    /**
     * Subscribers are stored as numeric IDs in the long-list format. readSubscribers looks them up
     * again in the notification store.
     */
    protected void writeSubscribers(Element parentElement, String elementName, List<MTSubscriber> subscribers) {
        if (subscribers != null) {
            writeLongList(parentElement, elementName, subscribers.stream().map(MTSubscriber::getId).collect(Collectors.toList()));
        }
    }

    /**
     * Enum constants are stored by name. readSubscriberTypes turns them back with valueOf.
     */
    protected void writeSubscriberTypes(Element parentElement, String elementName, Collection<MTSubscriberQuery.SubscriberType> types) {
        if (types != null) {
            writeStringList(parentElement, elementName, types.stream().map(Enum::name).collect(Collectors.toList()));
        }
    }

    protected void writeNamedQueryList(Element parentElement, String elementName, List<MTNamedQuery> queries) {
        if (queries != null) {
            writeStringList(parentElement, elementName, queries.stream().map(query -> query.getUUID().toString()).collect(Collectors.toList()));
        }
    }

    /**
     * One "document-id" element per ID, naming its source, inside a "document-ids" element.
     */
    protected void writeDocumentIds(Element parentElement, List<DocumentID> ids) {
        // Ignores any element name and always writes "document-ids". readDocumentIds looks for the
        // same fixed names, and the source of each ID goes in an attribute because the ID text
        // alone does not say which source it belongs to.
        if (ids != null) {
            Element list = parentElement.getOwnerDocument().createElement("document-ids");
            for (DocumentID id : ids) {
                Element element = parentElement.getOwnerDocument().createElement("document-id");
                element.setAttribute("source", id.getSource());
                element.setTextContent(id.getId());
                list.appendChild(element);
            }
            parentElement.appendChild(list);
        }
    }

    /**
     * Sources are stored by ID. readDocumentSources selects the matching ones from the sources
     * available on load.
     */
    protected void writeDocumentSources(Element parentElement, String elementName, Collection<DocumentSource> sources) {
        if (sources != null) {
            writeStringList(parentElement, elementName, sources.stream().map(DocumentSource::getID).collect(Collectors.toList()));
        }
    }

    /**
     * Writes one "document-filter" element per filter, directly under the parent, with no wrapper
     * element. An empty collection writes nothing, so readDocumentFilters returns null for it.
     */
    protected void writeDocumentFilters(Element parentElement, Collection<DocumentFilter> filters) {
        if (filters != null) {
            for (DocumentFilter filter : filters) {
                Element element = parentElement.getOwnerDocument().createElement("document-filter");
                element.setAttribute("filter-type", filter.getFilterType().getID());
                element.setTextContent(filter.getFilterString());
                parentElement.appendChild(element);
            }
        }
    }

    /**
     * Stored by ID. readMetaDataType searches the sources' metadata types for it.
     */
    protected void writeMetaDataType(Element parentElement, String elementName, MetaDataType type) {
        if (type != null) {
            writeText(parentElement, elementName, type.getID());
        }
    }

    /**
     * Workflow states are stored by enum name.
     */
    protected void writeWorkflowStates(Element parentElement, String elementName, List<WorkflowState> states) {
        if (states != null) {
            List<String> nameList = new ArrayList();
            states.stream().forEach(s -> nameList.add(s.name()));
            writeStringList(parentElement, elementName, nameList);
        }
    }

    /**
     * Result contexts are stored by enum name, in the same format readContexts expects.
     */
    protected void writeContexts(Element parentElement, String elementName, List<MTQuery.ResultContext> contexts) {
        if (contexts != null) {
            List<String> nameList = new ArrayList();
            contexts.stream().forEach(s -> nameList.add(s.name()));
            writeStringList(parentElement, elementName, nameList);
        }
    }

    protected void writeLanguage(Element parentElement, String elementName, MTLanguage language) {
        if (language != null) {
            // Stored as "uuid|iso code", so readLanguage can fall back to the ISO code when no
            // current language has that UUID.
            writeText(parentElement, elementName, language.getUUID() + "|" + language.getLocale().getLanguageISOCode());
        }
    }

    protected void writeLocale(Element parentElement, String elementName, Locale locale) {
        if (locale != null) {
            // Uses a BCP 47 language tag, which Locale.forLanguageTag reads back in readLocale.
            writeText(parentElement, elementName, locale.toLanguageTag());
        }
    }

    /**
     * Stored by enum name. readSortColumn turns it back with valueOf.
     */
    protected void writeSortColumn(Element parentElement, String elementName, SortColumn sortColumn) {
        if (sortColumn != null) {
            writeText(parentElement, elementName, sortColumn.name());
        }
    }

    /**
     * Unlike the other writers this one has no null check, so callers must pass a collection,
     * possibly empty. Each filter becomes an "attribute-filter" element with its filter type ID
     * and attribute type UUID as attributes and the filter string as text.
     */
    protected void writeAttributeFilters(Element parentElement, Collection<MTAttributeFilter> filters) {
        filters.stream()
                .forEach(filter -> {
                    Element e = parentElement.getOwnerDocument().createElement("attribute-filter");
                    e.setAttribute("filter-type", filter.getFilterType().getFilterTypeID());
                    e.setAttribute("attribute-type", filter.getAttributeType().getUUID());
                    e.setTextContent(filter.getFilterString());
                    parentElement.appendChild(e);
                });
    }

    /**
     * elementName is evaluated as a relative XPath expression. A plain name selects the first
     * child element with that name in document order, and a missing element gives null. An invalid
     * expression also gives null.
     */
    protected static String readText(Element parentElement, String elementName) {
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            Element el = (Element) xpath.evaluate(elementName, parentElement, XPathConstants.NODE);
            return el == null
                    ? null
                    : el.getTextContent();
        } catch (XPathExpressionException ex) {
            return null;
        }
    }

    protected static Boolean readBoolean(Element parentElement, String elementName, Boolean defaultValue) {
        String text = readText(parentElement, elementName);
        if (text != null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case. Any other stored
            // text reads as false, not as the default.
            return Boolean.parseBoolean(text);
        }
        return defaultValue;
    }

    protected static Boolean readBoolean(Element parentElement, String elementName) {
        return readBoolean(parentElement, elementName, null);
    }

    protected static Date readDate(Element parentElement, String elementName) {
        String text = readText(parentElement, elementName);
        if (text != null) {
            // Long.parseLong throws NumberFormatException when the text is not a number.
            return new Date(Long.parseLong(text));
        }
        return null;
    }

    protected static MTList readMTList(MTRepository repository, Element parentElement, String elementName) {
        String script = readText(parentElement, elementName);
        if (script != null) {
            // Every call creates a new list in the repository with a random UUID, so reading the
            // same element twice gives two separate lists.
            MTList list = repository.createList(true, UUID.randomUUID().toString());
            // The stored script is passed through ListScriptUpdater before it is set. The list is
            // marked UI-generated.
            list.setScript(ListScriptUpdater.update(script));
            list.setUIGenerated(true);
            return list;
        }
        return null;
    }

    /**
     * Providers and their queries are scanned in order, and the first query whose UUID string
     * matches wins. A UUID that no provider offers gives null.
     */
    protected static MTNamedQuery readNamedQuery(Element parentElement, String elementName, Collection<MTQueryProvider> queryProviders) {
        String queryUUID = readText(parentElement, elementName);
        if (queryUUID != null) {
            for (MTQueryProvider provider : queryProviders) {
                for (MTNamedQuery query : provider.getQueries()) {
                    if (queryUUID.equals(query.getUUID().toString())) {
                        return query;
                    }
                }
            }
        }
        return null;
    }

    protected static List<Long> readLongList(Element parentElement, String elementName) {
        String text = readText(parentElement, elementName);
        if (text != null) {
            List<Long> result = new ArrayList();
            // Empty text gives an empty list and is not split, since splitting "" would give one
            // empty part that Long.parseLong would reject. Example: "4|7" gives [4, 7].
            if (!text.isEmpty()) {
                for (String part : text.split("\\|")) {
                    result.add(Long.parseLong(part));
                }
            }
            return result;
        }
        return null;
    }

    protected static List<String> readStringList(Element parentElement, String elementName) {
        String text = readText(parentElement, elementName);
        if (text != null) {
            List<String> result = new ArrayList();
            if (!text.isEmpty()) {
                // For the same reason the empty text check comes before the split here. Example:
                // "a|b" gives ["a", "b"], and "" gives an empty list.
                result.addAll(Arrays.asList(text.split("\\|")));
            }
            return result;
        }
        return null;
    }

    protected static List<MTModelHeader> readModels(MTWorkspace workspace, Element parentElement, String elementName) {
        List<String> uuidList = readStringList(parentElement, elementName);
        if (uuidList != null) {
            List<MTModelHeader> result = new ArrayList();
            // Builds a new query from the workspace to resolve the UUIDs. The result follows that
            // query's order, not the stored order, and UUIDs with no model are dropped.
            MTIterator<MTModelHeader> it = workspace.createQuery().models().selectByUUID(uuidList).execute().getHeaderIterator(MTModelHeader.class);
            while (it.hasNext()) {
                result.add(it.next());
            }
            return result;
        }
        return null;
    }

    protected static List<MTUserHeader> readUsers(MTStore store, Element parentElement, String elementName) {
        List<String> idList = readStringList(parentElement, elementName);
        if (idList != null) {
            List<MTUserHeader> result = new ArrayList();
            // Scans the server's users and keeps those whose name was stored, so the result
            // follows the server's order. Stored names with no user are dropped.
            for (MTUserHeader user : store.getServer().findUsers(false)) {
                if (idList.contains(user.getUserName())) {
                    result.add(user);
                }
            }
            return result;
        }
        return null;
    }

    protected static List<MTGroupHeader> readGroups(MTStore store, Element parentElement, String elementName) {
        List<String> idList = readStringList(parentElement, elementName);
        if (idList != null) {
            List<MTGroupHeader> result = new ArrayList();
            // Groups come from the current repository of the given store, and the result follows
            // the repository's order.
            for (MTGroupHeader group : store.getCurrentRepository().findGroupHeaders()) {
                if (idList.contains(group.getUUID())) {
                    result.add(group);
                }
            }
            return result;
        }
        return null;
    }

    protected static List<MTVariable> readVariables(MTStore store, Element parentElement, String elementName) {
        List<String> idList = readStringList(parentElement, elementName);
        if (idList != null) {
            List<MTVariable> result = new ArrayList();
            // The result follows the repository's order, and stored keys with no variable are
            // dropped.
            for (MTVariable variable : store.getCurrentRepository().findVariables()) {
                if (idList.contains(variable.getKey())) {
                    result.add(variable);
                }
            }
            return result;
        }
        return null;
    }

    protected static List<WorkflowState> readWorkflowStates(Element parentElement, String elementName) {
        List<String> nameList = readStringList(parentElement, elementName);
        return nameList == null
                ? null
                : nameList.stream()
                .map(name -> WorkflowState.valueOf(name))
                .collect(Collectors.toList());
    }

    protected static List<MTQuery.ResultContext> readContexts(Element parentElement, String elementName) {
        List<String> nameList = readStringList(parentElement, elementName);
        return nameList == null
                ? null
                : nameList.stream()
                .map(name -> MTQuery.ResultContext.valueOf(name))
                .collect(Collectors.toList());
    }

    protected static List<MTDocumentTypeHeader> readDocumentTypes(MTWorkspace workspace, Element parentElement, String elementName) {
        List<String> uuidList = readStringList(parentElement, elementName);
        if (uuidList != null) {
            List<MTDocumentTypeHeader> result = new ArrayList();
            // Resolved through a new document type query, in the same way as readModels.
            MTIterator<MTDocumentTypeHeader> it = workspace.createQuery().documentTypes().selectByUUID(uuidList).execute().getHeaderIterator(MTDocumentTypeHeader.class);
            while (it.hasNext()) {
                result.add(it.next());
            }
            return result;
        }
        return null;
    }

    /**
     * Uses the store set by initialize, so initialize must have run before this is called.
     */
    protected static List<MTUserHeader> readUsers(Element parentElement, String elementName) {
        return readUsers(openStore, parentElement, elementName);
    }

    protected static List<MTGroupHeader> readGroups(Element parentElement, String elementName) {
        return readGroups(openStore, parentElement, elementName);
    }

    protected static List<MTDocumentTypeHeader> readDocumentTypes(Element parentElement, String elementName) {
        // Resolves the types in the current workspace of the store set by initialize, not in the
        // workspace of the query being read.
        return readDocumentTypes(openStore.getCurrentWorkspace(), parentElement, elementName);
    }

    /**
     * Subscribers are stored by ID; IDs with no subscriber are dropped.
     */
    protected static List<MTSubscriber> readSubscribers(MTStore store, Element parentElement, String elementName) {
        List<Long> ids = readLongList(parentElement, elementName);
        return ids == null ? null : store.getNotificationStore().findSubscribers(ids);
    }

    protected static Collection<MTSubscriberQuery.SubscriberType> readSubscriberTypes(Element parentElement, String elementName) {
        List<String> names = readStringList(parentElement, elementName);
        // An unknown type name makes valueOf throw IllegalArgumentException.
        return names == null ? null : names.stream().map(MTSubscriberQuery.SubscriberType::valueOf).collect(Collectors.toList());
    }

    /**
     * Same rules as readNamedQuery, for a list: stored UUIDs no provider offers are dropped.
     */
    protected static List<MTNamedQuery> readNamedQueryList(Element parentElement, String elementName, Collection<MTQueryProvider> queryProviders) {
        List<String> uuids = readStringList(parentElement, elementName);
        // The result follows the order of the providers and their queries, not the stored order,
        // and a query listed by two providers appears twice.
        return uuids == null ? null : queryProviders.stream().flatMap(provider -> provider.getQueries().stream())
                .filter(query -> uuids.contains(query.getUUID().toString())).collect(Collectors.toList());
    }

    /**
     * Reads the models and symbols selections of a document source query.
     */
    protected static List<MTModelHeader> readModels(MTWorkspace workspace, Element parentElement) {
        return readModels(workspace, parentElement, "select-by-models");
    }

    protected static List<MTSymbolHeader> readSymbols(MTWorkspace workspace, Element parentElement) {
        List<String> uuids = readStringList(parentElement, "select-by-symbols");
        // Symbols are resolved through a new symbol query of the workspace, so unknown UUIDs are
        // dropped and the order is that of the query result.
        return uuids == null ? null : workspace.createQuery().symbols().selectByUUID(uuids).execute()
                .getHeaderIterator(MTSymbolHeader.class).stream().collect(Collectors.toList());
    }

    /**
     * IDs of a source that is not among the given ones are dropped.
     */
    protected static List<DocumentID> readDocumentIds(Element parentElement, Collection<DocumentSource> sources) {
        // Checks that the wrapper element exists. An existing but empty wrapper has empty text,
        // which is not null, so it yields an empty list.
        if (readText(parentElement, "document-ids") == null) {
            return null;
        }
        Set<String> sourceIDs = sources.stream().map(DocumentSource::getID).collect(Collectors.toSet());
        List<DocumentID> result = new ArrayList<>();
        // getElementsByTagName searches every descendant of the parent, not only those inside the
        // wrapper, so all "document-id" elements below parentElement count.
        NodeList nodes = parentElement.getElementsByTagName("document-id");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (sourceIDs.contains(element.getAttribute("source"))) {
                result.add(new DocumentID(element.getAttribute("source"), element.getTextContent()));
            }
        }
        return result;
    }

    protected static Collection<DocumentSource> readDocumentSources(Element parentElement, String elementName, Collection<DocumentSource> sources) {
        List<String> ids = readStringList(parentElement, elementName);
        // The result keeps the order of the available sources, and a stored ID with no matching
        // source is dropped.
        return ids == null ? null : sources.stream().filter(source -> ids.contains(source.getID())).collect(Collectors.toList());
    }

    /**
     * Filters whose filter type is not among filterTypes are dropped; null when none is stored.
     */
    protected static Collection<DocumentFilter> readDocumentFilters(Element parentElement, List<DocumentFilterType> filterTypes) {
        List<DocumentFilter> result = new ArrayList<>();
        // Like readDocumentIds, this searches all descendants, and the first filter type whose ID
        // matches creates each filter.
        NodeList nodes = parentElement.getElementsByTagName("document-filter");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            filterTypes.stream().filter(type -> type.getID().equals(element.getAttribute("filter-type"))).findFirst()
                    .ifPresent(type -> result.add(type.createFilter(element.getTextContent())));
        }
        // The null check uses the number of stored elements, not the result, so stored filters
        // that all lack a known type give an empty collection, not null.
        return nodes.getLength() == 0 ? null : result;
    }

    /**
     * The first metadata type of the sources with the stored ID.
     */
    protected static MetaDataType readMetaDataType(Element parentElement, String elementName, Collection<DocumentSource> sources) {
        String id = readText(parentElement, elementName);
        // Searches the sources in iteration order and takes the first metadata type with the
        // stored ID, or null when no source has one.
        return id == null ? null : sources.stream().flatMap(source -> source.getMetaDataTypes().stream())
                .filter(type -> id.equals(type.getID())).findFirst().orElse(null);
    }

    /**
     * The primitive default ensures a value is always returned, so unboxing the Boolean cannot
     * meet a null.
     */
    protected static boolean readBooleanObject(Element parentElement, String elementName, boolean defaultValue) {
        return readBoolean(parentElement, elementName, defaultValue);
    }

    /**
     * Whether the server's service offers a method of that name.
     */
    protected static boolean hasServiceMethod(Class<?> service, String methodName) {
        // getMethods includes inherited public methods. Only the name is compared, so any overload
        // with that name counts.
        return Arrays.stream(service.getMethods()).anyMatch(method -> method.getName().equals(methodName));
    }

    protected static MTLanguage readLanguage(MTStore store, Element parentElement, String elementName) {
        String text = readText(parentElement, elementName);
        if (text != null) {
            // The text is split into the UUID part and the ISO code part as written by
            // writeLanguage.
            String[] parts = text.split("\\|");
            String uuid = parts[0];
            for (MTLanguage lang : store.getCurrentLanguages()) {
                if (uuid.equals(lang.getUUID())) {
                    return lang;
                }
            }
            String iso = parts[1];
            for (MTLanguage lang : store.getCurrentLanguages()) {
                if (iso.equals(lang.getLocale().getLanguageISOCode())) {
                    return lang;
                }
            }
            // When neither the UUID nor the ISO code matches a current language, the store's
            // current language is used, so a stored language always reads as some language.
            return store.getCurrentLanguage();
        }
        return null;
    }

    protected static Locale readLocale(Element parentElement, String elementName) {
        String text = readText(parentElement, elementName);
        if (text != null) {
            // forLanguageTag does not throw on a malformed tag; it returns a locale built from
            // whatever parts it can read.
            return Locale.forLanguageTag(text);
        }
        return null;
    }

    protected static MTQuery.SortColumn readSortColumn(Element parentElement, String elementName) {
        String text = readText(parentElement, elementName);
        if (text != null) {
            // An unknown column name makes valueOf throw IllegalArgumentException.
            return MTQuery.SortColumn.valueOf(text);
        }
        return null;
    }

    protected static Collection<MTAttributeFilter> readAttributeFilters(MTWorkspace ws, Element parentElement, Collection<MTAttributeFilterType> filterTypes) {
        // Collected into a HashSet, so filters that are equal by equals collapse into one.
        Set<MTAttributeFilter> filters = new HashSet();
        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            NodeList filterNodes = (NodeList) xpath.evaluate("attribute-filter", parentElement, XPathConstants.NODESET);
            for (int i = 0; i < filterNodes.getLength(); i++) {
                String typeUUID = ((Element) filterNodes.item(i)).getAttribute("attribute-type");
                String filterId = ((Element) filterNodes.item(i)).getAttribute("filter-type");
                String filterString = ((Element) filterNodes.item(i)).getTextContent();
                // A filter is kept only when its filter type ID is known, its attribute type UUID
                // resolves in the workspace, and the type accepts that attribute type. Any other
                // filter is skipped silently.
                filterTypes.stream().filter(filterType -> filterType.getFilterTypeID().equals(filterId))
                        .findAny()
                        .ifPresent(filterType -> findAttributeType(ws, typeUUID)
                                .ifPresent(attrType -> {
                                    if (filterType.isApplicable(attrType)) {
                                        filters.add(filterType.createFilter(attrType, filterString));
                                    }
                                }));
            }
        } catch (XPathExpressionException ex) {
            // An XPath failure is only logged, and the filters collected so far are still
            // returned.
            Logger.getLogger(MTQueryImpl.class.getName()).log(Level.WARNING, "Failed to parse attribute filters from query xml.");
        }
        return filters;
    }

    /**
     * Only server filters that currently filter are turned into strings, each as
     * "filterTypeID:attributeTypeID:languageID:expression". Example: type "eq", attribute ID 12,
     * language ID 3 and expression "x" give "eq:12:3:x". The numeric attribute ID is used here,
     * not the UUID used in the XML.
     */
    protected Collection<String> generateAttributeFilterStrings(Collection<MTAttributeFilter> filters) {
        return filters.stream()
                .filter(MTAttributeFilter::isFiltering)
                .filter(filter -> filter instanceof MTAttributeServerFilter)
                .map(queryFilter -> queryFilter.getFilterType().getFilterTypeID()
                        + ":" + queryFilter.getAttributeType().getID()
                        + ":" + getStore().getCurrentLanguage().getID()
                        + ":" + ((MTAttributeServerFilter) queryFilter).getBooMExpression())
                .collect(Collectors.toSet());
    }

    /**
     * Resolves one UUID through a new attribute type query and takes the first match. An empty
     * iterator, or a null element, gives an empty Optional.
     */
    private static Optional<MTAttributeType> findAttributeType(MTWorkspace ws, String uuid) {
        MTIterator<MTAttributeType> it = ws.createQuery().attributeTypes().selectByUUID(Arrays.asList(uuid))
                .execute().getIterator(MTAttributeType.class);
        return it.hasNext() ? Optional.ofNullable(it.next()) : Optional.empty();
    }

    /**
     * Rebuilds sub-queries written by serialize. A sub-query whose class or constructor cannot be
     * resolved is logged and skipped, and the other sub-queries still load.
     */
    private void deserialize(Element queryElement) {
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            // The relative expression "sub-query" selects only direct child elements, which
            // matches what serialize writes.
            NodeList subQueryNodes = (NodeList) xpath.evaluate("sub-query", queryElement, XPathConstants.NODESET);
            for (int i = 0; i < subQueryNodes.getLength(); i++) {
                try {
                Element subQueryElement = (Element) subQueryNodes.item(i);
                // parseQueryType handles the stored class name, and the result type is loaded as
                // written.
                Class queryType = parseQueryType(subQueryElement.getAttribute("query-type"));
                Class resultType = Class.forName(subQueryElement.getAttribute("result-type"));
                // These checks use exact class equality, so a subclass of either query class does
                // not match.
                boolean hasAttributeFilters = queryType == MTModelQueryImpl.class
                        || queryType == MTSymbolQueryImpl.class;
                // The reflective constructor signature must match the concrete class. Model and
                // symbol queries take (MTQueryImpl, Collection, Element), all others take
                // (MTQueryImpl, Element). A new sub-query class that needs attribute filters must
                // be added to the check above, or getDeclaredConstructor fails.
                // Document source queries take (MTQueryImpl, Collection, Element) too, with the
                // document sources.
                boolean hasDocumentSources = queryType == MTDocumentSourceQueryImpl.class;
                // The choice of constructor and the choice of arguments must agree: a document
                // source query gets the sources, and a model or symbol query gets the attribute
                // filters.
                Constructor cons = hasAttributeFilters || hasDocumentSources
                        ? queryType.getDeclaredConstructor(MTQueryImpl.class, Collection.class, Element.class)
                        : queryType.getDeclaredConstructor(MTQueryImpl.class, Element.class);
                MTQueryImpl subQuery = hasAttributeFilters || hasDocumentSources
                        ? (MTQueryImpl) cons.newInstance(this, hasDocumentSources ? getDocumentSources() : attributeFilters, subQueryElement)
                        : (MTQueryImpl) cons.newInstance(this, subQueryElement);
                // Registers the rebuilt sub-query under its stored result type. If the same result
                // type appears twice, the later sub-query replaces the earlier one.
                queryMap.put(resultType, subQuery);
                } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        } catch (XPathExpressionException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex.getTargetException());
        }
    }

    /**
     * Replaces the prefix se.pelrabex.extender.store.impl with se.pelrabex.mt.store before
     * loading, so class names stored under that prefix resolve to classes of this package. Other
     * names load as they are.
     */
    private Class parseQueryType(String value) throws ClassNotFoundException {
        // support legacy impl names
        value = value.replace("se.pelrabex.extender.store.impl", "se.pelrabex.mt.store");
        return Class.forName(value);
    }

}
