/*
 * A saved search entity that keeps its query as an XML string, a cached parsed MTQuery, a column
 * selection, a sort column and one title per language. getQuery parses the stored XML into a
 * workspace query and narrows it to its first result type, and setQuery serializes a query back
 * into that XML. Each column-filter setter calls validateColumnIdFilterInvariant, so any non-null
 * filter includes the title column. Titles are written to XML by saveToXML and read back by
 * loadFromXML. The Configuration constructor and updateSearchConfig move the query XML and column
 * IDs to and from two configuration keys.
 */
package se.pelrabex.mt.queries.storage;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.configuration.Configuration;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.pluginutils.AbstractEntity;
import se.pelrabex.mt.pluginutils.EntityFactory;
import se.pelrabex.mt.pluginutils.EntityRoot;
import se.pelrabex.mt.queries.ui.ActionPriorityFilter;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.models.Column;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Instances sort by their current-language title, ignoring case.
 */
public class StoredQuery extends AbstractEntity implements EntityRoot, Comparable<StoredQuery> {

    public static final String ENTITY_KEY = "query";
    /**
     * Localized default title; the private setTitle compares against it to spot a title that was
     * never changed.
     */
    private static final String NEW_FILTER = Babel.getInstance().getString("QuerySidebarPanel.newFilter");
    private EntityFactory entityCache;
    private MTQuery query;
    /**
     * Maps a language UUID to the title in that language.
     */
    private final Map<String, String> titles = new HashMap<>();
    /**
     * Set by the two built-in constructors; saveToXML refuses to run while it is true.
     */
    private boolean fixed = false;
    private ActionPriorityFilter priorityFilter;
    private final List<Class> defaultQueryFilters = new ArrayList<>();
    private String icon;

    /**
     * Persisted form of the query; the query field is a cache built from it on demand.
     */
    @XmlElement
    private String queryXML;

    /**
     * Column IDs in display order, joined with ':'; null means no column filter.
     */
    @XmlElement
    private String columnIdFilter;

    /**
     * Holds the enum constant name of MTQuery.SortColumn, or null when unsorted.
     */
    @XmlElement
    private String sortColumn;

    @XmlElement
    private Long legacyId;

    public StoredQuery(MTStore store, MTPluginData data) {
        super(store, null, ENTITY_KEY);
        // Every current language starts with the default title before the stored data is loaded.
        store.getCurrentLanguages().stream().forEach(lang -> titles.put(lang.getUUID(), NEW_FILTER));
        load(data);
        // Parsing here means a broken stored query is logged as soon as the entity is created, not
        // on first use.
        this.getQuery(); // fill the cache
    }

    public StoredQuery(MTStore store, MTPluginData dummy, MTQuery query, String title) {
        super(store, null, ENTITY_KEY);
        load(dummy);
        this.setQuery(query);
        // Titles go straight into the map rather than through setTitle, so the default-title check
        // there does not apply.
        store.getCurrentLanguages().stream().forEach(lang -> titles.put(lang.getUUID(), title));
        this.fixed = true;
    }

    public StoredQuery(MTStore store, MTPluginData dummy, Configuration config) {
        super(store, null, ENTITY_KEY);
        load(dummy);
        // Titles go directly into the map for each current language, using the localized new-list
        // label.
        store.getCurrentLanguages().stream().forEach(lang -> titles.put(lang.getUUID(), Babel.getInstance().getString("QuerySidebar.newList")));
        this.fixed = true;
        // Both values are cast to String, so a non-String configuration value throws
        // ClassCastException; the query is not parsed until getQuery is called.
        queryXML = (String) config.get("search.query");
        columnIdFilter = (String) config.get("search.columnIds");
        this.validateColumnIdFilterInvariant();
    }

    public void updateSearchConfig(Configuration config) {
        // Writes back the same two keys the Configuration constructor reads.
        config.put("search.query", queryXML);
        config.put("search.columnIds", columnIdFilter);
    }

    public Optional<Long> getLegacyId() {
        return Optional.ofNullable(this.legacyId);
    }

