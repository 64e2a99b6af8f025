/*
 * Presents the documents of a set of document sources as rows of a query result table, one
 * Document per row, keyed by its global ID. Values, icons and editability come from the repository
 * document behind a row when MTDocument.cast finds one. Otherwise they fall back to the generic
 * document's title, link metadata and its source's saver. Title and full edits go through the
 * source's saver or the shell editor, and the saved document replaces the row through updateValue
 * on the event thread. Unless the model is published, the constructor registers one listener on
 * each source to add, remove or refresh rows, and detach unregisters it.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.DocumentList;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.DocumentSourceListener;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Result model of document source queries. Title and link come from the document's metadata; the
 * other columns are read from the repository document behind it, and stay empty for documents of
 * other sources.
 */
public final class DocumentSourceResult extends QueryResultModel<Document, Document.DocumentID> {

    /**
     * Short date and time in the default locale, used only to render the created and last-modified
     * columns as "full name - date".
     */
    private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * A private copy taken in the constructor, so the sources that get the listener stay the same
     * sources detach later removes it from, whatever the caller does with its own collection.
     */
    private final Collection<DocumentSource> documentSources;
    /**
     * One listener instance for all sources, so the object passed to removeDocumentSourceListener
     * in detach is the same one that was added.
     */
    private final DocumentSourceListener updateListener;
    /**
     * Built on the first getResultColumns call and cached after that; null until then.
     */
    private List<String> columns;

    /**
     * columnFilter maps a column ID to its display position, or to empty to hide the column; null
     * selects the three default columns below.
     */
    public DocumentSourceResult(MTStore store,
                                RepositoryConfiguration configuration,
                                Shell shell,
                                AttributeHelper attributes,
                                Collection<DocumentSource> documentSources,
                                MTQuery query,
                                Function<String, Optional<Integer>> columnFilter,
                                boolean showAll,
                                boolean isPublish) {
        super(Document.class, query, showAll, store, configuration, shell, attributes);
        this.documentSources = new ArrayList<>(documentSources);
        if (columnFilter != null) {
            setColumnFilter(columnFilter);
        } else {
            // Title, types and content, at positions 0, 1 and 2, like the document result.
            List<String> defaultColumns = new ArrayList<>(Arrays.asList(Column.TITLE.getId(), Column.TYPES.getId(),
                    Column.CONTENT.getId()));
            // Example: TYPES is at index 1 of the default list, so it maps to position 1; PREFIX
            // is not in the list, so indexOf gives -1 and the column is hidden.
            setColumnFilter(column -> {
                int index = defaultColumns.indexOf(column);
                return index < 0 ? Optional.empty() : Optional.of(index);
            });
        }
        // Published models are detached at once, so they never follow the sources.
        this.updateListener = createUpdateListener();
        // The listener exists even for published models, so the final field is always set; only
        // the registration is skipped.
        if (!isPublish) {
            this.documentSources.forEach(source -> source.addDocumentSourceListener(updateListener));
        }
    }

    @Override
    public void detach() {
        // Runs the base class detach first, then unregisters the shared listener from each source
        // in the private copy.
        super.detach();
        documentSources.forEach(source -> source.removeDocumentSourceListener(updateListener));
    }

    @Override
    protected Optional<PreparedAttribute> getPresentablePreparedAttribute(Document result, String columnId, MTLanguage language) {
        return Optional.empty(); // No attributes for documents
    }

    @Override
    protected Optional<PreparedAttribute> getEditablePreparedAttribute(Document result, String columnId, MTLanguage language) {
        return Optional.empty(); // No attributes for documents
    }

    /**
     * OWNER and GROUP appear only for a remote store with permissions enabled.
     */
    @Override
    public synchronized List<String> getResultColumns() {
        // Built once, so a store or permission setting that changes after the first call is not
        // picked up. A local store gives six columns; a remote store with permissions enabled
        // gives eight, with OWNER and GROUP last.
        if (columns == null) {
            columns = new ArrayList<>(Arrays.asList(Column.TITLE.getId(), Column.PREFIX.getId(), Column.TYPES.getId(),
                    Column.CONTENT.getId(), Column.CREATED.getId(), Column.LAST_MODIFIED.getId()));
            if (getStore().isRemote() && getConfiguration().isPermissionsEnabled()) {
                columns.add(Column.OWNER.getId());
                columns.add(Column.GROUP.getId());
            }
        }
        return columns;
    }

