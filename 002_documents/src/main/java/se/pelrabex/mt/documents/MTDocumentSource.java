/*
 * Adapts an MT store, reached through a repository session, into a generic document source: it
 * groups metadata types for display, turns filters into store queries, wraps store documents as
 * Document objects, and creates, saves and removes them. activate must run after setSession,
 * because it registers listeners on the store taken from the session, and deactivate needs
 * setCacheControl to have run, because it clears caches through that control. Store document
 * events are rewrapped and passed on to registered DocumentSourceListeners. Variable events of
 * type "mtDocumentRoot" go to the "mt.link" metadata type.
 */
package se.pelrabex.mt.documents;

import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.DocumentSourceListener;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataGroup;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.event.DocumentChangeEvent;
import se.pelrabex.extensions.store.event.MTDocumentListener;
import se.pelrabex.extensions.store.event.MTVariableListener;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.documents.filters.AbstractFilterType;
import se.pelrabex.mt.documents.filters.PatternFilter;
import se.pelrabex.mt.documents.metadata.LastModifiedType;
import se.pelrabex.mt.documents.metadata.LinkType;
import se.pelrabex.mt.documents.metadata.MTMetaData;
import se.pelrabex.mt.documents.metadata.TitleType;
import se.pelrabex.mt.repository.session.RepositorySession;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.functional.Switch;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class MTDocumentSource implements DocumentSource {

    private static final Object COUNTER_LOCK = new Object();
    private static int callCount = 0;
    private static int totalLoaded = 0;

    private static final String ID = "mt.documents";
    /**
     * Loaded once per instance; getString throws MissingResourceException if a key is absent from
     * the bundle.
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");
    /**
     * Holds the DocumentSourceListeners that the store listener built in createUpdateListener
     * notifies on each add, remove or change.
     */
    private final EventListenerList listeners = new EventListenerList();

    /**
     * Assigned only in activate, so every method that reads metadata needs activation to have
     * happened first.
     */
    private MTMetaData metaData;
    /**
     * Filled by setSession; getStore dereferences it, so any store access before setSession throws
     * NullPointerException.
     */
    private final AtomicReference<RepositorySession> session = new AtomicReference<>();
    private MTDocumentListener updateListener;
    private MTVariableListener variableListener;
    private final AtomicReference<RepositoryConfiguration> configuration = new AtomicReference<>();
    private final AtomicReference<DocumentCacheControl> cacheControl = new AtomicReference<>();

    /**
     * The metadata is created before the listeners are registered, so events arriving right away
     * can already wrap documents. Both listeners are kept in fields so that deactivate removes the
     * same instances.
     */
    protected void activate(final ComponentContext ctx) {
        this.metaData = new MTMetaData(this);
        this.getStore().addMTDocumentListener(
                this.updateListener = this.createUpdateListener());
        this.getStore().addVariableListener(
                this.variableListener = this.createVariableListener());
    }

    /**
     * Listeners are removed before the metadata is disposed, so no store event can reach disposed
     * metadata afterwards.
     */
    protected void deactivate(final ComponentContext ctx) {
        this.getStore().removeMTDocumentListener(this.updateListener);
        this.getStore().removeVariableListener(this.variableListener);
        this.metaData.dispose();
        this.cacheControl.get().clearCaches();
    }

    public MTMetaData getMetaData() {
        return this.metaData;
    }

    public RepositorySession getSession() {
        return this.session.get();
    }

    public MTStore getStore() {
        return this.session.get().getStore();
    }

    public RepositoryConfiguration getConfiguration() {
        return this.configuration.get();
    }

    protected void setConfiguration(final RepositoryConfiguration configuration) {
        this.configuration.set(configuration);
    }

    protected void setSession(final RepositorySession session) {
        this.session.set(session);
    }

    protected void setCacheControl(final DocumentCacheControl cacheControl) {
        this.cacheControl.set(cacheControl);
    }

    @Override
    public String getID() {
        return MTDocumentSource.ID;
    }

    @Override
    public URL getIcon() {
        // Absolute classpath resource; getResource returns null if it is not packaged.
        return this.getClass().getResource("/2c8-docs.png");
    }

    @Override
    public String getTitle() {
        return this.langBundle.getString("MTDocumentSource.title");
    }

    public Color getColor() {
        return UIColorScheme.BRAND_GRAY;
    }

    public List<DocumentFilterType> getFilterTypes() {
        return this.metaData.filters();
    }

    public List<MetaDataType<? extends MetaData<?>>> getMetaDataTypes() {
        return this.metaData.types();
    }

    /**
     * Maps a group key to a group with its own ID, localized title and icon. The key "managed"
     * produces the ID "mt.documents.editor". Any other key not listed throws
     * IllegalArgumentException.
     */
    private MetaDataGroup createGroup(final String group,
            final boolean defaultGroup) {
        switch (group) {
            case "general":
                return MetaDataGroup.createGroup(
                        "mt.documents.general",
                        this.langBundle.getString("MTDocumentSource.groups.general.title"),
                        URLS.createURL("icon:t32/document_empty.png")).
                        setDefaultGroup(defaultGroup);
            case "types":
                return MetaDataGroup.createGroup(
                        "mt.documents.types",
                        this.langBundle.getString("MTDocumentSource.groups.types.title"),
                        URLS.createURL("icon:t32/tag.png")).
                        setDefaultGroup(defaultGroup);
            case "permissions":
                return MetaDataGroup.createGroup(
                        "mt.documents.permissions",
                        this.langBundle.getString("MTDocumentSource.groups.permissions.title"),
                        URLS.createURL("icon:t32/lock_options.png")).
                        setDefaultGroup(defaultGroup);
            case "managed":
                return MetaDataGroup.createGroup(
                        "mt.documents.editor",
                        this.langBundle.getString("MTDocumentSource.groups.managed.title"),
                        URLS.createURL("icon:t32/edit.png")).
                        setDefaultGroup(defaultGroup);
            default:
                throw new IllegalArgumentException(
                        "The group {" + group + "} is not recognized.");
        }
    }

    /**
     * A document counts as managed only if its "mt.source" metadata holds an MTDocument whose
     * content source is "MANAGED"; missing metadata gives false, while data of another type would
     * fail the cast.
     */
    public List<MetaDataGroup> getMetaDataGroups(final Document document) {
        final boolean isManaged = document.getMetaData("mt.source").
                map(source -> source.getData()).
                map(MTDocument.class::cast).
                map(mtDoc -> mtDoc.getContentSource().equals("MANAGED")).
                orElse(false);

        // Sequential reduce that folds the types into the group; the combiner only matters for
        // parallel streams. The link type is left out of managed documents, and General is the
        // default group only when the document is not managed.
        final MetaDataGroup general = this.metaData.types("general").
                stream().reduce(this.createGroup("general", !isManaged),
                        (group, metaType) -> {
                            if (isManaged && metaType instanceof LinkType) {
                                return group;
                            }
                            return group.addMetaDataType(metaType);
                        },
                        (a, b) -> a);
        final MetaDataGroup types = this.metaData.types("types").
                stream().reduce(this.createGroup("types", false),
                        (group, metaType) -> group.addMetaDataType(metaType),
                        (a, b) -> a);
        // Carries the ID of the type added in the previous reduce step; the empty start value
        // matches neither trigger ID, so the first type never gets a separator.
        final AtomicReference<String> lastID = new AtomicReference<>("");

        final MetaDataGroup permissions = this.metaData.types("permissions").
                stream().reduce(this.createGroup("permissions", false),
                        (group, metaType) -> {
                            // A separator goes before a type when the previous one was
                            // "mt.lastModified" or "mt.group". For types [mt.lastModified,
                            // mt.group, X] the result is lastModified, separator, group,
                            // separator, X.
                            final boolean addSeparator = lastID.get().equals("mt.lastModified") || lastID.get().equals("mt.group");
                            MetaDataGroup result;
                            if (addSeparator) {
                                result = group.addSeparator();
                            } else {
                                result = group;
                            }

                            result = result.addMetaDataType(metaType);
                            lastID.set(metaType.getID());
                            return result;
                        },
                        (a, b) -> a);
        final MetaDataGroup managed = this.metaData.types("managed").
                stream().reduce(this.createGroup("managed", isManaged),
                        (group, metaType) -> group.addMetaDataType(metaType),
                        (a, b) -> a);
        // For managed documents the editor group comes first and is the default.
        if (isManaged) {
            return Arrays.asList(managed, general, types, permissions);
        }
        return Arrays.asList(general, types, permissions);
    }

    /**
     * A null search space makes the other overload select every document.
     */
    public List<String> getDocumentIDs(final Collection<DocumentFilter> filters,
            final MetaDataType orderBy, final boolean ascendingOrder) {
        return this.getDocumentIDs(null, filters, orderBy, ascendingOrder);
    }

    public List<String> getDocumentIDs(final Collection<String> searchSpace,
            final Collection<DocumentFilter> filters,
            final MetaDataType orderBy,
            final boolean ascendingOrder) {
        // Null or a TitleType sorts by title, a LastModifiedType sorts by last modified, and any
        // other type falls back to title.
        final MTQuery.SortColumn column
                = (MTQuery.SortColumn) Switch.on(orderBy).
                        caseIsNull(MTQuery.SortColumn.TITLE).
                        caseIs(TitleType.class, type -> MTQuery.SortColumn.TITLE).
                        caseIs(LastModifiedType.class, type -> MTQuery.SortColumn.LAST_MODIFIED).
                        getDefault(MTQuery.SortColumn.TITLE);
        // Each builder call's result is assigned back to query, so every later step works on the
        // latest query.
        MTDocumentQuery query = this.getStore().getCurrentWorkspace().createQuery().
                documents();
        if (searchSpace == null) {
            query = query.selectAll();
        } else {
            // The search space is copied into a list for selectByUUID; its entries are treated as
            // UUID strings.
            query = query.selectByUUID(new ArrayList<>(searchSpace));
        }

        // Title sorting uses the store's current language plus the JVM default locale for
        // collation.
        query = query.sort(
                column, ascendingOrder, this.getStore().getCurrentLanguage(),
                Locale.getDefault()
        );

        // The filters must not be null. Inactive filters are skipped; a PatternFilter becomes a
        // pattern clause, and any other filter must be an AbstractFilterType.AbstractFilter, or
        // the cast throws ClassCastException.
        for (final DocumentFilter filter : filters) {
            if (!filter.isFiltering()) {
                continue;
            }
            if (filter instanceof PatternFilter) {
                final PatternFilter pf = (PatternFilter) filter;
                query = query.withPattern(
                        pf.getFilterString(), pf.getLanguage(),
                        pf.isExactMatch(), pf.isIgnoreCase()
                );
            } else {
                query = ((AbstractFilterType.AbstractFilter) filter).apply(query);
            }
        }

        // Returns the string IDs of the matching MTDocument results in the sorted order.
        return query.execute().getStringIDs(MTDocument.class);
    }

    /**
     * Looks the IDs up in the current workspace, drops duplicate MTDocuments by equals while
     * keeping iterator order, and wraps each one through createDocument.
     */
    public List<Document> getDocuments(final List<String> ids,
            final Collection<? extends MetaDataType<?>> columns) {
        return this.getStore().getCurrentWorkspace().createQuery().
                documents().
                selectByUUID(ids).
                execute().
                getIterator(MTDocument.class).
                stream().
                distinct().
                map(this::createDocument).
                collect(Collectors.toList());
    }

    @Override
    public boolean isSettingsEditable() {
        return false;
    }

    @Override
    public JComponent getEditorComponent(final Consumer<String> callback,
            final String current) {
        return null;            //Settings not editable
    }

    @Override
    public synchronized void initialize(final String settingsOrEmpty) {
        this.metaData.init();
    }

    /**
     * Metadata is disposed and rebuilt on a SwingWorker background thread. The synchronized lock
     * covers only scheduling, not that work. done runs on the event dispatch thread, where get
     * rethrows any background failure wrapped in a RuntimeException.
     */
    @Override
    public synchronized void update(final String settings) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                MTDocumentSource.this.metaData.dispose();
                MTDocumentSource.this.metaData.init();
                return null;
            }

            @Override
            protected void done() {
                try {
                    this.get();
                } catch (final Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * A new anonymous Creator is built on each call. Its save method saves every document and
     * always reports true; unlike getSaver it does not invalidate caches.
     */
    public Optional<Creator> getCreator() {
        return Optional.of(new Creator() {
            @Override
            public Document create(final String kindId) {
                // Every new document gets a random UUID; its store ID stays 0 until saved, so
                // createDocument wraps it as unsaved.
                final MTDocument newDoc = MTDocumentSource.this.getStore().getCurrentRepository()
                        .createDocument(UUID.randomUUID().toString());
                // "Managed" matches LinkKind.getId for the managed kind. Such documents get the
                // "MANAGED" content source and empty content in every current language, while any
                // other kind ID yields a plain document. A null kindId throws
                // NullPointerException.
                if (kindId.equals("Managed")) {
                    newDoc.setContentSource("MANAGED");
                    MTDocumentSource.this.getStore().getCurrentLanguages()
                    .forEach(lang -> newDoc.setContent(lang, ""));
                }
                return MTDocumentSource.this.createDocument(newDoc);
            }

            @Override
            public List<DocumentKind> getKinds() {
                return Arrays.asList(MTDocumentSource.LINK, MTDocumentSource.MANAGED);
            }

            @Override
            public boolean save(final Collection<Document> docs) {
                docs.forEach(MTDocumentSource.this::saveDocument);
                return true;
            }
        });
    }

    /**
     * Two shared kinds, offered in this order by getKinds.
     */
    private static final DocumentKind LINK = new LinkKind(false),
            MANAGED = new LinkKind(true);

    /**
     * Describes a creatable kind; the flag picks the ID, the localized title key and the icon.
     */
    private static final class LinkKind implements DocumentKind {

        private final boolean isManaged;
        private final ResourceBundle i18n = ResourceBundle.getBundle("DocumentStrings");

        public LinkKind(final boolean isManaged) {
            this.isManaged = isManaged;
        }

        @Override
        public String getId() {
            return this.isManaged ? "Managed" : "Link";
        }

        @Override
        public String getTitle() {
            return this.i18n.getString(this.isManaged ? "Managed.create.title" : "Link.create.title");
        }

        @Override
        public URL getIcon() {
            return URLS.createURL("icon:o24/document_" + (this.isManaged ? "text.png" : "empty_link.png"));
        }

    }

    /**
     * The returned remover removes the source of each document it is given through the metadata,
     * then returns a copy of that collection as the removed set.
     */
    public Optional<Remover> getRemover(final Collection<Document> documents) {
        return Optional.of(docs -> {
            docs.forEach(doc -> this.metaData.getSource(doc).remove());
            return new ArrayList<>(docs);
        });
    }

    @Override
    public Optional<Saver> getSaver() {
        // Each document is saved first; the IDs are gathered so the cache control can invalidate
        // those entries in a single call afterwards.
        return Optional.of(docs -> {
            final List<String> idList = new ArrayList<>();
            for (final Document doc : docs) {
                this.saveDocument(doc);
                // getID returns an Optional, so documents without an ID are saved but not
                // invalidated.
                doc.getID().map(idList::add);

            }
            this.cacheControl.get().invalidateDocuments(this, idList);
            return true;
        });
    }

    public Optional<DocumentFilter> getPatternFilter(final String pattern,
            final MTLanguage language,
            final boolean exactMatch,
            final boolean ignoreCase) {
        return Optional.of(
                new PatternFilter(pattern, language, exactMatch, ignoreCase)
        );
    }

    public void addDocumentSourceListener(final DocumentSourceListener l) {
        this.listeners.add(DocumentSourceListener.class, l);
    }

    public void removeDocumentSourceListener(final DocumentSourceListener l) {
        this.listeners.remove(DocumentSourceListener.class, l);
    }

    /**
     * Hash and equality depend only on the constant ID, so all instances of this class hash alike
     * and compare equal to each other.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + Objects.hashCode(this.getID());
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final MTDocumentSource other = (MTDocumentSource) obj;
        if (!Objects.equals(this.getID(), other.getID())) {
            return false;
        }
        return true;
    }

    public Collection<MTLanguage> languages() {
        return this.getStore().getCurrentLanguages();
    }

    public MTLanguage language() {
        return this.getStore().getCurrentLanguage();
    }

    private Document createDocument(final MTDocument source) {
        // An ID of 0 means the document has not been stored yet
        if (source.getID() == 0L) {
            return Document.createUnsaved(this, this.metaData.createFromSource(source));
        }
        // Stored documents are keyed by their UUID; both branches build fresh metadata from the
        // source.
        return Document.createExisting(this, source.getUUID(), this.metaData.createFromSource(source));
    }

    /**
     * Copies the document's metadata back into its store object, then saves that object.
     */
    private void saveDocument(final Document doc) {
        this.metaData.updateSource(doc).save();
    }

    /**
     * Only variables of type "mtDocumentRoot" are handled. The type registered as "mt.link" must
     * be a LinkType, or the cast throws ClassCastException.
     */
    private MTVariableListener createVariableListener() {
        return new MTVariableListener() {
            @Override
            public void variableAdded(final MTVariable added,
                    final MTRepository repository) {
                if (added.getType().equals("mtDocumentRoot")) {
                    ((LinkType) MTDocumentSource.this.metaData.type("mt.link")).docRootAdded(added);
                }
            }

            @Override
            public void variableRemoved(final MTVariable removed,
                    final MTRepository repository) {
                if (removed.getType().equals("mtDocumentRoot")) {
                    ((LinkType) MTDocumentSource.this.metaData.type("mt.link")).docRootRemoved(removed);
                }
            }

            @Override
            public void variableChanged(final MTVariable changed,
                    final MTRepository repository) {
                if (changed.getType().equals("mtDocumentRoot")) {
                    ((LinkType) MTDocumentSource.this.metaData.type("mt.link")).docRootUpdated(changed);
                }
            }
        };
    }

    /**
     * Each event wraps the store document in a new Document before dispatch. getListeners returns
     * an array snapshot, so listeners added or removed during dispatch do not affect the current
     * loop.
     */
    private MTDocumentListener createUpdateListener() {
        return new MTDocumentListener() {
            @Override
            public void documentAdded(final MTDocument added,
                    final MTRepository r) {
                final Document doc = MTDocumentSource.this.createDocument(added);
                for (final DocumentSourceListener l : MTDocumentSource.this.listeners.getListeners(DocumentSourceListener.class)) {
                    l.documentAdded(doc);
                }
            }

            @Override
            public void documentRemoved(final MTDocumentHeader removed,
                    final MTRepository r) {
                // The removed header is cast to MTDocument so it can be wrapped; a header of any
                // other type would throw ClassCastException.
                final Document doc = MTDocumentSource.this.createDocument((MTDocument) removed);
                for (final DocumentSourceListener l : MTDocumentSource.this.listeners.getListeners(DocumentSourceListener.class)) {
                    l.documentRemoved(doc);
                }
            }

            @Override
            public void documentChanged(final DocumentChangeEvent e) {
                // The event source is cast to MTDocument before wrapping, so the store must fire
                // change events with a document as source.
                final Document doc = MTDocumentSource.this.createDocument((MTDocument) e.getSource());
                for (final DocumentSourceListener l : MTDocumentSource.this.listeners.getListeners(DocumentSourceListener.class)) {
                    l.documentChanged(doc);
                }
            }
        };
    }
}