    void setLegacyId(Long legacyId) {
        this.legacyId = legacyId;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public String getTitle() {
        return this.getTitle(this.getStore().getCurrentLanguage());
    }

    public String getTitle(MTLanguageHeader language) {
        // A null language gives an empty string; a language with no entry gives null.
        return language == null ? "" : titles.get(language.getUUID());
    }

    public void setTitle(String title) {
        this.setTitle(this.getStore().getCurrentLanguage(), title);
    }

    public void setTitle(MTLanguageHeader language, String title) {
        this.setTitle(language.getUUID(), title);
    }

    public void removeTitle(MTLanguageHeader language) {
        this.titles.remove(language.getUUID());
    }

    @Override
    public int compareTo(StoredQuery o) {
        // A null current-language title on the argument side makes compareToIgnoreCase throw
        // NullPointerException.
        return this.getTitle().compareToIgnoreCase(o.getTitle());
    }

    @Override
    public EntityFactory entityFactory() {
        // Created on first use and then reused for the life of this entity.
        if (this.entityCache == null) {
            this.entityCache = new EntityFactory(this);
        }
        return this.entityCache;
    }

    public MTQuery getQuery() {
        if (this.query == null) {
            if (this.queryXML != null && !this.queryXML.isEmpty()) {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // stored query XML never needs a DOCTYPE; refusing it blocks external entities
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    // The document's root element is handed to the current workspace, which builds
                    // the query from it.
                    Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(this.queryXML)));
                    this.query = this.getStore().getCurrentWorkspace().createQuery(doc.getDocumentElement());
                } catch (ParserConfigurationException | SAXException | IOException ex) {
                    // On a parse failure an empty workspace query is cached instead, and queryXML
                    // keeps the unparsable text.
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
                    this.query = this.getStore().getCurrentWorkspace().createQuery();
                }
            } else {
                this.query = this.getStore().getCurrentWorkspace().createQuery();
            }
            // The query is narrowed by its result type; for example, a query whose first result
            // type is the document type becomes query.documents().
            this.query = this.getTypedQuery(this.query);
        }
        return this.query;
    }

    public void setQuery(MTQuery query) {
        try {
            // The query writes itself into a fresh <query> root element, which is then rendered to
            // a string.
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element root = doc.createElement("query");
            doc.appendChild(root);
            // With a null query the stored XML is an empty <query/> element.
            if (query != null) {
                query.serialize(root);
            }
            final StringWriter sw = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
            this.queryXML = sw.toString();
        } catch (DOMException | ParserConfigurationException | TransformerException | TransformerFactoryConfigurationError ex) {
            // If serialization fails, queryXML keeps its earlier value while the cache below still
            // takes the new query.
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
        }
        // A null argument caches an empty workspace query, matching the empty XML written above.
        this.query = query == null ? this.getStore().getCurrentWorkspace().createQuery() : query;
    }

    /**
     * Get the function which tests and maps column IDs to numeric IDs for
     * ordering of columns.
     *
     * @return the filter function, or null if no column filter is set
     */
    public Function<String, Optional<Integer>> getColumnFilter() {
        if (this.columnIdFilter == null) {
            return null;
        }
        // The position in this list is the column's order; for a filter "a:b:c", "b" maps to
        // Optional.of(1) and "d" maps to Optional.empty().
        final List<String> columns = Arrays.asList(this.columnIdFilter.split(":")).stream().collect(Collectors.toList());
        return (String column) -> {
            int result = columns.indexOf(column);
            return result < 0 ? Optional.empty() : Optional.of(result);
        };
    }

    /**
     * Set the column filter. The filter is a function taking column ID and
     * mapping it to the position of the column in the new table, using
     * Optional.empty() when the column should be omitted.
     *
     * @param columns the currently available columns
     * @param newFilter the new filter function
     */
    public void setColumnFilter(List<String> columns, Function<String, Optional<Integer>> newFilter) {
        if (columns == null || columns.isEmpty()) {
            // With no columns to choose from, only the title column is kept.
            this.columnIdFilter = Column.TITLE.getId();
        } else {
            // Keeps the columns the function places and orders them by position; for columns [a,
            // b, c] with a→2, b→empty and c→0 this gives "c:a", and then the title ID is put in
            // front if it is missing.
            this.columnIdFilter = columns.stream()
                    .filter(id -> newFilter.apply(id).isPresent())
                    .sorted(Comparator.comparing(id -> newFilter.apply(id).orElse(Integer.MAX_VALUE)))
                    .collect(Collectors.joining(":"));
            this.validateColumnIdFilterInvariant();
        }
    }

    public void setColumnFilter(List<String> availableColumns) {
        // Every given column is kept in list order, and then the title column is added at the
        // front if it is missing.
        this.columnIdFilter = availableColumns.stream().collect(Collectors.joining(":"));
        this.validateColumnIdFilterInvariant();
    }

    /**
     * @return the sortColumn
     */
    public Optional<MTQuery.SortColumn> getSortColumn() {
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        return this.sortColumn == null ? Optional.empty() : Optional.of(MTQuery.SortColumn.valueOf(this.sortColumn));
    }

    /**
     * @param column the sortColumn to set
     */
    public void setSortColumn(Optional<MTQuery.SortColumn> column) {
        // An empty Optional clears the stored sort column to null.
        this.sortColumn = column.map(Enum::name).orElse(null);
    }

    public void copyValuesFrom(StoredQuery other) {
        // Titles are replaced wholesale; fixed, icon, priority filter, default filters and legacy
        // ID keep this instance's values.
        this.titles.clear();
        this.titles.putAll(other.titles);
        // The other instance's query object is shared, not cloned.
        this.query = other.query;
        this.columnIdFilter = other.columnIdFilter;
        this.sortColumn = other.sortColumn;
        this.validateColumnIdFilterInvariant();
    }

    public void copyColumnFilterFromList(MTList list) {
        // Maps list column IDs to this module's column IDs; for example "entity.modified_by"
        // becomes the last-modified column and "desc.Weight" becomes "attr.weight".
        this.columnIdFilter = list.getColumns().stream().map(id -> {
            switch (id) {
                case "entity.modified":
                case "entity.modified_by":
                    return Column.LAST_MODIFIED.getId();
                case "entity.created":
                    return Column.CREATED.getId();
                case "entity.owner":
                    return Column.OWNER.getId();
                case "id":
                case "entity.title":
                    return Column.TITLE.getId();
                default:
                    // The length check drops a bare "desc." that has no name after the prefix.
                    if (id.startsWith("desc.") && id.length() > 5) {
                        return "attr." + id.substring(5).toLowerCase();
                    } else {
                        // Unknown IDs map to null and are filtered out just below.
                        return null;
                    }
            }
        })
                .filter(id -> id != null)
                .collect(Collectors.joining(":"));
        this.validateColumnIdFilterInvariant();
    }

    public Optional<QueryBuilderFactory.QueryType> getResultType() {
        // An empty result-type set means the query has no type to report.
        if (this.getQuery().getResultTypes().isEmpty()) {
            return Optional.empty();
        }
        // Goes through getQuery, so the stored XML is parsed into the cache if needed. Only the
        // first result type is reported.
        return Optional.of(QueryBuilderFactory.QueryType.valueOf((Class) this.query.getResultTypes().iterator().next()));
    }

    public Optional<ActionPriorityFilter> getPriorityFilter() {
        return Optional.ofNullable(this.priorityFilter);
    }

    public void setPriorityFilter(ActionPriorityFilter priorityFilter) {
        this.priorityFilter = priorityFilter;
    }

    public List<Class> getDefaultQueryFilters() {
        // Callers get a read-only view; changes go through setDefaultQueryFilters, which copies
        // the given list.
        return Collections.unmodifiableList(this.defaultQueryFilters);
    }

    public void setDefaultQueryFilters(List<Class> defaultFilters) {
        this.defaultQueryFilters.clear();
        this.defaultQueryFilters.addAll(defaultFilters);
    }

    public Optional<Icon> getIcon(int size) {
        // The URL has the form "icon:t<size>/<name>"; for example, size 16 with icon "star" gives
        // "icon:t16/star".
        return Optional.ofNullable(this.icon)
                .map(i -> new HiDpiIcon(URLS.createURL(String.format("icon:t%s/%s", size, i))));
    }

    public void setIconName(String icon) {
        this.icon = icon;
    }

    // serialization
    @Override
    protected void saveToXML(XMLStreamWriter writer) throws XMLStreamException {
        if (this.fixed) {
            // Fixed queries are built in code, so saving one throws instead of writing it.
            throw new IllegalStateException("Cannot modify a fixed query");
        }
        // Writes only titles, as <titles> containing one <title value=… language=…/> element per
        // map entry.
        writer.writeStartElement("titles");
        for (Map.Entry<String, String> titleEntry : this.titles.entrySet()) {
            writer.writeStartElement("title");
            writer.writeAttribute("value", titleEntry.getValue());
            writer.writeAttribute("language", titleEntry.getKey());
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    @Override
    protected void loadFromXML(XMLEventReader reader) throws XMLStreamException {
        XMLEvent evt = null;
        // Every start element named "title" anywhere in the stream is read, and other elements are
        // skipped; a stored title replaces the seeded default for the same language.
        while (reader.hasNext()) {
            evt = reader.nextEvent();
            if (evt.isStartElement()) {
                switch (evt.asStartElement().getName().getLocalPart()) {
                    case "title":
                        // A title element missing either attribute gives a null attribute, so
                        // getValue throws NullPointerException.
                        String title = evt.asStartElement().getAttributeByName(QName.valueOf("value")).getValue();
                        String language = evt.asStartElement().getAttributeByName(QName.valueOf("language")).getValue();
                        this.titles.put(language, title);
                        break;
                    default:
                        break;
                }
            }
        }
        this.validateColumnIdFilterInvariant();
    }

    private MTQuery getTypedQuery(MTQuery query) {
        // Only the first result type decides the narrowing; a query with no result types, or a
        // type with no case below, is returned unchanged.
        if (!query.getResultTypes().isEmpty()) {
            Class resultType = (Class) query.getResultTypes().iterator().next();
            switch (QueryBuilderFactory.QueryType.valueOf(resultType)) {
                case ATTRIBUTE_TYPE:
                    return query.attributeTypes();
                case COLOR_SCHEME:
                    return query.colorSchemes();
                case DOCUMENT:
                    return query.documents();
                case DOCUMENT_TYPE:
                    return query.documentTypes();
                case IMAGE:
                    return query.images();
                case LAYER_TYPE:
                    return query.layerTypes();
                case LIST:
                    return query.lists();
                case MODEL:
                    return query.models();
                case PUBLISH_PROFILE:
                    return query.publishProfiles();
                case SYMBOL:
                    return query.symbols();
                case TIMESTAMP:
                    return query.timestamps();
                case VARIABLE:
                    return query.variables();
                case PLUGIN_DATA:
                    return query.pluginData();
            }
        }
        return query;
    }

    private void setTitle(String languageUUID, String title) {
        // a still-default title is replaced in every current language
        if (NEW_FILTER.equals(this.getTitle())) {
            this.getStore().getCurrentLanguages().stream().forEach(lang -> titles.put(lang.getUUID(), title));
        } else {
            this.titles.put(languageUUID, title);
        }
    }

    private void validateColumnIdFilterInvariant() {
        // Puts the title column ID in front whenever it is absent; for example "a:b" becomes
        // "<title>:a:b", an empty string becomes just "<title>", and null stays null.
        if (this.columnIdFilter != null && !Stream.of(this.columnIdFilter.split(":")).anyMatch(str -> str.equals(Column.TITLE.getId()))) {
            this.columnIdFilter = Column.TITLE.getId() + (this.columnIdFilter.isEmpty() ? "" : (":" + this.columnIdFilter));
        }
    }
}