    @Override
    public Document.DocumentID getResultId(Document result) {
        // The global ID is the row's identity; getResultRowId and getQuery use the same ID.
        return result.getGlobalID();
    }

    @Override
    public QueryBuilder.RowId getResultRowId(Document result) {
        return new QueryBuilder.RowId() {
            @Override
            public Optional<Document.DocumentID> documentId() {
                return Optional.of(result.getGlobalID());
            }
        };
    }

    @Override
    public MTQuery getQuery(MTQuery emptyQuery, List<Document> values) {
        // Turns the given documents back into a document-source query that selects their global
        // IDs in list order. An empty list gives a selection with no IDs.
        return emptyQuery.documentSources().select(values.stream().map(Document::getGlobalID).collect(Collectors.toList()));
    }

    @Override
    protected boolean isEditable(Document value) {
        // A repository document is editable when the current user may write it. Any other document
        // is editable only when its source offers a saver.
        return MTDocument.cast(value).map(doc -> doc.canUserWrite(getStore().getCurrentUser()))
                .orElse(value.getSource().getSaver().isPresent());
    }

    @Override
    public boolean isTranslationEnabled() {
        return true;
    }

    /** Per-language titles; only repository documents have them. */
    @Override
    public TranslationModel<Document, Document.DocumentID> getTranslationModel() {
        // One translation column per current language of the store.
        return new TranslationModel<Document, Document.DocumentID>(this, getStore().getCurrentLanguages()) {
            @Override
            public String getValue(Document entity, MTLanguage language) {
                // A document from another source has one title, which is shown for every language.
                return MTDocument.cast(entity).map(doc -> doc.getTitle(language)).orElse(entity.getTitle());
            }

            @Override
            public boolean isTranslated(Document entity, MTLanguage language) {
                // Documents from other sources count as translated, so they are never marked as
                // missing a translation.
                return MTDocument.cast(entity).map(doc -> doc.isTranslated(language)).orElse(true);
            }

            @Override
            public void setValue(Document entity, MTLanguage language, String value) throws Exception {
                // Only repository documents take per-language titles; for any other document the
                // value is dropped without an error.
                final Optional<MTDocument> doc = MTDocument.cast(entity);
                if (doc.isPresent()) {
                    // The title and the translated flag are both set before the single save call,
                    // so the save carries both changes.
                    doc.get().setTitle(language, value);
                    doc.get().setTranslated(language, true);
                    doc.get().save();
                }
            }

            @Override
            protected boolean isEditable(Document value) {
                // Per-language editing also needs a repository document, so a document from
                // another source can have its plain title edited through setTitle but not its
                // translations.
                return MTDocument.cast(value).isPresent() && DocumentSourceResult.this.isEditable(value);
            }
        };
    }

    @Override
    public boolean isTitleEditable(Optional<Document> value) {
        // An empty value, where there is no document yet, counts as editable.
        return value.map(this::isEditable).orElse(true);
    }

