/*
 * Presents the documents a store query returns as rows of a table model, giving each column its
 * value, icon, comparator and edit action, and letting titles be edited and translated. The
 * constructor takes a snapshot of the repository's "mtDocumentRoot" variables and then registers a
 * document listener and a variable listener on the store. Those listeners keep the rows and the
 * root map current until detach removes them. Content that begins with a ${key} placeholder is
 * resolved against the root map, both when shown and when sorted. A drop either adds dragged
 * document types to the editable target documents, or turns dropped files and URI lists into new
 * documents on a SwingWorker once the user confirms.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.DocumentTypeList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.DocumentChangeEvent;
import se.pelrabex.extensions.store.event.MTDocumentListener;
import se.pelrabex.extensions.store.event.MTVariableListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.TransferData;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Rows are MTDocument instances, keyed by the Long document ID that getResultId returns.
 */
public final class DocumentResult extends QueryResultModel<MTDocument, Long> {

    /**
     * Formatter for the Created and Last modified cells, using the default locale's short date and
     * short time styles.
     */
    private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
            DateFormat.SHORT);
    /**
     * Matches content that starts with ${key}, where the key is letters and digits and may be
     * empty. Group 1 is the key and group 2 is the rest. For example, "${docs}/a.pdf" gives key
     * "docs" and rest "/a.pdf".
     */
    private final Pattern rootPattern = Pattern.compile("^\\$\\{([A-Za-z0-9]*)\\}(.*)");
    private final MTDocumentListener updateListener;
    private final MTVariableListener documentRootListener;
    /**
     * Maps each root variable's key to the variable. It is filled in the constructor, kept in step
     * by documentRootListener, and read by getContentString.
     */
    private final Map<String, MTVariable> documentRoots;
    /**
     * When true, a Content cell shows the root's value in place of the placeholder. When false, it
     * shows the root's title in bold brackets as HTML.
     */
    private final boolean showRootValues;
    /**
     * Built on first use by getResultColumns and returned unchanged after that.
     */
    private List<String> columns;

    /**
     * columnFilter maps a column id to its display position, or to empty to hide that column. When
     * it is null, a default filter is built.
     */
    public DocumentResult(MTStore store,
                          RepositoryConfiguration configuration,
                          Shell shell,
                          MTQuery query,
                          Function<String, Optional<Integer>> columnFilter,
                          boolean showAll,
                          boolean showRootValues,
                          AttributeHelper attributes) {
        super(MTDocument.class, query, showAll, store, configuration, shell, attributes);
        this.showRootValues = showRootValues;
        // Collectors.toMap throws IllegalStateException if two root variables share a key, so keys
        // must be unique when the model is built.
        this.documentRoots = store.getCurrentRepository().findVariables("mtDocumentRoot")
                .stream()
                .collect(Collectors.toMap(root -> root.getKey(), root -> root));
        if (columnFilter != null) {
            setColumnFilter(columnFilter);
        } else {
            // The default view shows Title, Types and Content at positions 0, 1 and 2. retainAll
            // keeps only ids that getResultColumns offers, and every other column maps to empty
            // and is hidden.
            List<String> defaultColumns = new ArrayList<>(Arrays.asList(Column.TITLE.getId(), Column.TYPES.getId(),
                    Column.CONTENT.getId()));
            defaultColumns.retainAll(getResultColumns());
            setColumnFilter(column -> {
                int index = defaultColumns.indexOf(column);
                return index < 0 ? Optional.empty() : Optional.of(index);
            });
        }
        // Listeners are registered only after every field is set, because a callback may read
        // documentRoots. The references are kept so that detach can remove the same objects.
        store.addMTDocumentListener(updateListener = createUpdateListener());
        store.addVariableListener(documentRootListener = createDocumentRootListener());
    }

    @Override
    protected Optional<PreparedAttribute> getPresentablePreparedAttribute(final MTDocument result,
                                                                          final String columnId,
                                                                          final MTLanguage language) {
        // Document cells come from getResultValue rather than from prepared attributes, so both
        // attribute lookups return empty.
        return Optional.empty(); // No attributes for documents
    }

    @Override
    protected Optional<PreparedAttribute> getEditablePreparedAttribute(final MTDocument result,
                                                                       final String columnId,
                                                                       final MTLanguage language) {
        return Optional.empty(); // No attributes for documents
    }

    /**
     * synchronized so that concurrent callers build the lazy list only once. The ID column is
     * never listed here, even though the other column methods handle ID.
     */
    @Override
    public synchronized List<String> getResultColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            columns.add(Column.TITLE.getId());
            columns.add(Column.PREFIX.getId());
            columns.add(Column.TYPES.getId());
            columns.add(Column.CONTENT.getId());
            columns.add(Column.CREATED.getId());
            columns.add(Column.LAST_MODIFIED.getId());
            columns.add(Column.OWNER.getId());
            columns.add(Column.GROUP.getId());
            // Owner and Group are removed when the store is local or permissions are disabled. The
            // list then has six entries instead of eight.
            if (!getStore().isRemote() || !getConfiguration().isPermissionsEnabled()) {
                columns.remove(Column.OWNER.getId());
                columns.remove(Column.GROUP.getId());
            }
        }
        return columns;
    }

    @Override
    public Class getExportType() {
        return MTDocument.class;
    }

    @Override
    public MTQuery getQuery(MTQuery emptyQuery, List<MTDocument> values) {
        // Builds a query that selects exactly the given documents by their IDs, so that an export
        // or follow-up query matches these rows.
        return emptyQuery.documents().select(values.stream()
                .map(d -> d.getID())
                .collect(Collectors.toList()));
    }

    @Override
    public boolean isTranslationEnabled() {
        return true;
    }

    @Override
    public TranslationModel<MTDocument, Long> getTranslationModel() {
        // A new translation model is built on each call over the store's current languages. Its
        // values are per-language titles.
        return new TranslationModel<MTDocument, Long>(this, getStore()
                .getCurrentLanguages()) {
            @Override
            public String getValue(MTDocument entity, MTLanguage language) {
                return entity.getTitle(language);
            }

            @Override
            public boolean isTranslated(MTDocument entity, MTLanguage language) {
                return entity.isTranslated(language);
            }

            @Override
            public void setValue(MTDocument entity, MTLanguage language, String value)
                    throws Exception {
                // Storing a translation also marks that language as translated and saves the
                // document at once, so each edit is persisted separately.
                entity.setTitle(language, value);
                entity.setTranslated(language, true);
                entity.save();
            }
        };
    }

    @Override
    public boolean isTitleEditable(final Optional<MTDocument> value) {
        // An empty Optional counts as editable. A present document is editable only when the
        // current user may write to it.
        return value.map(d -> (isEditable(d))).orElse(true);
    }

    @Override
    public void setTitle(final MTDocument value, final String title) {
        // The document is saved only when the new title differs from its current title, which
        // avoids a pointless save. The title must not be null.
        if (!title.equals(value.getTitle())) {
            value.setTitle(title);
            value.save();
        }
    }

    @Override
    public void detach() {
        // The base class is detached first, and then both store listeners are removed so that the
        // store no longer calls into this model.
        super.detach();
        getStore().removeMTDocumentListener(updateListener);
        getStore().removeVariableListener(documentRootListener);
    }

    @Override
    protected boolean isEditable(MTDocument value) {
        return value.canUserWrite(getStore().getCurrentUser());
    }

    @Override
    public Long getResultId(MTDocument result) {
        return result.getID();
    }

    @Override
    public QueryBuilder.RowId getResultRowId(MTDocument result) {
        // The row identity is the document's UUID string, not its numeric ID.
        return new QueryBuilder.RowId() {
            @Override
            public Optional<String> string() {
                return Optional.of(result.getUUID());
            }
        };
    }

    @Override
    public void editResult(final MTDocument result,
                           final String columnId,
                           final Component invoker,
                           final Point screenPoint) {
        // Nothing happens without a shell. Types opens the "types" page and Last modified opens
        // "permissions". Content opens "editor" for MANAGED content and "general" otherwise. Any
        // other or unknown column opens the default editor at the clicked screen point.
        getShell().ifPresent(shell -> {
            Optional<Column> column = Column.valueOfId(columnId);
            if (column.isPresent()) {
                switch (column.get()) {
                    case TYPES:
                        shell.edit(result, "types");
                        return;
                    case LAST_MODIFIED:
                        shell.edit(result, "permissions");
                        return;
                    case CONTENT:
                        if (result.getContentSource().equals("MANAGED")) {
                            shell.edit(result, "editor");
                        } else {
                            shell.edit(result, "general");
                        }
                        return;
                }
            }
            shell.edit(result, screenPoint.x, screenPoint.y, null);
        });

    }

    @Override
    public Object getResultValue(final MTDocument result, final String columnId, final MTLanguage language) {
        // An unknown column id, or a known one with no case here, yields null. Types joins the
        // localized type titles with ", ", for example "Manual, Draft". Created and Last modified
        // read as "<full name> - <short date and time>".
        return Column.valueOfId(columnId).map(column -> {
            switch (column) {
                case ID:
                    return result.getID();
                case TITLE:
                    return result.getTitle(language);
                case PREFIX:
                    return result.getPrefix();
                case TYPES:
                    return result.getDocumentTypes().stream()
                            .map(type -> type.getTitle(language))
                            .collect(Collectors.joining(", "));
                case CREATED:
                    return getUserDateString(result.getCreatedBy(), result.getCreated());
                case LAST_MODIFIED:
                    return getUserDateString(result.getLastModifiedBy(), result.getLastModified());
                case OWNER:
                    return result.getOwner().getFullName();
                case GROUP:
                    return result.getGroup().getTitle();
                case CONTENT:
                    return getContentString(result);
            }
            return null;
        }).orElse(null);
    }

    @Override
    public Icon getResultIcon(final MTDocument result, final String columnId) {
        // Only Title and Prefix cells carry an icon: the document's own icon, or a lock icon when
        // the prefix is locked. All other cells get null.
        return Column.valueOfId(columnId).map(column -> {
            switch (column) {
                case TITLE:
                    return new HiDpiIcon(result.getIcon());
                case PREFIX:
                    return result.isPrefixLocked()
                            ? new HiDpiIcon(URLS.createURL("icon:t16/lock.png"))
                            : null;
            }
            return null;
        }).orElse(null);
    }

    @Override
    public Icon getResultColumnIcon(final String columnId) {
        // Each known column gets a fixed header icon, with Created and Last modified sharing one.
        // Unknown ids get null.
        return Column.valueOfId(columnId).map(column -> {
            switch (column) {
                case ID:
                    return new HiDpiIcon(URLS.createURL("icon:t16/document_page_number.png"));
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
            }
            return null;
        }).orElse(null);
    }

    /**
     * Flavor for text/uri-list delivered as a String. Some drag sources offer this instead of a
     * Java file list.
     */
    private final DataFlavor uriListFlavor = new DataFlavor(String.class, "text/uri-list");

    @Override
    public boolean canImportData(final TransferHandler.TransferSupport transferSupport,
                                 final List<MTDocument> targets,
                                 final Optional<MTQueryActionProvider.Support> actionSupport) throws UnsupportedFlavorException, IOException {
        // Nothing can be dropped unless there is a current workspace and it is unlocked.
        if (!isWorkspaceEditable()) {
            return false;
        }
        // Document types are accepted only when at least one target row exists. Files and URI
        // lists are accepted even with no targets, because they create new documents.
        return (!targets.isEmpty() && transferSupport.isDataFlavorSupported(DocumentTypeList.getFlavor()))
                || transferSupport.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                || transferSupport.isDataFlavorSupported(uriListFlavor);
    }

    @Override
    public boolean importData(final TransferData transferData,
                              final List<MTDocument> targets,
                              final Optional<MTQueryActionProvider.Support> actionSupport,
                              final MTRemoteChangeHandler errorHandler) throws UnsupportedFlavorException, IOException {
        // The type-list flavor is checked first, so a transfer that offers both types and files is
        // treated as a type drop.
        if (transferData.isDataFlavorSupported(DocumentTypeList.getFlavor())) {
            DocumentTypeList types = (DocumentTypeList) transferData.getData(DocumentTypeList.getFlavor());

            // Only targets the user can write to are kept. If none remain, the drop is refused and
            // returns false.
            List<MTDocument> editable = targets.stream()
                    .filter(this::isEditable)
                    .collect(Collectors.toList());
            if (editable.isEmpty()) {
                return false;
            }
            String msg = buildTypeDropMessage(types.size(), editable.size());
            // The work and its title and message are handed to the base importData. Inside the
            // task, each document's editability is checked again when the task actually runs.
            importData(() -> {
                for (MTDocument document : editable) {
                    if (isEditable(document)) {
                        boolean updated = false;
                        for (MTDocumentType type : types) {
                            // Only missing types are added. A document is saved only if at least
                            // one type was added, so a repeated drop changes nothing.
                            if (!document.getDocumentTypes().contains(type)) {
                                document.addDocumentType(type);
                                updated = true;
                            }
                        }
                        if (updated) {
                            document.save();
                        }
                    }
                }
            }, Babel.getInstance().getString("ModelResult.dropDocuments"), msg);
            return true;
        } else if (transferData.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                || transferData.isDataFlavorSupported(uriListFlavor)) {
            List<File> files = null;
            // When both flavors are offered, the Java file list is used and the URI list is
            // ignored.
            if (transferData.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                files = (List<File>) transferData.getData(DataFlavor.javaFileListFlavor);
            } else if (transferData.isDataFlavorSupported(uriListFlavor)) {
                files = importFilesFromURIList((String) transferData.getData(uriListFlavor));
            }
            if (files != null) {
                List<File> result = new ArrayList<>();
                for (File source : files) {
                    // Directories are flattened into their contained files, so one dropped folder
                    // can yield many documents.
                    scanDirectories(source, result);
                }
                // The user is asked to confirm only when at least one file was found. The method
                // returns true as soon as the worker starts, before any document exists.
                if (!result.isEmpty() && allowCreateDocuments(result)) {
                    new CreateDocumentsWorker(result).execute();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the confirmation text for a type drop. For example, 3 types dropped on 2 documents
     * gives the "dropManyTypes" text formatted with 3, then a space and the "dropToMany" text
     * formatted with 2.
     */
    private String buildTypeDropMessage(final int typeCount, final int documentCount) {
        StringBuilder sb = new StringBuilder();
        if (typeCount == 1) {
            sb.append(Babel.getInstance().getString("DocumentResult.dropSingleType"));
        } else {
            sb.append(String.format(Babel.getInstance().getString("DocumentResult.dropManyTypes"), typeCount));
        }
        sb.append(buildDocumentCount(documentCount));
        return sb.toString();
    }

    private String buildDocumentCount(final int documentCount) {
        if (documentCount == 1) {
            return " " + Babel.getInstance().getString("DocumentResult.dropToSingle");
        } else {
            return " " + String.format(Babel.getInstance().getString("DocumentResult.dropToMany"), documentCount);
        }
    }

    /**
     * MANAGED content shows "..." because it has no address. For other content, with a root "docs"
     * whose value is "C:/Docs", the content "${docs}/a.pdf" shows as "C:/Docs/a.pdf", or as an
     * HTML label with "[<root title>]" in bold when showRootValues is false. An unknown key leaves
     * the content unchanged.
     */
    private String getContentString(MTDocument result) {
        if (result.getContentSource().equals("MANAGED")) {
            return "...";
        } else {
            String content = result.getContent();
            Matcher m = rootPattern.matcher(content);
            if (m.find()) {
                MTVariable root = documentRoots.get(m.group(1));
                if (root != null) {
                    if (showRootValues) {
                        content = root.getValue() + m.group(2);
                    } else {
                        content = "<html><nobr><b>[" + root.getTitle() + "]</b>" + m.group(2) + "</nobr></html>";
                    }
                }
            }
            return content;
        }
    }

    /**
     * Combines the user's full name with the short date and time, separated by " - ".
     */
    private String getUserDateString(MTUserHeader user, Date date) {
        return user.getFullName() + " - " + df.format(date);
    }

    @Override
    protected String getDefaultSortColumn() {
        return Column.TITLE.getId();
    }

    @Override
    protected Comparator<MTDocument> getComparator(final String columnId) {
        // Each column is compared by its raw property, except Types and Content, which are
        // compared by their displayed text. Content sorting therefore includes resolved roots or
        // the HTML markup. Unknown ids fall back to the base comparator.
        return Column.valueOfId(columnId)
                .map((final Column column) -> {
                    switch (column) {
                        case ID:
                            return compareLong(MTHistoryEnabled::getID);
                        case TITLE:
                            return compareString(MTNamedObject::getTitle);
                        case PREFIX:
                            return compareString(MTDocumentHeader::getPrefix);
                        case TYPES:
                            return compareString(d -> getResultValue(d, Column.TYPES.getId()).toString());
                        case CREATED:
                            return compareDate(MTDocumentHeader::getCreated);
                        case LAST_MODIFIED:
                            return compareDate(MTDocumentHeader::getLastModified);
                        case OWNER:
                            return compareString(d -> d.getOwner().getFullName());
                        case GROUP:
                            return compareString(d -> d.getGroup().getTitle());
                        case CONTENT:
                            return compareString(d -> getContentString(d));
                    }
                    return null;
                })
                .orElse(super.getComparator(columnId));
    }

    private MTDocumentListener createUpdateListener() {
        // Additions and removals are applied only when they belong to the current repository.
        // Changes are applied whatever repository the event names. expand() turns the header into
        // a full document before the row is stored.
        return new MTDocumentListener() {
            @Override
            public void documentAdded(MTDocument added, MTRepository repository) {
                if (repository.equals(getStore().getCurrentRepository())) {
                    addValue(added.expand());
                }
            }

            @Override
            public void documentRemoved(MTDocumentHeader removed, MTRepository repository) {
                if (repository.equals(getStore().getCurrentRepository())) {
                    removeValues(removed::equals);
                }
            }

            @Override
            public void documentChanged(DocumentChangeEvent event) {
                updateValue(event.getSource().expand());
            }
        };
    }

    private MTVariableListener createDocumentRootListener() {
        return new MTVariableListener() {
            // Only variables of type "mtDocumentRoot" matter. Adds and changes replace the map
            // entry and removals delete it. The repository argument is not checked. The whole
            // table is redrawn because any Content cell may use the affected root.
            @Override
            public void variableAdded(MTVariable added, MTRepository repository) {
                if ("mtDocumentRoot".equals(added.getType())) {
                    documentRoots.put(added.getKey(), added);
                    fireTableDataChanged();
                }
            }

            @Override
            public void variableRemoved(MTVariable removed, MTRepository repository) {
                if ("mtDocumentRoot".equals(removed.getType())) {
                    documentRoots.remove(removed.getKey());
                    fireTableDataChanged();
                }
            }

            @Override
            public void variableChanged(MTVariable changed, MTRepository repository) {
                if ("mtDocumentRoot".equals(changed.getType())) {
                    documentRoots.put(changed.getKey(), changed);
                    fireTableDataChanged();
                }
            }

        };
    }

    private boolean isWorkspaceEditable() {
        MTWorkspace ws = getStore().getCurrentWorkspace();
        // A null workspace counts as not editable, just like a locked one.
        return ws != null && !ws.isLocked();
    }

    /**
     * Splits the list on CRLF, which is the line ending text/uri-list uses, and skips empty lines.
     * A line that is not a valid absolute file URI is logged at WARNING and skipped, so one bad
     * entry does not stop the others.
     */
    private List<File> importFilesFromURIList(final String uriList) {
        List<File> result = new ArrayList<>();
        for (String s : uriList.split("\\r\\n")) {
            if (!s.isEmpty()) {
                try {
                    result.add(new File(new URI(s)));
                } catch (Exception ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "", ex);
                }
            }
        }
        return result;
    }

    /**
     * Walks the tree depth first and adds every non-directory to the result. listFiles returns
     * null for a directory that cannot be read, so that directory is skipped. An empty directory
     * adds nothing.
     */
    private void scanDirectories(final File source,
                                 final List<File> result) {
        if (source.isDirectory()) {
            File[] subFiles = source.listFiles();
            if (subFiles != null) {
                for (File subFile : subFiles) {
                    scanDirectories(subFile, result);
                }
            }
        } else {
            result.add(source);
        }
    }

    private boolean allowCreateDocuments(final List<File> files) {
        // The singular or plural message key is chosen by count, and the count is then formatted
        // into the text. For example, 5 files uses "create.x.new.documents" with 5.
        String msgKey = files.size() == 1 ? "create.1.new.document" : "create.x.new.documents";
        String msg = String.format(Babel.getInstance().getString(msgKey), files.size());
        // The dialog's parent is the shell frame when a shell exists, and null otherwise. Only Yes
        // returns true. No, or closing the dialog, returns false.
        int result = JOptionPane.showConfirmDialog(getShell().map(shell -> shell.getShellFrame())
                .orElse(null),
                msg,
                Babel.getInstance().getString("create.documents"),
                JOptionPane.YES_NO_OPTION);
        return (result == JOptionPane.YES_OPTION);
    }

    /**
     * Creates documents away from the event dispatch thread so that a large drop does not freeze
     * the UI.
     */
    private class CreateDocumentsWorker extends SwingWorker<List<MTDocument>, Void> {

        private List<File> files;

        public CreateDocumentsWorker(final List<File> files) {
            this.files = files;
        }

        @Override
        protected List<MTDocument> doInBackground() throws Exception {
            List<MTDocument> result = new ArrayList<>();
            for (File file : files) {
                importFile(file, result);
            }
            return result;
        }

        @Override
        protected void done() {
            // get() rethrows any failure from doInBackground. Wrapping it in a RuntimeException on
            // the event thread keeps it from being silently dropped.
            try {
                get();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        private void importFile(final File file, List<MTDocument> result) throws MalformedURLException {
            // Each new document gets a random UUID as its identifier. Its title and content are
            // set before a single save.
            MTDocument doc = getStore().getCurrentRepository().createDocument(UUID.randomUUID().toString());
            setTitle(doc, file);
            setContent(doc, file);
            doc.save();
            result.add(doc);
        }

        private void setContent(final MTDocument doc, final File file) throws MalformedURLException {
            String content = "";
            if (file.getName().toLowerCase().endsWith(".url") || file.getName().toLowerCase().endsWith(".website")) {
                doc.setContentSource("URL");
                try {
                    content = Files.readAllLines(file.toPath()).stream()
                            .filter(line -> line.startsWith("URL="))
                            .findAny()
                            .map(line -> line.substring(4))
                            .orElse("");
                } catch (IOException ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "", ex);
                }
            } else {
                // Any other file becomes a FILE document whose content is the file's own URL,
                // normalized by fixJavaURL.
                doc.setContentSource("FILE");
                URL url = file.toURI().toURL();
                content = fixJavaURL(url.toString());
            }
            // The same content is stored for every current language.
            for (MTLanguage lang : getStore().getCurrentLanguages()) {
                doc.setContent(lang, content);
            }
        }

        /**
         * Removes the last extension. For example, "report.v2.pdf" becomes "report.v2". A name
         * whose only dot is at index 0, such as ".profile", stays whole because idx > 0 fails.
         */
        private void setTitle(final MTDocument doc, final File file) {
            String title = file.getName();
            int idx = title.lastIndexOf(".");
            if (idx > 0) {
                title = title.substring(0, idx);
            }
            for (MTLanguage lang : getStore().getCurrentLanguages()) {
                doc.setTitle(lang, title);
            }
        }

        private String fixJavaURL(final String urlString) {
            if (urlString.startsWith("file:/") && urlString.length() > 6 && urlString.charAt(6) != '/') {
                return "file:///" + urlString.substring(6);
            } else if (urlString.startsWith("file:////") && urlString.length() > 9 && urlString.charAt(9) != '/') {
                return "file://///" + urlString.substring(9);
            }
            return urlString;
        }
    }
}
