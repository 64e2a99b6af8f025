/*
 * Presents query results as table rows of MTModel objects keyed by their Long ID, and maps each
 * column to a cell value, icon, sort order, editor and edit action. The column list holds fixed
 * columns, pruned by configuration and store capabilities, plus one "attr." column per model
 * attribute type. Attribute values and connected document titles load lazily: attributeData after
 * a column filter is set, and modelDocuments through background SwingWorkers that merge their
 * results and refresh the table, with "..." or empty cells shown until then. Listeners registered
 * in the constructor keep rows and columns in step with store events until detach removes them.
 * Publish mode loads this data synchronously so exported output holds real values, and drag and
 * drop exports a ModelList and imports a DocumentList.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.table.TableCellEditor;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.DocumentList;
import se.pelrabex.extensions.datatransfer.ModelList;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.AttributeCellEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.TransferData;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public final class ModelResult extends QueryResultModel<MTModel, Long> {

    /**
     * Used to log warnings when document titles are requested while the repository is closed or
     * has no current workspace.
     */
    private static final Logger LOG = Logger.getLogger(ModelResult.class.getName());

    /**
     * Pattern to match valid prefix formats
     */
    private final Pattern PREFIX_PATTERN = Pattern.compile("[\\w-\\.ÅÄÖåäö:/§#\\(\\)<>]+");

    /**
     * Short date and short time in the default locale; getUserDateString uses it for the created
     * and last modified cells.
     */
    private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * The three listener fields keep the exact instances registered in the constructor, so detach
     * can remove those same objects.
     */
    private final MTModelStoreListener updateListener;
    private final MTRepositoryStateListener repoStateListener;
    private final MTAttributeTypeListener attributeTypeListener;
    /**
     * Lazily built column id cache, guarded by this object's monitor; the attribute type listener
     * sets it to null so the next getResultColumns call rebuilds it.
     */
    private List<String> columns;
    private final AttributeHelper attributes;
    /**
     * Holds attribute values per column; a column counts as loaded only after load has run for it,
     * and until then attribute cells show "..." and an hourglass icon.
     */
    private final AttributeData.ModelAttributeData attributeData;
    /**
     * When true, data loads synchronously and published values are used, so the output never holds
     * placeholders.
     */
    private final boolean isPublish;
    private final MTStore store;
    private final Shell shell;
    /**
     * Computed once at construction and passed to the revision transition popup, so later
     * configuration or privilege changes are not picked up by this instance.
     */
    private final boolean canEditApproved;
    /**
     * Maps model ID to the titles of its connected documents; empty means no load has finished yet
     * or one is running, since each worker clears it when it starts. Volatile because background
     * workers and the event thread both read and write it.
     */
    private volatile Optional<Map<Long, Set<String>>> modelDocuments = Optional.empty();
    /**
     * Starts true and is flipped by the repository state listener; document loading checks it
     * before starting, in the background and again before storing results.
     */
    private volatile boolean repositoryOpen = true;

    /**
     * Fields are assigned before the column filter is set because the setColumnFilter override
     * reads isPublish and attributeData and starts loading at once. Listeners are added last,
     * after the model is fully set up.
     */
    public ModelResult(MTStore store,
                       RepositoryConfiguration configuration,
                       Shell shell,
                       AttributeHelper attributes,
                       MTQuery query,
                       Function<String, Optional<Integer>> columnFilter,
                       boolean showAll,
                       boolean isPublish) {
        super(MTModel.class, query, showAll, store, configuration, shell, attributes);
        this.attributes = attributes;
        this.attributeData = new AttributeData.ModelAttributeData(store, attributes, isPublish);
        this.isPublish = isPublish;
        this.store = store;
        this.shell = shell;
        // Both the configuration switch for editing locked revisions and the user's EDIT_APPROVED
        // privilege are required.
        this.canEditApproved = configuration.isEditLockedRevisionsEnabled() && store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED);

        // Without a column filter, use the default columns
        if (columnFilter != null) {
            setColumnFilter(columnFilter);
        } else {
            // Default view shows Title then Revision; retainAll drops any id missing from the
            // result columns. With revisions disabled the list becomes [title], so title maps to
            // index 0 and every other column is hidden.
            List<String> defaultColumns = new ArrayList<>(Arrays.asList(Column.TITLE.getId(), Column.REVISION.getId()));
            defaultColumns.retainAll(getResultColumns());
            setColumnFilter(column -> {
                // The filter's value is the column's position among visible columns; an empty
                // Optional hides the column.
                int index = defaultColumns.indexOf(column);
                return index < 0 ? Optional.empty() : Optional.of(index);
            });
        }

        // Each assignment inside the call stores the same listener instance that is registered,
        // which detach later relies on.
        store.addRepositoryStateListener(this.repoStateListener = createRepsitoryStateListener());
        store.getModelStore().addMTModelStoreListener(this.updateListener = createUpdateListener());
        store.addMTAttributeTypeListener(this.attributeTypeListener = createAttributeTypeListener());
    }

    @Override
    protected Optional<PreparedAttribute> getPresentablePreparedAttribute(MTModel result, String columnId, MTLanguage language) {
        // Delegates to attributeData, which knows how to prepare each attribute column's content
        // for display in the given language.
        return this.attributeData.getPreparedPresentableContent(result, columnId, language);
    }

    @Override
    protected Optional<PreparedAttribute> getEditablePreparedAttribute(MTModel result, String columnId, MTLanguage language) {
        return this.attributeData.getPreparedEditableContent(result, columnId, language);
    }

    @Override
    public final synchronized List<String> getResultColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            columns.add(Column.TITLE.getId());
            columns.add(Column.ID_FOR_WEBB.getId());
            columns.add(Column.PREFIX.getId());
            columns.add(Column.REVISION.getId());
            columns.add(Column.CREATED.getId());
            columns.add(Column.LAST_APPROVED.getId());
            columns.add(Column.LAST_APPROVED_BY.getId());
            columns.add(Column.LAST_MODIFIED.getId());
            columns.add(Column.LAST_MODIFIED_BY.getId());
            columns.add(Column.LAST_MODIFIED_DATE.getId());
            columns.add(Column.DOCUMENT.getId());
            columns.add(Column.GROUP.getId());
            columns.add(Column.WORKFLOW_STATE.getId());
            columns.add(Column.MAINTAINERS.getId());
            columns.add(Column.REVIEWERS.getId());
            columns.add(Column.SUBSCRIBERS.getId());
            columns.add(Column.APPROVERS.getId());

            columns.remove(Column.ID.getId()); // ta bort ID-kolumnen

            // The web reference column exists only when reference IDs are enabled in the
            // repository configuration.
            if (!getConfiguration().isReferenceIDEnabled()) {
                columns.remove(Column.ID_FOR_WEBB.getId());
            }
            // Without revisions both the revision number and the workflow state columns are
            // meaningless, so both go.
            if (!getConfiguration().isRevisionsEnabled()) {
                columns.remove(Column.REVISION.getId());
                columns.remove(Column.WORKFLOW_STATE.getId());
            }
            // People columns need a remote store and revisions; for example a local store with
            // revisions enabled still loses all four.
            if (!getStore().isRemote() || !getConfiguration().isRevisionsEnabled()) {
                columns.remove(Column.MAINTAINERS.getId());
                columns.remove(Column.REVIEWERS.getId());
                columns.remove(Column.APPROVERS.getId());
                columns.remove(Column.SUBSCRIBERS.getId());
            }
            // The group column needs both a remote store and a repository with permissions
            // enabled.
            if (!getStore().isRemote() || !getStore().getCurrentRepository().isEnablePermissions()) {
                columns.remove(Column.GROUP.getId());
            }
            // Attribute column ids are "attr." plus the lowercased type UUID, so a UUID "AB-12"
            // gives "attr.ab-12". Every other method detects attribute columns by this prefix, and
            // attributeTypeRemoved rebuilds the id the same way to find it.
            attributes.getTypesForModels().forEach(attr -> columns.add("attr." + attr.getUUID().toLowerCase()));
        }
        return columns;
    }

    @Override
    public void setColumnFilter(Function<String, Optional<Integer>> columnFilter) {
        super.setColumnFilter(columnFilter);
        if (columnFilter != null) {
            // do we publish?
            if (isPublish) {
                // if we don't load the data before the publish to html
                // will happen the ... will be rendered instead of the data.
                loadLazyData();
            } else {
                // First wait a little in order to se if we might
                // not need any lazy data later anyway
                // Then load the data
                // Finally fire an event to update table.
                new SwingWorker<Boolean, Void>() {
                    @Override
                    protected Boolean doInBackground() throws Exception {
                        // The short pause lets a quickly replaced filter run before loading
                        // starts; loadLazyData reads the filter current at that moment.
                        Thread.sleep(200);
                        return loadLazyData();
                    }

                    @Override
                    protected void done() {
                        try {
                            // The table is refreshed only when loadLazyData reports true; get()
                            // rethrows any failure from the background as ExecutionException,
                            // which is rethrown here on the event thread.
                            if (get()) {
                                fireTableDataChanged();
                            }
                        } catch (InterruptedException | ExecutionException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }.execute();
            }
            // Only a model without document titles starts the full load; because each worker
            // clears the map while it runs, a filter change during a load can start another one.
            if (modelDocuments.isEmpty()) {
                loadAllModelDocumentWorker();
            }
        }
    }

    @Override
    public Class getExportType() {
        // Exports use the full model type rather than the lightweight row objects.
        return MTCompleteModel.class;
    }

    @Override
    public MTQuery getQuery(MTQuery query, List<MTModel> values) {
        // Narrows the given query to the models in the list, selected by their IDs.
        return query.models().select(values.stream().map(MTHistoryEnabled::getID).collect(Collectors.toList()));
    }

    @Override
    public boolean isTranslationEnabled() {
        return true;
    }

    @Override
    public TranslationModel<MTModel, Long> getTranslationModel() {
        // Translation works on model titles, one value per language in the store's current
        // language list.
        return new TranslationModel<MTModel, Long>(this, getStore().getCurrentLanguages()) {
            @Override
            public String getValue(MTModel entity, MTLanguage language) {
                return entity.getTitle(language);
            }

            @Override
            public boolean isTranslated(MTModel entity, MTLanguage language) {
                // The default language always counts as translated; other languages depend on the
                // model's own translated flag.
                return language.isDefaultLanguage() || entity.isTranslated(language);
            }

            @Override
            public void setValue(MTModel entity, MTLanguage language, String value) throws Exception {
                // Writing a translation also marks that language as translated before saving, so
                // isTranslated reports true afterwards; save failures reach the caller.
                entity.setTitle(language, value);
                entity.setTranslated(language, true);
                entity.save();
            }

            @Override
            protected boolean isEditable(MTModel value) {
                return ModelResult.this.isEditable(value);
            }
        };
    }


    @Override
    public boolean isTitleEditable(Optional<MTModel> value) {
        return true;
    }

    @Override
    public boolean isRevisionLocked(MTModel value) {
        return value.isRevisionLocked();
    }

    @Override
    public Optional<MTRevisionOperation> getRevisionOperation(MTModel value) {
        // A new revision operation is created on each call and always returned, never empty.
        return Optional.of(value.createRevision());
    }

    @Override
    public Optional<UIRevisionTransitionPopup> getRevisionTransitionDialog(MTModel value, MTRevisionOperation op) {
        // The popup receives a single operation mapped to this model, plus the approved-edit
        // permission computed at construction.
        return Optional.of(new UIRevisionTransitionPopup(shell.getShellFrame(), new UIRevisionTransitionPopup.Models(Map.of(op, value), shell, store, false), canEditApproved, false, false));
    }

    @Override
    public void setTitle(MTModel value, String title) throws MTRemoteChangeException, MTRevisionException, MTAccessException {
        // Saving is skipped when the title is unchanged; title must not be null since equals is
        // called on it.
        if (!title.equals(value.getTitle())) {
            value.setTitle(title);
            value.save();
        }
    }

    @Override
    public boolean isPrefixEditable(Optional<MTModel> value) {
        // An empty Optional, such as a row not yet created, counts as editable; otherwise the
        // user's write permission decides.
        return value.map(this::isEditable).orElse(true);
    }

    @Override
    public boolean isPrefixLocked(Optional<MTModel> value) {
        // An empty Optional counts as unlocked.
        return value.map(MTDataObject::isPrefixLocked).orElse(false);
    }


    @Override
    public void setPrefix(MTModel value, String prefix) throws MTRemoteChangeException {

        // A locked prefix shows a warning and leaves the model untouched.
        if (isPrefixLocked(Optional.of(value))) {
            JOptionPane.showMessageDialog(null,
                    Babel.getInstance().getString("prefixLocked"),
                    Babel.getInstance().getString("prefixLockedTitle"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // An unchanged prefix matches no action in the branches below, so nothing is saved.
        if(prefix.equals(value.getPrefix())){

        }
        else if(null != getStore().getCurrentWorkspace().findModelByPrefix(prefix) && !prefix.equals("")){
            JOptionPane.showMessageDialog(null,
                    Babel.getInstance().getString("prefixInUse"),
                    Babel.getInstance().getString("validationError"),
                    JOptionPane.WARNING_MESSAGE);
        }
        else if (!prefix.equals(value.getPrefix())) {
            // Reached only for a changed prefix that is empty or not found in the workspace; save
            // may throw a remote change exception to the caller.
            value.setPrefix(prefix);
            value.save();
        }
    }

    @Override
    public void detach() {
        // Without this the store keeps references to this model and keeps delivering events to it
        // after the table is gone.
        super.detach();
        getStore().removeRepositoryStateListener(this.repoStateListener);
        getStore().getModelStore().removeMTModelStoreListener(this.updateListener);
        getStore().removeMTAttributeTypeListener(this.attributeTypeListener);
    }

    @Override
    protected boolean isEditable(MTModel value) {
        // Editability is the user's write permission on the model; the translation model, prefix
        // editing and document drops all use it.
        return value.canUserWrite();
    }

    @Override
    public Long getResultId(MTModel result) {
        // Rows are identified by the numeric model ID, which is the Long key type of this result
        // model.
        return result.getID();
    }

    @Override
    public QueryBuilder.RowId getResultRowId(MTModel result) {
        // The query builder row id uses the model's UUID string.
        return new QueryBuilder.RowId() {
            @Override
            public Optional<String> string() {
                return Optional.of(result.getUUID());
            }
        };
    }

    @Override
    public boolean isColumnEditable(int columnIndex) {
        // Only attribute columns are edited in place; fixed columns are changed through their own
        // setters or the shell.
        return this.getColumnId(columnIndex).startsWith("attr.");
    }

    @Override
    public Optional<TableCellEditor> getCellEditor(JTable table, int column) {
        if (isColumnEditable(column)) {
            // A new attribute editor is created for each request and shares this model's attribute
            // helper and data.
            return Optional.of(new AttributeCellEditor<>(table, this, this.attributes, this.attributeData));
        }
        return Optional.empty();
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Attribute columns are written in the background; the value must be a String since it is
        // cast before setData. An id whose attribute type is unknown is ignored, and every other
        // column goes to the base class.
        String columnId = getColumnId(columnIndex);
        if (columnId.startsWith("attr.")) {
            this.attributes.getAttributeType(columnId.substring("attr.".length())).ifPresent((type) -> {
                // The row's model is captured before the worker starts, so the save targets the
                // model shown when editing ended.
                MTModel model = getValueAt(rowIndex);
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        model.getAttribute(type).setData((String) aValue);
                        model.save();
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                            // The row is refreshed only after the save succeeded.
                            updateValue(model);
                        } catch (ExecutionException | InterruptedException ex) {
                            // Remote change conflicts go to the error handler without a rethrow;
                            // any other failure is reported and then rethrown. With no handler
                            // set, a remote change conflict takes the rethrow path as well.
                            if (ex.getCause() instanceof MTRemoteChangeException && getErrorHandler() != null) {
                                getErrorHandler().remoteChangeException((MTRemoteChangeException) ex.getCause());
                            } else {
                                if (getErrorHandler() != null) {
                                    getErrorHandler().unknownError(ex);
                                }
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                }.execute();

            });
        } else {
            super.setValueAt(aValue, rowIndex, columnIndex);
        }
    }

    @Override
    public void editResult(MTModel result, String columnId, Component invoker, Point screenPoint) {
        // Nothing happens without a shell. Prefix, revision and web id open the "general" page,
        // created, last modified and group the "permissions" page, and the remaining fixed columns
        // fall through to opening the model.
        getShell().ifPresent((shell) -> {
            Optional<Column> column = Column.valueOfId(columnId);
            if (column.isPresent()) {
                switch (column.get()) {
                    case TITLE:
                        break; // will fall to open
                    case ID:
                        break;
                    case ID_FOR_WEBB:
                    case PREFIX:
                    case REVISION:
                        shell.edit(result, "general");
                        return;
                    case CREATED:
                    case LAST_MODIFIED:
                    case GROUP:
                        shell.edit(result, "permissions");
                        return;
                    case DOCUMENT:
                        break; // will fall to open
                    case WORKFLOW_STATE:
                        break; // will fall to open
                    default:
                        break;
                }
            }

            // Fixed column ids never start with "attr.", so every case that breaks out of the
            // switch ends in shell.open.
            if (columnId.startsWith("attr.")) {
                // The substring skips the five characters of "attr."; an unknown attribute type
                // does nothing, and a type whose data type equals the given string opens the
                // description page instead of the attributes page.
                this.attributes.getAttributeType(columnId.substring(5)).ifPresent((type) -> {
                    if ("se.pelrabex.rich.text".equals(type.getDataType())) {
                        shell.edit(result, "description");
                    } else {
                        shell.edit(result, "attributes");
                    }
                });
            } else {
                shell.open(result);
            }
        });
    }

    @Override
    public Object getResultValue(MTModel result, String columnId, MTLanguage language) {
        if (columnId.startsWith("attr.")) {
            // Until attributeData reports the column as loaded the cell shows the "..."
            // placeholder.
            return this.attributeData.isLoaded(columnId) ? this.attributeData.getValue(result, columnId, language, isPublish) : "...";
        }
        // Unknown column ids give null; LAST_MODIFIED_DATE and LAST_MODIFIED_BY also give null
        // here, and only their comparators use the model's fields.
        return Column.valueOfId(columnId).map(column -> {
            switch (column) {
                case ID:
                    return result.getID();
                case TITLE:
                    return result.getTitle(language);
                case ID_FOR_WEBB:
                    return getPresentableWebId(result);
                case PREFIX:
                    return result.getPrefix();
                case REVISION:
                    return result.getRevision().getRevision();
                case CREATED:
                    return getUserDateString(result.getCreatedBy(), result.getCreated());
                case LAST_APPROVED:
                    return getLastApproved(result);
                case LAST_APPROVED_BY:
                    return getLastApprovedBy(result);
                case LAST_MODIFIED:
                    return getUserDateString(result.getLastModifiedBy(), result.getLastModified());
                case GROUP:
                    return result.getGroup().getTitle();
                case DOCUMENT:
                    // Before any document load finishes, or for a model with no entry, the cell is
                    // empty. Titles come from a set, so {"A", "B"} may show as "A, B" or "B, A".
                    return (result != null) ? String.join(", ", this.modelDocuments.orElse(new HashMap<>()).getOrDefault(result.getID(), new HashSet<>())) : "...";
                case WORKFLOW_STATE:
                    return getStateTitle(result.getWorkflowState());
                case MAINTAINERS:
                    return result.getMaintainers().stream().map(MTUserHeader::getFullName).collect(Collectors.joining(", "));
                case APPROVERS:
                    return result.getApprovers().stream().map(MTUserHeader::getFullName).collect(Collectors.joining(", "));
                case REVIEWERS:
                    return result.getReviewers().stream().map(MTUserHeader::getFullName).collect(Collectors.joining(", "));
                case SUBSCRIBERS:
                    // A subscriber without a full name is shown by email address.
                    return result.getSubscribers().stream().map(s -> s.getFullName().orElse(s.getEmail())).collect(Collectors.joining(", "));
                case LAST_MODIFIED_DATE:
                case LAST_MODIFIED_BY:
                default:
                    return null;
            }
        }).orElse(null);
    }

    @Override
    public List<Object> getExpandedResultValue(MTModel result, String columnId, MTLanguage language) {
        // People columns expand to one list entry per person; every other column yields a single
        // entry, taken from the published value when publishing.
        if (Column.MAINTAINERS.getId().equals(columnId)) {
            return result.getMaintainers().stream().map(MTUserHeader::getFullName).collect(Collectors.toList());
        } else if (Column.APPROVERS.getId().equals(columnId)) {
            return result.getApprovers().stream().map(MTUserHeader::getFullName).collect(Collectors.toList());
        } else if (Column.REVIEWERS.getId().equals(columnId)) {
            return result.getReviewers().stream().map(MTUserHeader::getFullName).collect(Collectors.toList());
        } else if (Column.SUBSCRIBERS.getId().equals(columnId)) {
            return result.getSubscribers().stream().map(s -> s.getFullName().orElse(s.getEmail())).collect(Collectors.toList());
        }
        return Arrays.asList(this.isPublish ? getPublishedResultValue(result, columnId, language) : getResultValue(result, columnId, language));
    }

    @Override
    public Object getPublishedResultValue(MTModel result, String columnId, MTLanguage language) {
        if (columnId.startsWith("attr.")) {
            // The published value ignores the loaded flag and reads the attribute directly, so
            // published cells never show "...".
            return attributeData.getValue(result, columnId, language, true);
        }
        return super.getPublishedResultValue(result, columnId, language);
    }

    @Override
    public Icon getResultIcon(MTModel result, String columnId) {
        if (columnId.startsWith("attr.") && !this.attributeData.isLoaded(columnId)) {
            // An hourglass marks an attribute column whose values are still loading.
            return new HiDpiIcon(URLS.createURL("icon:t24/hourglass.png"));
        }
        return Column.valueOfId(columnId).map((column) -> {
            switch (column) {
                case ID:
                    return null;
                case TITLE:
                    // The title cell shows the icon of the model's type, looked up by type id.
                    return new HiDpiIcon(URLS.createURL("type-icon:model/24/" + result.getTypeID()));
                case ID_FOR_WEBB:
                    return null;
                case PREFIX:
                    // A lock icon marks a prefix that cannot be changed; setPrefix refuses those
                    // models.
                    return result.isPrefixLocked() ? new HiDpiIcon(URLS.createURL("icon:t16/lock.png")) : null;
                case REVISION:
                    return null;
                case CREATED:
                    return null;
                case LAST_APPROVED:
                    return null;
                case LAST_APPROVED_BY:
                    return null;
                case LAST_MODIFIED:
                    return null;
                case LAST_MODIFIED_BY:
                    return null;
                case LAST_MODIFIED_DATE:
                    return null;
                case GROUP:
                    return null;
                case DOCUMENT:
                    return null;
                case WORKFLOW_STATE:
                    return null;
                case MAINTAINERS:
                    return null;
                case REVIEWERS:
                    return null;
                case APPROVERS:
                    return null;
                case SUBSCRIBERS:
                    return null;
                default:
                    return null;
            }
        }).orElse(null);
    }

    @Override
    public Icon getResultColumnIcon(String columnId) {
        if (columnId.startsWith("attr.")) {
            // Attribute column headers take their icon from attributeData.
            return this.attributeData.getIcon(columnId);
        }
        return Column.valueOfId(columnId).map((column) -> {
            switch (column) {
                case ID:
                    return new HiDpiIcon(URLS.createURL("icon:t16/document_page_number.png"));
                case TITLE:
                    return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
                case ID_FOR_WEBB:
                    return new HiDpiIcon(URLS.createURL("icon:t16/earth_link.png"));
                case PREFIX:
                    return new HiDpiIcon(URLS.createURL("icon:t16/fingerprint.png"));
                case REVISION:
                    return new HiDpiIcon(URLS.createURL("icon:t16/clock.png"));
                case CREATED:
                case LAST_APPROVED_BY:
                case LAST_MODIFIED_BY:
                    return new HiDpiIcon(URLS.createURL("icon:t16/user.png"));
                case LAST_APPROVED:
                case LAST_MODIFIED:
                case LAST_MODIFIED_DATE:
                    return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
                case GROUP:
                    return new HiDpiIcon(URLS.createURL("icon:t16/users.png"));
                case DOCUMENT:
                    return new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png"));
                case WORKFLOW_STATE:
                    return new HiDpiIcon(URLS.createURL("icon:t16/workflow.png"));
                case MAINTAINERS:
                    return new HiDpiIcon(URLS.createURL("icon:t16/" + WorkflowState.EDITABLE.getSmallIconName()));
                case REVIEWERS:
                    return new HiDpiIcon(URLS.createURL("icon:t16/" + WorkflowState.UNDER_REVIEW.getSmallIconName()));
                case APPROVERS:
                    return new HiDpiIcon(URLS.createURL("icon:t16/" + WorkflowState.UNDER_APPROVAL.getSmallIconName()));
                case SUBSCRIBERS:
                    return new HiDpiIcon(URLS.createURL("icon:t16/user_earth.png"));
                default:
                    return null;
            }
        }).orElse(null);
    }

    @Override
    public String getResultColumnName(String columnId, MTLanguage language) {
        if (columnId.startsWith("attr.")) {
            // Attribute column headers use the attribute type's title in the given language; fixed
            // columns use the base class.
            return this.attributeData.getTitle(columnId, language);
        }
        return super.getResultColumnName(columnId, language);
    }

    @Override
    protected String getDefaultSortColumn() {
        return Column.TITLE.getId();
    }

    @Override
    protected Comparator<MTModel> getComparator(String columnId) {
        // Columns listed here sort by their own key; the LAST_APPROVED, DOCUMENT and people
        // comparators sort by the cell's text, so before documents load every DOCUMENT cell
        // compares as empty. A null from the switch makes map yield empty, and unknown ids fall
        // back to the base class comparator.
        return Column.valueOfId(columnId).map((column) -> {
            switch (column) {
                case ID:
                    return compareLong(MTHistoryEnabled::getID);
                case TITLE:
                    return compareString(MTNamedObject::getTitle);
                case ID_FOR_WEBB:
                    return compareString(this::getPresentableWebId);
                case PREFIX:
                    return compareString(MTDataObject::getPrefix);
                case REVISION:
                    return compareInteger(m -> m.getRevision().getRevision());
                case CREATED:
                    return compareDate(MTDataObject::getCreated);
                case LAST_APPROVED:
                    return compareString(m -> getResultValue(m, Column.LAST_APPROVED.getId()).toString());
                case LAST_APPROVED_BY:
                    return compareString(m -> getResultValue(m, Column.LAST_APPROVED_BY.getId()).toString());
                case LAST_MODIFIED:
                    return compareDate(MTDataObject::getLastModified);
                case LAST_MODIFIED_BY:
                    return compareString(MTDataObject::getLastModifiedByName);
                case LAST_MODIFIED_DATE:
                    return compareDate(MTDataObject::getLastModified);
                case GROUP:
                    return compareString(m -> m.getGroup().getTitle());
                case DOCUMENT:
                    return compareString(m -> getResultValue(m, Column.DOCUMENT.getId()).toString());
                case WORKFLOW_STATE:
                    return compareString(m -> StringUtil.enumToString(m.getWorkflowState()));
                case MAINTAINERS:
                    return compareString(m -> getResultValue(m, Column.MAINTAINERS.getId()).toString());
                case APPROVERS:
                    return compareString(m -> getResultValue(m, Column.APPROVERS.getId()).toString());
                case REVIEWERS:
                    return compareString(m -> getResultValue(m, Column.REVIEWERS.getId()).toString());
                case SUBSCRIBERS:
                    return compareString(m -> getResultValue(m, Column.SUBSCRIBERS.getId()).toString());
                default:
                    return null;
            }
        }).orElse(super.getComparator(columnId));
    }

    @Override
    public Optional<Transferable> getTransferable(List<MTModel> values) {
        // The transfer offers one flavor; getTransferData returns a ModelList of the dragged
        // values whatever flavor is passed.
        return Optional.of(new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{ModelList.getFlavor()};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.match(ModelList.getFlavor());
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                return new ModelList(values);
            }
        });
    }

    @Override
    public boolean canImportData(TransferHandler.TransferSupport transferSupport, List<MTModel> targets, Optional<MTQueryActionProvider.Support> actionSupport) throws UnsupportedFlavorException, IOException {
        // Drops are accepted only into an unlocked workspace, onto at least one target, and only
        // when the data is a document list.
        if (!isWorkspaceEditable()) {
            return false;
        }
        if (targets.isEmpty()) {
            return false;
        }
        if (transferSupport.isDataFlavorSupported(DocumentList.getFlavor())) {
            return true;
        }

        // Could not identify content flavor.
        return false;
    }

    @Override
    public boolean importData(TransferData transferData, List<MTModel> targets, Optional<MTQueryActionProvider.Support> actionSupport, MTRemoteChangeHandler errorHandler) throws UnsupportedFlavorException, IOException {
        // Only document lists are handled; read-only targets are dropped from the list, and if
        // none remain the import is refused before any work starts.
        if (transferData.isDataFlavorSupported(DocumentList.getFlavor())) {

            DocumentList documents = (DocumentList) transferData.getData(DocumentList.getFlavor());
            List<MTModel> editable = targets.stream().filter(this::isEditable).collect(Collectors.toList());
            if (editable.isEmpty()) {
                return false;
            }

            // Three documents dropped on one model give the formatted many-documents text with 3,
            // then a space and the single-model text.
            String msg = buildDocumentDropMessage(documents.size(), editable.size());
            importData(() -> {
                try {
                    for (MTModel model : editable) {
                        // Write permission is checked again when the work runs, since it may have
                        // changed after the drop.
                        if (isEditable(model)) {
                            boolean updated = false;
                            MTCompleteModel full = model.load();
                            for (Document doc : documents) {
                                // Documents already connected, compared by global ID, are skipped,
                                // and the model is saved only when at least one new connection was
                                // added.
                                if (!full.getConnectedDocumentIDs().contains(doc.getGlobalID())) {
                                    full.connectDocument(doc);
                                    updated = true;
                                }
                            }
                            if (updated) {
                                full.save();
                            }
                        }
                    }
                    // After all saves, document titles are reloaded for the edited models so the
                    // document column shows the new connections.
                    loadModelDocumentsWorker(editable.stream().map(model -> (MTModelHeader) model).collect(Collectors.toList()));
                } catch (MTRemoteChangeException ex) {
                    // Remote change conflicts are reported on the event thread; any other failure
                    // goes to the handler on the current thread and is rethrown.
                    SwingUtilities.invokeLater(() -> errorHandler.remoteChangeException(ex));
                } catch (Throwable t) {
                    errorHandler.unknownError(t);
                    throw t;
                }
            }, Babel.getInstance().getString("ModelResult.dropDocuments"), msg);
            return true;
        }

        // Could not identify content flavor.
        return false;
    }

    /**
     * Picks the singular text for exactly one document, otherwise formats the plural text with the
     * count, then appends the model count phrase.
     */
    private String buildDocumentDropMessage(int documentCount, int modelCount) {
        StringBuilder sb = new StringBuilder();
        if (documentCount == 1) {
            sb.append(Babel.getInstance().getString("ModelResult.dropSingleDocument"));
        } else {
            sb.append(String.format(Babel.getInstance().getString("ModelResult.dropManyDocuments"), documentCount));
        }
        sb.append(buildModelCount(modelCount));

        return sb.toString();
    }

    /**
     * Follows the same pattern as the document message, with category texts: singular for one,
     * formatted plural otherwise.
     */
    private String buildCategoryDropMessage(int categoryCount, int modelCount) {
        StringBuilder sb = new StringBuilder();
        if (categoryCount == 1) {
            sb.append(Babel.getInstance().getString("ModelResult.dropSingleCategory"));
        } else {
            sb.append(String.format(Babel.getInstance().getString("ModelResult.dropManyCategories"), categoryCount));
        }
        sb.append(buildModelCount(modelCount));

        return sb.toString();
    }

    /**
     * The status text is always the singular form; only the model count part varies.
     */
    private String buildStatusDropMessage(int modelCount) {
        StringBuilder sb = new StringBuilder();
        sb.append(Babel.getInstance().getString("ModelResult.dropSingleStatus"));
        sb.append(buildModelCount(modelCount));
        
        return sb.toString();
    }


    /**
     * The leading space separates this phrase from the first part; a count of one uses the
     * singular text and any other count, zero included, the formatted plural.
     */
    private String buildModelCount(int modelCount) {
        if (modelCount == 1) {
            return " " + Babel.getInstance().getString("ModelResult.dropToSingle");
        } else {
            return " " + String.format(Babel.getInstance().getString("ModelResult.dropToMany"), modelCount);
        }
    }


    private String getLastApprovedBy(MTModel model) {
        // The log is copied so sorting does not reorder the model's own list.
        List<MTRevisionLogEntry> entries  = new ArrayList<>(model.getRevisionLog());

        var comp = new Comparator<MTRevisionLogEntry>() {
            @Override
            public int compare(MTRevisionLogEntry o1, MTRevisionLogEntry o2) {
                return o1.getTimestamp().compareTo(o2.getTimestamp());
            }
        };
        // Newest first, so the first APPROVED entry found is the latest approval; entries without
        // a workflow state are skipped. With approvals by A at t1 and B at t3 and a draft at t4,
        // the result is B's name, or "" with no approval.
        entries.sort(comp.reversed());//Reversed sort to get the latest revision log first.
        String fullName = entries.stream()
                .filter(entry -> {
                    if(entry.getWorkflowState() != null) {
                        return entry.getWorkflowState().equals("APPROVED");
                    }else {
                        return false;
                    }
                })
                .map(entry -> entry.getUser().getFullName())
                .findFirst()
                .orElse("");
        return fullName;
    }

    private String getLastApproved(MTModel model) {
        // Same search as getLastApprovedBy, returning the timestamp's text instead of the user's
        // name.
        List<MTRevisionLogEntry> entries  = new ArrayList<>(model.getRevisionLog());

        var comp = new Comparator<MTRevisionLogEntry>() {
            @Override
            public int compare(MTRevisionLogEntry o1, MTRevisionLogEntry o2) {
                return o1.getTimestamp().compareTo(o2.getTimestamp());
            }
        };
        // Newest entry first; with no APPROVED entry the result is "".
        entries.sort(comp.reversed());//Reversed sort to get the latest revision log first.
        String time = entries.stream()
                .filter(entry -> {
                    if(entry.getWorkflowState() != null) {
                        return entry.getWorkflowState().equals("APPROVED");
                    }else {
                        return false;
                    }
                })
                .map(entry -> entry.getTimestamp().toString())
                .findFirst()
                .orElse("");
        return time;
    }


    private String getUserDateString(MTUserHeader user, Date date) {
        // Gives "full name - short date and time"; used for the created and last modified cells.
        return user.getFullName() + " - " + this.df.format(date);
    }

    private String getPresentableWebId(MTModel result) {
        // A reference ID equal to the UUID is shown as empty; for example both "abc" give "".
        // getReferenceID must not return null.
        return result.getReferenceID().equals(result.getUUID()) ? "" : result.getReferenceID();
    }

    private MTRepositoryStateListener createRepsitoryStateListener() {
        // Tracks whether the repository is open, so document loads can avoid querying a closing
        // repository.
        return new MTRepositoryStateListener() {
            @Override
            public void repositoryOpened(MTRepositoryHeader mtRepositoryHeader, MTWorkspaceHeader mtWorkspaceHeader) {
                repositoryOpen = true;
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader mtRepositoryHeader, MTWorkspaceHeader mtWorkspaceHeader) {
                repositoryOpen = false;
            }
        };
    }

    private MTModelStoreListener createUpdateListener() {
        // Events for other workspaces are ignored, except modelChanged, which applies to any
        // model. Row changes are posted to the event thread because table model updates and their
        // events belong there.
        return new MTModelStoreListener() {
            @Override
            public void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repo) {
                if (workspace.equals(getStore().getCurrentWorkspace())) {
                    SwingUtilities.invokeLater(() -> addValue(model));
                }
            }

            @Override
            public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repo) {
                if (workspace.equals(getStore().getCurrentWorkspace())) {
                    // Rows are removed by UUID, since only the UUID of the removed model is
                    // supplied.
                    SwingUtilities.invokeLater(() -> removeValues(m -> m.getUUID().equals(modelUUID)));
                }
            }

            @Override
            public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
                // The header is expanded and its attribute data refreshed off the event thread;
                // then rows equal to the full model are replaced and its document titles reloaded.
                new SwingWorker<MTModel, Void>() {
                    @Override
                    protected MTModel doInBackground() throws Exception {
                        MTModel value = model.expand();
                        attributeData.update(value);
                        return value;
                    }

                    @Override
                    protected void done() {
                        try {
                            MTModel value = get();
                            updateValues(value::equals, value);
                            loadModelDocumentsWorker(List.of(value));
                        } catch (InterruptedException | ExecutionException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }.execute();
            }

            @Override
            public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo) {
                if (workspace.equals(getStore().getCurrentWorkspace())) {
                    // Rows are matched by UUID rather than equals when a revision is created.
                    SwingUtilities.invokeLater(() -> updateValues(m -> m.getUUID().equals(model.getUUID()), model));
                }
            }

            @Override
            public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repo) {
                if (workspace.equals(getStore().getCurrentWorkspace())) {
                    SwingUtilities.invokeLater(() -> updateValue(model));
                }
            }

            @Override
            public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
                if (workspace.equals(getStore().getCurrentWorkspace())) {
                    SwingUtilities.invokeLater(() -> updateValue(model));
                }
            }


        };
    }

    private MTAttributeTypeListener createAttributeTypeListener() {
        return new MTAttributeTypeListener() {
            @Override
            public void attributeTypeAdded(MTAttributeType type, MTRepository repository) {
                // Synchronized on the model itself, the same monitor getResultColumns uses, so a
                // rebuild never runs while the cache is being reset.
                synchronized (ModelResult.this) {
                    if (repository.equals(getStore().getCurrentRepository())) {
                        columns = null; // reset column list and make it rebuild on next access
                    }
                }
            }

            @Override
            public void attributeTypeRemoved(MTAttributeType type, MTRepository repository) {
                synchronized (ModelResult.this) {
                    if (repository.equals(getStore().getCurrentRepository())) {
                        columns = null; // reset column list and make it rebuild on next access
                        // A removed attribute that the filter showed is hidden by wrapping the old
                        // filter: its id now maps to empty while every other id keeps its old
                        // index. setColumnFilter then starts the usual data loads.
                        Function<String, Optional<Integer>> columnFilter = getColumnFilter();
                        String columnId = "attr." + type.getUUID().toLowerCase();
                        if (columnFilter.apply(columnId).isPresent()) { // if it was part of the column filter then take it out
                            setColumnFilter((id) -> (id.equals(columnId) ? Optional.empty() : columnFilter.apply(id)));
                        }
                    }
                }
            }

            @Override
            public void attributeTypeChanged(MTAttributeType type, MTRepository repository) {
                synchronized (ModelResult.this) {
                    if (repository.equals(getStore().getCurrentRepository())) {
                        columns = null; // reset column list and make it rebuild on next access
                    }
                }
            }

        };
    }

    private String getStateTitle(WorkflowState state) {
        // Maps each workflow state to its localized title; EDITABLE uses the maintenance text and
        // UNDER_REVISION the rejected text, and a state not listed gives "".
        switch (state) {
            case APPROVED:
                return Babel.getInstance().getString("WorkflowState.approved");
            case ARCHIVED:
                return Babel.getInstance().getString("WorkflowState.archived");
            case DRAFT:
                return Babel.getInstance().getString("WorkflowState.draft");
            case EDITABLE:
                return Babel.getInstance().getString("WorkflowState.maintenance");
            case NEW:
                return Babel.getInstance().getString("WorkflowState.new");
            case UNDER_REVIEW:
                return Babel.getInstance().getString("WorkflowState.underReview");
            case UNDER_APPROVAL:
                return Babel.getInstance().getString("WorkflowState.underApproval");
            case UNDER_REVISION:
                return Babel.getInstance().getString("WorkflowState.rejected");
        }
        return "";
    }


    /**
     * Collects every current row and loads attribute data only for columns the current filter
     * shows, returning whatever attributeData.load reports.
     */
    private boolean loadLazyData() {
        List<MTModel> rows = new ArrayList<>();
        for (int i = 0; i < getRowCount(); i++) {
            rows.add(getValueAt(i));
        }
        return this.attributeData.load(rows, getResultColumns()
                .stream()
                .filter(id -> getColumnFilter().apply(id).isPresent())
                .collect(Collectors.toList())
        );
    }

    /**
     * Takes a snapshot of all current rows and loads their document titles.
     */
    private void loadAllModelDocumentWorker() {
        List<MTModelHeader> models = new ArrayList<>();
        for (int i = 0; i < getRowCount(); i++) {
            models.add(getValueAt(i));
        }
        loadModelDocumentsWorker(models);
    }

    private void loadModelDocumentsWorker(List<MTModelHeader> models) {
        // A closed repository returns early without starting a worker or completing the future, so
        // publish mode never waits here.
        if (!repositoryOpen) {
            LOG.warning("Trying to load model documents on closed repository. Will return empty list (1)");
            return;
        }
        // The future exists only so publish mode can wait for done() to finish.
        CompletableFuture f = new CompletableFuture();
        // The previous map is captured before the background clears the field, so merging keeps
        // titles of models this run does not query.
        Map<Long, Set<String>> previous = modelDocuments.orElse(Map.of());
        new SwingWorker<Map<Long, Set<String>>, Void>() {
            @Override
            protected Map<Long, Set<String>> doInBackground() throws Exception {

                // Clearing the field makes cells show empty document lists while loading and lets
                // a concurrent setColumnFilter start a full load.
                modelDocuments = Optional.empty();
                if (!repositoryOpen) {
                    LOG.warning("Trying to load model documents on closed repository. Will return empty list (2)");
                    return Map.of();
                }

                Map<Long, Set<String>> newModelDocuments = new HashMap<>();
                MTWorkspace ws = getStore().getCurrentWorkspace();
                if (ws == null) {
                    LOG.warning("Trying to load model documents on closed repository. Will return empty list (3)");
                    return Map.of();
                }
                // One query fetches the documents for all requested models, stored by model
                // context so each model's documents can be read separately below.
                MTQueryResult documentQueryResult = ws.createQuery()
                        .documentSources()
                        .selectByModels(models)
                        .storeContexts(MTQuery.ResultContext.MODEL)
                        .execute();
                // Every requested model gets an entry, even one with no documents (an empty set).
                // The stored map is merged with this result.
                for (MTModelHeader model : models) {
                    newModelDocuments.put(model.getID(), documentQueryResult
                            .getContextIterator(Document.class, MTQuery.ResultContext.MODEL, model.getID())
                            .stream()
                            .map(Document::getTitle)
                            .collect(Collectors.toSet())
                    );
                }
                return newModelDocuments;
            }

            @Override
            protected void done() {
                try {
                    // Results are dropped if the repository closed during the load, and the field
                    // then stays empty.
                    if (repositoryOpen) {
                        // Merge order is previous map, then any map stored by another worker
                        // meanwhile, then this result, so later puts win. With previous
                        // {1:{A},2:{B}} and a reload of model 2 finding {C}, the result is
                        // {1:{A},2:{C}}.
                        Map<Long, Set<String>> merged = new HashMap<>(previous);
                        modelDocuments.ifPresent(merged::putAll);
                        merged.putAll(get());
                        modelDocuments = Optional.of(merged);
                        fireTableDataChanged();
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                } finally {
                    // Completing in finally means a waiting publish call is released even when the
                    // load failed.
                    f.complete(null);
                }
            }
        }.execute();
        // In publish mode, off the event thread, this call blocks until done() has stored the document titles and
        // completed the future, so rows published afterwards show their documents. In the
        // interactive mode it returns at once, and the table refreshes later through
        // fireTableDataChanged().
        if (isPublish && !SwingUtilities.isEventDispatchThread()) {
            // Joining on the event thread would wait for done(), which must itself run on that
            // thread, so the thread check avoids a hang.
            f.join();
        }
    }

    private boolean isWorkspaceEditable() {
        MTWorkspace ws = getStore().getCurrentWorkspace();
        // A missing workspace counts as not editable, as does a locked one.
        return ws != null ? !ws.isLocked() : false;
    }
}