    /**
     * Saved through the document's source with the title metadata replaced; runs off the event
     * thread. The row then shows the new document.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setTitle(Document value, String title) {
        // An unchanged title skips the save; title must not be null.
        if (!title.equals(value.getTitle())) {
            // A document without TITLE metadata is left as it is. setMetaData yields the changed
            // document, which is what gets saved and shown; value itself is not updated here.
            value.getMetaData(MetaDataType.ColumnType.TITLE).ifPresent(data -> {
                final Document changed = value.setMetaData(((MetaData<String>) data).setData(title));
                value.getSource().getSaver().ifPresent(saver -> {
                    // The row is replaced only when the saver reports success; on false it keeps
                    // the old document.
                    if (saver.save(List.of(changed))) {
                        SwingUtilities.invokeLater(() -> updateValue(changed));
                    }
                });
            });
        }
    }

    @Override
    public void editResult(Document result, String columnId, Component invoker, Point screenPoint) {
        // Opens the shell editor at the screen point; the saved document replaces the row on the
        // event thread. Without a shell nothing happens.
        getShell().ifPresent(shell -> shell.edit(result, screenPoint.x, screenPoint.y, null,
                saved -> SwingUtilities.invokeLater(() -> updateValue(saved))));
    }

    @Override
    public Object getResultValue(Document result, String columnId, MTLanguage language) {
        // TITLE and CONTENT are answered for every document. All other columns, and any unknown
        // column ID, give null unless the row is a repository document.
        if (Column.TITLE.equalsId(columnId)) {
            return MTDocument.cast(result).map(doc -> doc.getTitle(language)).orElse(result.getTitle());
        } else if (Column.CONTENT.equalsId(columnId)) {
            return getContentString(result);
        }
        return MTDocument.cast(result).flatMap(doc -> Column.valueOfId(columnId).map(column -> {
            switch (column) {
                case PREFIX:
                    return doc.getPrefix();
                case TYPES:
                    // Example: types titled "Process" and "Rule" in the given language give
                    // "Process, Rule"; no types give "".
                    return doc.getDocumentTypes().stream().map(type -> type.getTitle(language))
                            .collect(Collectors.joining(", "));
                case CREATED:
                    return getUserDateString(doc.getCreatedBy(), doc.getCreated());
                case LAST_MODIFIED:
                    return getUserDateString(doc.getLastModifiedBy(), doc.getLastModified());
                case OWNER:
                    return doc.getOwner().getFullName();
                case GROUP:
                    return doc.getGroup().getTitle();
                default:
                    return null;
            }
        })).orElse(null);
    }

    @Override
    public Icon getResultIcon(Document result, String columnId) {
        // The returned icon is wrapped in HiDpiIcon in every case.
        if (Column.TITLE.equalsId(columnId)) {
            // A document without an icon of its own shows its source's icon.
            return new HiDpiIcon(Optional.ofNullable(result.getIcon()).orElse(result.getSource().getIcon()));
        } else if (Column.PREFIX.equalsId(columnId)) {
            // Only a repository document with a locked prefix shows the lock icon; every other
            // prefix cell has none.
            return MTDocument.cast(result).filter(MTDocument::isPrefixLocked)
                    .map(doc -> (Icon) new HiDpiIcon(URLS.createURL("icon:t16/lock.png"))).orElse(null);
        }
        return null;
    }

    @Override
    public Icon getResultColumnIcon(String columnId) {
        // Header icons per column; CREATED and LAST_MODIFIED share one. An ID that is not a Column
        // gives null.
        return Column.valueOfId(columnId).map(column -> {
            switch (column) {
                case TITLE:
                    return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
                case PREFIX:
                    return new HiDpiIcon(URLS.createURL("icon:t16/fingerprint.png"));
                case TYPES:
                    return new HiDpiIcon(URLS.createURL("icon:t16/tag.png"));
                case CREATED:
                case LAST_MODIFIED:
                    return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
                case OWNER:
                    return new HiDpiIcon(URLS.createURL("icon:t16/user.png"));
                case GROUP:
                    return new HiDpiIcon(URLS.createURL("icon:t16/users.png"));
                case CONTENT:
                    return new HiDpiIcon(URLS.createURL("icon:t16/earth_link.png"));
                default:
                    return null;
            }
        }).orElse(null);
    }

    @Override
    public Optional<Transferable> getTransferable(List<Document> values) {
        // Always present. It offers only the DocumentList flavor, and getTransferData ignores the
        // flavor argument and wraps the same values list on each call.
        return Optional.of(new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DocumentList.getFlavor()};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.match(DocumentList.getFlavor());
            }

            @Override
            public Object getTransferData(DataFlavor flavor) {
                return new DocumentList(values);
            }
        });
    }

    @Override
    protected String getDefaultSortColumn() {
        return Column.TITLE.getId();
    }

    /** Managed content is shown as "...", any other as the document's link. */
    private String getContentString(Document result) {
        // The check applies only to repository documents; any other document goes straight to its
        // link.
        if (MTDocument.cast(result).map(doc -> "MANAGED".equals(doc.getContentSource())).orElse(false)) {
            return "...";
        }
        // Missing LINK metadata gives "", and so does link metadata whose data is null, because of
        // the default passed to Objects.toString.
        return result.getMetaData(MetaDataType.ColumnType.LINK).map(data -> Objects.toString(data.getData(), "")).orElse("");
    }

    private String getUserDateString(MTUserHeader user, Date date) {
        // Example: a user and a date give "<full name> - <short date> <short time>", in the
        // default locale's short formats.
        return user.getFullName() + " - " + df.format(date);
    }

    /** Source events come from any thread; updates are moved to the event thread. */
    private DocumentSourceListener createUpdateListener() {
        return new DocumentSourceListener() {
            @Override
            public void documentAdded(Document document) {
                addValue(document);
            }

            @Override
            public void documentRemoved(Document document) {
                // Removes every row whose document equals the reported one.
                removeValues(document::equals);
            }

            @Override
            public void documentChanged(Document document) {
                SwingUtilities.invokeLater(() -> updateValue(document));
            }
        };
    }
}
