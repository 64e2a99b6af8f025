package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.table.TableCellEditor;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.TransferData;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.AlphaNumComparator;
import se.pelrabex.mt.tools.text.AlphaNumLocaleComparator;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.search.table.SearchResults;
import se.pelrabex.mt.ui.search.table.UIDefaultTableSearchModel;

/**
 * Model abstraction for a specific query result.
 *
 * @param <T> query result type
 * @param <S> query result identifier type
 */
public abstract class QueryResultModel<T, S> extends UIDefaultTableSearchModel {

    /**
     * Small result size.
     * <p>
     * Small results are to be considered when rendering views and for huge full
     * query results increase performance.</p>
     */
    public static final int SMALL_RESULT_SIZE = 500; // interpret special when listing > SMALL_RESULT_SIZE

    private static final int NAV_ICON_WIDTH = 26;

    /**
     * Always expect the title icon in first column.
     */
    public static final boolean ALWAYS_TITLE_ICON_IN_FIRST_COLUMN = true;

    //
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    private final Class<T> resultType;
    private final MTQuery query;
    private final MTQueryResult queryResult;
    private final MTStore store;
    private RepositoryConfiguration configuration;
    private final Optional<Shell> shell;
    private final List<T> results;
    private final Optional<QueryBuilderFactory.QueryType> queryType;
    private final AttributeHelper helper;
    //
    private Function<String, Optional<Integer>> columnFilter;
    private boolean sortAscending = true;
    private MTRemoteChangeHandler errorHandler;
    /**
     * If all results of the query have been loaded
     */
    private boolean showAll;

    private int totalCount;
    private List<String> filteredColumns;

    private String sortColumn;

    /**
     * Create query result model.
     *
     * @param queryResultType the query result type
     * @param query the query
     * @param showAll flag if to show all results
     * @param store the store
     * @param configuration the configuration
     * @param shell the shell
     * @param helper the attribute helper
     */
    public QueryResultModel(Class<T> queryResultType, MTQuery query, boolean showAll, MTStore store, RepositoryConfiguration configuration, Shell shell, AttributeHelper helper) {
        this.helper = helper;
        this.resultType = queryResultType;
        this.store = store;
        this.configuration = configuration;
        this.shell = Optional.ofNullable(shell);
        this.results = new ArrayList<>();
        this.query = query;
        this.queryType = getResultType(query);
        this.queryResult = query.execute();
        MTIterator<T> it = queryResult.getIterator(queryResultType);

        // Starts true and stays true unless the loop stops early. isShowAll therefore reports
        // whether every row was loaded, not the value passed in.
        this.showAll = true;
        int count = 0;
        while (it.hasNext()) {
            // Without showAll, at most SMALL_RESULT_SIZE rows are loaded. The counter rises before
            // the test, so the field is cleared only when a 501st item exists. A result of exactly
            // 500 loads fully and keeps showAll true.
            if (!showAll && ++count > SMALL_RESULT_SIZE) {
                this.showAll = false;
                break;
            } else {
                this.results.add(it.next());
            }
        }
        // Never less than the number of loaded rows. For example, 1200 hits without showAll give
        // 500 rows, showAll false and totalCount 1200 if the iterator reports 1200. Later adds and
        // removes keep this count in step.
        this.totalCount = Math.max(this.results.size(), it.getSize());
        // Only the sort column is recorded here. The rows keep iterator order until setSortColumn
        // reorders them.
        sortColumn = getDefaultSortColumn();
    }

    /**
     * Set remote change exception handler.
     * <p>
     * Hook for implementors to set an exception handler to warn about attemts
     * to do data manipulation changes on an already or recently returned query
     * result.
     * </p>
     *
     * @param errorHandler the error handler
     */
    public void setErrorHandler(MTRemoteChangeHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Get query result error handler.
     *
     * @return optionally error handler, else null
     */
    MTRemoteChangeHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * Get query result
     *
     * @return query result
     */
    public MTQueryResult getQueryResult() {
        return queryResult;
    }

    /**
     * Get current store
     *
     * @return store
     */
    public MTStore getStore() {
        return store;
    }

    /**
     * Get configuration
     *
     * @return configuration
     */
    RepositoryConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Get current shell
     *
     * @return shell
     */
    Optional<Shell> getShell() {
        return shell;
    }

    /**
     * Hook for the model to signal that the default result columns and cached
     * text results have been updated
     */
    public void languageChanged() {
        fireTableDataChanged();
    }

    public Class<T> getResultType() {
        return resultType;
    }

    public void detach() {
    }

    public boolean isShowAll() {
        return showAll;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public boolean isTranslationEnabled() {
        return false;
    }

    public TranslationModel<T, S> getTranslationModel() {
        return null;
    }

    /**
     * Get searchable class
     * <p>
     * Model implementing this method should return searchable components for
     * search and also allows table header column search options to be filtered
     * accordingly.
     * </p>
     *
     * @return by default always returns UI default table cell value type
     */
    public Class<?> getSearchableClass() {
        return Object.class;
    }

    /**
     * Get query result value
     *
     * @param result query result
     * @param columnId optional column id
     * @param language current language
     * @return value for result row and column
     */
    public abstract Object getResultValue(T result, String columnId, MTLanguage language);

    /**
     * Get expanded query result value
     * <p>
     * This method allows for a more fine granular search example where multiple
     * values per result row and column could be searched independently. It also
     * allows search within a table row where a value may not be presented as
     * part of the table result model (e.g. not to be displayed).</p>
     *
     * @param result query result
     * @param columnId optional column id
     * @param language optional language
     * @return list of values for result row and column
     */
    public List<Object> getExpandedResultValue(T result, String columnId, MTLanguage language) {
        // By default a single-element list holding the published value.
        return Arrays.asList(getPublishedResultValue(result, columnId, language));
    }

    /**
     * Get published query result value
     * <p>
     * This method returns the value of a search result as it is when published
     * and typically as HTML format.</p>
     * <p>
     * Typically is just wraps {@link #getResultValue(java.lang.Object, java.lang.String, se.pelrabex.extensions.store.MTLanguage)
     * }.</p>
     *
     * @param result query result
     * @param columnId optional column id
     * @param language optional language
     * @return published value for result row and column
     */
    public Object getPublishedResultValue(T result, String columnId, MTLanguage language) {
        return getResultValue(result, columnId, language);
    }

    /**
     * Get query result icon
     *
     * @param result query result
     * @param columnId optional column id
     * @return icon for result row and column
     */
    public abstract Icon getResultIcon(T result, String columnId);

    /**
     * Get query result font
     *
     * @param defaultFont default result font
     * @param result query result
     * @param columnId optional column id
     * @return font for result row and column
     */
    public Font getResultFont(Font defaultFont, T result, String columnId) {
        return defaultFont;
    }

    /**
     * Get all declared result columns
     *
     * @return result columns
     */
    public abstract List<String> getResultColumns();

    /**
     * Get result column icon
     *
     * @param columnId optional column id
     * @return icon for column header
     */
    public abstract Icon getResultColumnIcon(String columnId);

    /**
     * Get result identifier
     *
     * @param result query result
     * @return result unique identifier
     */
    public abstract S getResultId(T result);

    /**
     * Get query result row identifier
     *
     * @param result query result
     * @return indicator of model specific query type with identifier
     */
    public abstract QueryBuilder.RowId getResultRowId(T result);

    /**
     * Get editable prepared attribute for attribute attribute
     *
     * @param result query result
     * @param columnId optional column id
     * @param language optional language
     * @return prepared attribute for result row and column if editable
     */
    protected abstract Optional<PreparedAttribute> getEditablePreparedAttribute(T result, String columnId, MTLanguage language);

    /**
     * Get displayble prepared attribute for attribute attribute
     * 
     * @param result query result
     * @param columnId optional column id
     * @param language optional language
     * @return prepared attribute for result row and column
     */
    protected abstract Optional<PreparedAttribute> getPresentablePreparedAttribute(T result, String columnId, MTLanguage language);

    /**
     * Get query result column name
     *
     * @param columnId optional column name
     * @param language current language
     * @return column name for result column
     */
    public String getResultColumnName(String columnId, MTLanguage language) {
        return Column.valueOfId(columnId).map(Column::getTitle).orElse("");
    }

    /**
     * Get query result value for current language
     *
     * @param result query result
     * @param columnId optional column id
     * @return value for result row and column
     */
    public final Object getResultValue(T result, String columnId) {
        return getResultValue(result, columnId, getStore().getCurrentLanguage());
    }

    /**
     * Get query published result value for current language
     *
     * @param result query result
     * @param columnId optional column id
     * @return published value for result row and column
     */
    public final Object getPublishedResultValue(T result, String columnId) {
        return getPublishedResultValue(result, columnId, getStore().getCurrentLanguage());
    }

    public final Object getResultValue(T result, int columnIndex, MTLanguage language) {
        return getResultValue(result, getResultColumnId(columnIndex), language);
    }

    public final Icon getResultIcon(T result, int columnIndex) {
        return getResultIcon(result, getResultColumnId(columnIndex));
    }

    public final Font getResultFont(Font defaultFont, T result, int columnIndex) {
        return getResultFont(defaultFont, result, getResultColumnId(columnIndex));
    }

    public final String getResultColumnName(String columnId) {
        return getResultColumnName(columnId, getStore().getCurrentLanguage());
    }

    public final String getResultColumnName(int columnIndex, MTLanguage language) {
        return getResultColumnName(getResultColumnId(columnIndex), language);
    }

    public final Icon getResultColumnIcon(int columnIndex) {
        return getResultColumnIcon(getResultColumnId(columnIndex));
    }

    /**
     * Get sort column id
     *
     * @return column id to sort by, else null
     */
    public String getSortColumn() {
        return sortColumn;

    }

    /**
     * Test if column is mandatory
     *
     * @param columnId optional column id
     * @return true if column is mandatory
     */
    public boolean isColumnMandatory(String columnId) {
        return Column.TITLE.equalsId(columnId);
    }

    /**
     * Get if sort is ascending
     *
     * @return true if sort is ascending
     */
    public boolean isSortAscending() {
        return sortAscending;
    }

    /**
     * Get transferable
     *
     * @param values query results
     * @return optionally transferable or else empty if empty parameters/
     * transferable not supported
     */
    public Optional<Transferable> getTransferable(List<T> values) {
        return Optional.empty();
    }

    /**
     * Test if data can be imported
     *
     * @param transferSupport transfer support
     * @param targets the target query results
     * @param actionSupport optional query action support
     * @return true if query action support is present and <code>targets</code>
     * can be imported onto
     * @throws UnsupportedFlavorException
     * @throws IOException
     */
    public boolean canImportData(TransferHandler.TransferSupport transferSupport, List<T> targets, Optional<MTQueryActionProvider.Support> actionSupport) throws UnsupportedFlavorException, IOException {
        return false;
    }

    /**
     * Import data
     *
     * @param transferData optionally transfer data
     * @param targets the target query results
     * @param actionSupport optional action support
     * @param errorHandler the error handler
     * @return true if query action support is present and <code>targets</code>
     * can be imported
     * @throws UnsupportedFlavorException
     * @throws IOException
     */
    public boolean importData(TransferData transferData, List<T> targets, Optional<MTQueryActionProvider.Support> actionSupport, MTRemoteChangeHandler errorHandler) throws UnsupportedFlavorException, IOException {
        return false;
    }

    /**
     * Import data task runnable
     *
     * @param importer importer runnable
     * @param progressText the progress text
     * @param completeMessage the complete message
     */
    void importData(Runnable importer, String progressText, String completeMessage) {
        SwingWorker worker = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                importer.run();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // A notification is shown only after success, with a message and a shell
                    // present. A failure is rethrown from done() instead.
                    if (completeMessage != null) {
                        QueryResultModel.this.shell.ifPresent(sh -> {
                            sh.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO, completeMessage, "", false, 16000));
                        });
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        // The worker is handed to the shell's progress display before it starts, so progress
        // covers the whole run.
        getShell().ifPresent(shell -> {
            shell.showProgress(worker, progressText);
        });
        worker.execute();
    }

    /**
     * Export selected result rows as text
     *
     * @param rows rows to export
     * @return textual representation of query result or empty if no rows to
     * export
     */
    public Optional<String> exportAsText(int[] rows) {
        if (rows != null && rows.length != 0) {
            StringBuilder data = new StringBuilder();

            // Output is a header line followed by one line per row. Cells are separated by tabs,
            // every line ends with a newline, and tags are stripped. For two columns and one row
            // this gives "Title\tPrefix\nA\tB\n".
            for (int j = 0; j < getColumnCount() - 1; j++) {
                String columnHeader = getColumnName(j);
                data.append(columnHeader);
                data.append("\t");
            }
            String columnHeader = getColumnName(getColumnCount() - 1);
            data.append(columnHeader);
            data.append("\n");

            for (int i = 0; i < rows.length; i++) {
                // These are model row indices into results, not view rows.
                int row = rows[i];
                for (int j = 0; j < getColumnCount() - 1; j++) {
                    Object val = getPublishedValueAt(row, j);
                    // A null cell is written as the text "null".
                    data.append(StringUtil.removeTags(Objects.toString(val)));
                    data.append("\t");
                }
                Object val = getPublishedValueAt(row, getColumnCount() - 1);
                data.append(StringUtil.removeTags(Objects.toString(val)));
                data.append("\n");
            }
            return Optional.of(data.toString());
        } else {
            return Optional.empty();
        }
    }

    /**
     * Get export type
     *
     * @return class type to export, by default null for no type
     */
    public Class getExportType() {
        return null;
    }

    /**
     * Get query based on input query and values
     *
     * @param query the input query
     * @param values the current values
     * @return query for the <code>values</code>, by default null
     */
    public MTQuery getQuery(MTQuery query, List<T> values) {
        return null;
    }

    /**
     * Get transferable icon for query result
     *
     * @return transferable icon
     */
    public Icon getTransferableIcon() {
        return queryType.map(this::getTypeIcon).orElse(null);
    }

    /**
     * Set sort column
     *
     * @param columnId sort column id
     * @param sortAscending flag if ascending sort
     */
    public void setSortColumn(String columnId, boolean sortAscending) {
        // Ignored unless the column is currently visible, or declared when no filter is set.
        if (filteredColumns == null ? getResultColumns().contains(columnId) : filteredColumns.contains(columnId)) {
            // Nothing is re-sorted or fired when both column and direction are unchanged.
            if (!Objects.equals(sortColumn, columnId) || sortAscending != this.sortAscending) {
                this.sortColumn = columnId;
                this.sortAscending = sortAscending;
                Comparator<T> comp = getComparator(this.sortColumn);
                if (!sortAscending) {
                    comp = comp.reversed();
                }
                // Collections.sort is stable, so rows that compare equal keep their previous
                // relative order.
                Collections.sort(results, comp);
                fireTableDataChanged();
            }
        }
    }

    protected List<T> getResults() {
        return results;
    }

    /**
     * Get default sort column for result model
     *
     * @return default sort column or null if not set
     */
    protected String getDefaultSortColumn() {
        return null;
    }

    /**
     * Get comparator for sort column
     *
     * @param sortColumn the column index
     * @return comparator for sort column
     */
    protected final Comparator<T> getComparator(int sortColumn) {
        return getComparator(getResultColumnId(sortColumn));
    }

    /**
     * Get comparator for column id
     * <p>
     * Attribute columns are sorted by the store's current language.</p>
     *
     * @param sortColumn the sort column id
     * @return comparator
     */
    protected Comparator<T> getComparator(String sortColumn) {
        // Attribute columns carry the "attr." prefix. The helper's comparator is looked up by the
        // id without it, so "attr.abc" becomes "abc".
        if (sortColumn.startsWith("attr.")) {
            // The language is captured once, so the comparator keeps sorting by the language
            // current when it was created.
            MTLanguage lang = store.getCurrentLanguage();
            Comparator<PreparedAttribute> paComp = helper.getComparator(sortColumn.substring("attr.".length()), lang);
            return (o1, o2) -> {
                Optional<PreparedAttribute> pa1 = getPresentablePreparedAttribute(o1, sortColumn, lang);
                Optional<PreparedAttribute> pa2 = getPresentablePreparedAttribute(o2, sortColumn, lang);
                // In ascending order, rows that have the attribute come before rows that lack it.
                // Reversing the comparator puts the missing ones first.
                if (pa1.isPresent() && pa2.isPresent()) {
                    return paComp.compare(pa1.get(), pa2.get());
                } else if (pa1.isPresent()) {
                    return -1;
                } else if (pa2.isPresent()) {
                    return 1;
                } else {
                    return 0;
                }
            };
        } else {
            return compareString(val -> {
                // A null value becomes an empty string, so it sorts like an empty value.
                return Objects.toString(getResultValue(val, sortColumn), "");
            });
        }
    }

    protected final Optional<Integer> getResultMaxWidth(int columnIndex) {
        return getResultMaxWidth(getResultColumnId(columnIndex));
    }

    /**
     * Get column max width by columnId.
     *
     * @param columnId the column id
     * @return max column width if set, else empty
     */
    protected Optional<Integer> getResultMaxWidth(String columnId) {
        return Column.valueOfId(columnId).map(Column::getMaxWidth).orElse(Optional.empty());
    }

    protected final Optional<Integer> getResultMinWidth(int columnIndex) {
        return getResultMinWidth(getResultColumnId(columnIndex));
    }

    /**
     * Get column min width by columnId.
     *
     * @param columnId the column id
     * @return min column width if set
     */
    protected Optional<Integer> getResultMinWidth(String columnId) {
        // Ids that are not known Column values get a minimum width of 250. Their maximum width
        // stays empty.
        return Column.valueOfId(columnId).map(Column::getMinWidth).orElse(Optional.of(250));
    }

    public boolean isTitleEditable(Optional<T> value) {
        return false;
    }

    public boolean isRevisionLocked(T value) {
        return false;
    }

    public boolean isRevisionLocked(int rowIndex) {
        // The index is a row position in results.
        return isRevisionLocked(results.get(rowIndex));
    }

    public Optional<MTRevisionOperation> getRevisionOperation(T value) {
        return Optional.empty();
    }

    public Optional<UIRevisionTransitionPopup> getRevisionTransitionDialog(T value, MTRevisionOperation op) {
        return Optional.empty();
    }

    /**
     * Convenience method to also allow for changing entity title.
     *
     * @param value the value
     * @param title the new title
     * @throws MTRemoteChangeException
     * @throws MTRevisionException
     * @throws MTAccessException
     */
    public void setTitle(T value, String title) throws MTRemoteChangeException, MTRevisionException, MTAccessException {
    }

    /**
     * Test if prefix is editable in table.
     *
     * @param value the value
     * @return true if prefix is editable in table
     */
    public boolean isPrefixEditable(Optional<T> value) {
        return false;
    }

    /**
     * Test if prefix is locked for editing in table.
     *
     * @param value the value
     * @return true if prefix is locked
     */
    public boolean isPrefixLocked(Optional<T> value) {
        return false;
    }

    /**
     * Set prefix/code for result row
     *
     * @param value result value
     * @param prefix new prefix/code
     * @throws MTRemoteChangeException
     */
    public void setPrefix(T value, String prefix) throws MTRemoteChangeException {
    }

    /**
     * Set by query result column custom editor
     *
     * @param result search result
     * @param columnId the column id
     * @param invoker the component invoking action
     * @param screenPoint the point to display popup
     */
    public void editResult(T result, String columnId, Component invoker, Point screenPoint) {
    }

    /**
     * Set by query result column custom editor for table output result
     *
     * @param row the row
     * @param column the col (view)
     * @param invoker the component invoking action
     * @param screenPoint the point to display popup
     */
    public final void editResult(int row, int column, Component invoker, Point screenPoint) {
        // The column is a view index and is mapped to its model id.
        editResult(results.get(row), getColumnId(column), invoker, screenPoint);
    }

    public Function<String, Optional<Integer>> getColumnFilter() {
        // Never returns null. With no filter set, the returned function gives no position for any
        // column.
        return (columnFilter == null ? (col) -> Optional.empty() : columnFilter);
    }

    public void setColumnFilter(Function<String, Optional<Integer>> columnFilter) {
        this.columnFilter = columnFilter;
        if (columnFilter == null) {
            // A null filter shows all result columns in declared order.
            this.filteredColumns = null;
        } else {
            // Only columns with a position are kept, ordered by that position. For example,
            // setOrder([b, a]) over result columns [a, b, c] shows b, then a, and hides c.
            this.filteredColumns = getResultColumns().stream().filter(id -> columnFilter.apply(id).isPresent()).sorted(Comparator.comparing(id -> columnFilter.apply(id).orElse(-1))).collect(Collectors.toList());
        }
        // Column count and order may both change, so a structure change is fired rather than a
        // data change.
        fireTableStructureChanged();
    }

    public final Optional<Integer> getMaxWidth(int columnIndex) {
        return getResultMaxWidth(columnFromViewToModel(columnIndex));
    }

    public final Optional<Integer> getMinWidth(int columnIndex) {
        return getResultMinWidth(columnFromViewToModel(columnIndex));
    }

    @Override
    public final int getRowCount() {
        return results.size();
    }

    @Override
    public final int getColumnCount() {
        // Counts only visible columns when a filter is set.
        return filteredColumns == null ? getResultColumns().size() : filteredColumns.size();
    }

    /**
     * Get result value at row
     *
     * @param rowIndex at row index
     * @return value for row <code>rowIndex</code>
     */
    public T getValueAt(int rowIndex) {
        return results.get(rowIndex);
    }

    /**
     * Get row having value
     *
     * @param value the value
     * @return row for value
     */
    public int indexOf(T value) {
        // Equality-based and returns the first match, or -1 if there is none.
        for (int i = 0; i < getRowCount(); i++) {
            if (Objects.equals(value, results.get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // Column indices here are view indices and are mapped through the column filter.
        return getResultValue(getValueAt(rowIndex), getColumnId(columnIndex));
    }

    public final Object getPublishedValueAt(int rowIndex, int columnIndex) {
        return getPublishedResultValue(getValueAt(rowIndex), getColumnId(columnIndex));
    }

    /**
     * Get column id
     *
     * @param columnIndex the column
     * @return column id for <code>columnIndex</code> or empty if invalid <code>columnIndex</code>
     */
    public String getColumnId(int columnIndex) {
        return getResultColumnId(columnFromViewToModel(columnIndex));
    }

    public String getResultColumnId(int columnIndex) {
        // -1 stands for no column and yields an empty id instead of an index error.
        if (columnIndex == -1) {
            return "";
        } else {
            return getResultColumns().get(columnIndex);
        }
    }

    public QueryBuilder.RowId getRowId(int rowIndex) {
        return getResultRowId(results.get(rowIndex));
    }

    public boolean isEditable(int rowIndex) {
        return isEditable(results.get(rowIndex));
    }

    protected boolean isEditable(T value) {
        return true;
    }

    public Font getFont(Font defaultFont, int rowIndex, int columnIndex) {
        return getResultFont(defaultFont, results.get(rowIndex), columnFromViewToModel(columnIndex));
    }

    public final Icon getIcon(int rowIndex, int columnIndex) {
        String colID = getColumnId(columnIndex);
        // if mandatory column id ALWAYS_TITLE_ICON_IN_FIRST_COLUMN then always title icon if is first column that is rendered else icon from column
        int realColumnIndex = 0;
        // Uses all result columns when no filter is set. realColumnIndex is the visible position of the
        // column, or the list size if the column is not found.
        List<String> visibleColumns = filteredColumns == null ? getResultColumns() : filteredColumns;
        while (realColumnIndex < visibleColumns.size() && !visibleColumns.get(realColumnIndex).equals(colID)) {
            realColumnIndex++;
        }
        // The first visible column always shows the title icon, whatever it holds. The title
        // column shows no icon when it appears elsewhere.
        if (ALWAYS_TITLE_ICON_IN_FIRST_COLUMN && realColumnIndex == 0) {
            return getResultIcon(results.get(rowIndex), "title");
        } else if (colID.equals("title")) {
            return null;
        } else {
            return getResultIcon(results.get(rowIndex), columnFromViewToModel(columnIndex));
        }
    }

    @Override
    public final boolean isCellEditable(int rowIndex, int columnIndex) {
        // A locked workspace or a non-editable row disables every cell, before any column-specific
        // check.
        if (store.getCurrentWorkspace().isLocked() || !isEditable(rowIndex)) {
            return false;
        } else {
            if (Column.TITLE.equalsId(getColumnId(columnIndex))) {
                return isTitleEditable(Optional.of(getValueAt(rowIndex)));
            } else if (Column.PREFIX.equalsId(getColumnId(columnIndex))) {
                return isPrefixEditable(Optional.of(getValueAt(rowIndex)));
            } else {
                // Gets the view index, not the model index.
                return isColumnEditable(columnIndex);
            }
        }
    }

    public boolean isColumnEditable(int columnIndex) {
        return false;
    }

    public Optional<TableCellEditor> getCellEditor(JTable table, int column) {
        return Optional.empty();
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Only title and prefix are written here. Values for other columns are ignored.
        if (Column.TITLE.equalsId(getColumnId(columnIndex))) {
            T entity = getValueAt(rowIndex);
            // The store write runs off the event dispatch thread. A failure is rethrown from
            // done() on that thread as a RuntimeException.
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    setTitle(entity, aValue.toString());
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                    } catch (InterruptedException | ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }

            }.execute();
        } else if (Column.PREFIX.equalsId(getColumnId(columnIndex))) {
            T entity = getValueAt(rowIndex);
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    setPrefix(entity, aValue.toString());
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                    } catch (InterruptedException | ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }
    }

    @Override
    public final String getColumnName(int column) {
        return getResultColumnName(columnFromViewToModel(column), getStore().getCurrentLanguage());
    }

    public Icon getColumnIcon(int columnIndex) {
        return getResultColumnIcon(columnFromViewToModel(columnIndex));
    }

    /**
     * Get row index for value <code>value</code>
     *
     * @param value the value
     * @return row index or -1 if not a value
     */
    public int getIndex(T value) {
        return results.indexOf(value);
    }

    public void removeValues(List<T> values) {
        // Each result row is looked up in the given list, so the cost grows with both sizes.
        removeValues(m -> values.contains(m));
    }

    /**
     * Add property change listener
     *
     * @param name the property name
     * @param l the listener
     */
    public void addPropertyChangeListener(String name, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(name, l);
    }

    /**
     * Remove property change listener
     *
     * @param name the property name
     * @param l the listener
     */
    public void removePropertyChangeListener(String name, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(name, l);
    }

    /**
     * Invalilate data.
     * <p>
     * Invalidate current data inorder for table model to update as soon as
     * possible.</p>
     * <p>
     * Use if data is invalidated by external events as repository transactions,
     * umanaged data storage changes etc.</p>
     */
    protected void invalidateData() {
        // The old and new values always differ, so every call notifies listeners.
        pcs.firePropertyChange("invalidData", false, true);
    }

    /**
     * Get comparator for string value f given row type
     *
     * @param f value converter function
     * @return comparator for <code>f</code>
     */
    protected Comparator<T> compareString(Function<T, String> f) {
        AlphaNumComparator delegate = new AlphaNumComparator();
        return (a, b) -> {
            String val1 = f.apply(a);
            String val2 = f.apply(b);
            // Null or empty strings sort after non-empty ones in ascending order. Two empty or
            // null values go to the delegate.
            if ((val1 == null || val1.isEmpty()) && (val2 != null && !val2.isEmpty())) {
                return 1;
            } else if ((val2 == null || val2.isEmpty()) && (val1 != null && !val1.isEmpty())) {
                return -1;
            } else {
                return delegate.compareString(val1, val2);
            }
        };
    }

    /**
     * Get comparator for string value f given row type
     *
     * @param f value converter function
     * @param locale the locale
     * @return comparator for <code>f</code>
     */
    protected Comparator<T> compareStringWithLocale(Function<T, String> f, Locale locale) {
        Collator collator = Collator.getInstance(locale);
        AlphaNumComparator delegate = new AlphaNumLocaleComparator(collator);
        return (a, b) -> {
            String val1 = f.apply(a);
            String val2 = f.apply(b);
            // Same ordering of empty values as compareString, but non-empty values are compared
            // with the locale's collator.
            if ((val1 == null || val1.isEmpty()) && (val2 != null && !val2.isEmpty())) {
                return 1;
            } else if ((val2 == null || val2.isEmpty()) && (val1 != null && !val1.isEmpty())) {
                return -1;
            } else {
                return delegate.compareString(val1, val2);
            }
        };
    }

    /**
     * Get comparator for long value f given row type
     *
     * @param f value converter function
     * @return comparator for <code>f</code>
     */
    protected Comparator<T> compareLong(Function<T, Long> f) {
        return (a, b) -> {
            Long val1 = f.apply(a);
            Long val2 = f.apply(b);
            return safeCompare(val1, val2);
        };
    }

    /**
     * Get comparator for integer value f given row type
     *
     * @param f value converter function
     * @return comparator for <code>f</code>
     */
    protected Comparator<T> compareInteger(Function<T, Integer> f) {
        return (a, b) -> {
            Integer val1 = f.apply(a);
            Integer val2 = f.apply(b);
            return safeCompare(val1, val2);
        };
    }

    /**
     * Get comparator for date value f given row type
     *
     * @param f value converter function
     * @return comparator for <code>f</code>
     */
    protected Comparator<T> compareDate(Function<T, Date> f) {
        return (a, b) -> {
            Date val1 = f.apply(a);
            Date val2 = f.apply(b);
            return safeCompare(val1, val2);
        };
    }

    public void addValue(T value) {
        addValue(value, false);
    }

    public void addValue(T value, boolean refreshResults) {
        if (refreshResults) {
            new SwingWorker<Boolean, Void>() {
                @Override
                protected Boolean doInBackground() throws Exception {
                    S id = QueryResultModel.this.getResultId(value);
                    // Re-runs the whole query in the background. The value is added only if its id
                    // is still part of the result set.
                    return query.execute().getIDs(resultType).contains(id);
                }

                @Override
                protected void done() {
                    try {
                        if (get()) {
                            valueAdded(value);
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        // If the check fails, the value is not added and only a warning is logged.
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    }
                }

            }.execute();
        } else if (!query.getState().isFiltered()) {
            valueAdded(value);
        }
    }

    public void updateValue(T value) {
        updateValues(value::equals, value);
    }

    public void updateValues(Predicate<T> updateFilter, T value) {
        // Every distinct matching row is replaced by the single given value. Only the first
        // occurrence of an equal row is replaced.
        Set<T> toUpdate = results.stream().filter(updateFilter).collect(Collectors.toSet());
        for (T existingValue : toUpdate) {
            int index = results.indexOf(existingValue);
            if (index >= 0) {
                results.set(index, value);
                fireTableRowsUpdated(index, index);
            }
        }
    }

    protected void removeValues(Predicate<T> removeFilter) {
        Runnable doRemove = () -> {
            // Matches are collected before removal so the list is not changed while it is
            // streamed. Equal duplicates collapse into one entry, so only the first occurrence of
            // each is removed.
            Set<T> toRemove = results.stream().filter(removeFilter).collect(Collectors.toSet());
            for (T value : toRemove) {
                // The index is looked up again for each value because earlier removals shift later
                // rows.
                int index = results.indexOf(value);
                if (index >= 0) {
                    results.remove(index);
                    totalCount--;
                    // One delete event per row, fired right after that row is removed, so every
                    // event index matches the list at that moment.
                    fireTableRowsDeleted(index, index);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            doRemove.run();
        } else {
            SwingUtilities.invokeLater(doRemove);
        }
    }

    protected void updateValues(Predicate<T> updateFilter) {
        Set<T> toUpdate = results.stream().filter(updateFilter).collect(Collectors.toSet());
        for (T value : toUpdate) {
            int index = results.indexOf(value);
            if (index >= 0) {
                fireTableRowsUpdated(index, index);
            }
        }
    }

    private void valueAdded(T value) {
        Runnable doAdd = () -> {
            // Equal values are never added twice, which keeps totalCount and the inserted rows in
            // step.
            if (results.contains(value)) {
                return;
            }
            if (sortColumn != null) {
                Comparator<T> comp = getComparator(sortColumn);
                if (!sortAscending) {
                    comp = comp.reversed();
                }
                int index = 0;
                // Linear scan for the first row the new value does not sort after, so it goes in
                // before equal rows. The position is only correct if results are already ordered
                // by the same comparator and direction.
                while (index < results.size() && comp.compare(value, results.get(index)) > 0) {
                    index++;
                }
                results.add(index, value);
                totalCount++;
                fireTableRowsInserted(index, index);
            } else {
                results.add(value);
                totalCount++;
                fireTableRowsInserted(results.size() - 1, results.size() - 1);
            }
        };
        // The list is changed and table events are fired on the event dispatch thread. Calls from
        // other threads are queued there.
        if (SwingUtilities.isEventDispatchThread()) {
            doAdd.run();
        } else {
            SwingUtilities.invokeLater(doAdd);
        }
    }

    /**
     * Translates view column index to model column index
     * <p>
     * Model columns are the columns defined as actual data columns and view
     * columns is the columns being visible.</p>
     *
     * @param column the view column index
     * @return model column index
     */
    private int columnFromViewToModel(int column) {
        // -1 passes through unchanged, and getResultColumnId turns it into an empty id.
        if (column == -1) {
            return -1;
        }
        if (filteredColumns == null) {
            return column;
        } else {
            // Maps a visible position to its position in getResultColumns. With filtered columns
            // [title, attr.x] and result columns [prefix, title, attr.x], view column 1 becomes
            // model column 2. A filtered id that is not a result column yields -1.
            String columnName = filteredColumns.get(column);
            return getResultColumns().indexOf(columnName);
        }
    }

    private int safeCompare(Comparable a, Comparable b) {
        // Null sorts after any value in ascending order, and two nulls are equal.
        if (a == null && b == null) {
            return 0;
        } else if (a == null) {
            return 1;
        } else if (b == null) {
            return -1;
        } else {
            return a.compareTo(b);
        }
    }

    /**
     * Get type icon (by given querytype)
     *
     * @param t the type
     * @return icon for the type
     */
    private Icon getTypeIcon(QueryBuilderFactory.QueryType t) {
        // Result types without a case below keep this default icon.
        String url = "icon:t16/document_empty_landscape.png";

        switch (t) {
            case ATTRIBUTE_TYPE:
                url = "icon:t16/tab_pane.png";
                break;
            case COLOR_SCHEME:
                url = "icon:t16/painters_palette.png";
                break;
            case DOCUMENT:
                url = "icon:t16/document_empty.png";
                break;
            case DOCUMENT_TYPE:
                url = "icon:t16/tag.png";
                break;
            case IMAGE:
                url = "icon:t16/photo_landscape.png";
                break;
            case LAYER_TYPE:
                url = "icon:t16/layers.png";
                break;
            case LIST:
                url = "icon:t16/list.png";
                break;
            case MODEL:
                url = "icon:t16/document_empty_landscape.png";
                break;
            case PUBLISH_PROFILE:
                url = "icon:t16/newspaper.png";
                break;
            case SYMBOL:
                url = "icon:t16/objects.png";
                break;
            case TIMESTAMP:
                url = "icon:t16/history.png";
                break;
            case VARIABLE:
                url = "icon:t16/document_page_number.png";
                break;
        }
        return new HiDpiIcon(URLS.createURL(url));
    }

    private Optional<QueryBuilderFactory.QueryType> getResultType(MTQuery query) {
        if (query.getResultTypes().isEmpty()) {
            return Optional.empty();
        } else {
            // Only the first result type is used. Enum valueOf throws if that name is not a
            // QueryType constant.
            return Optional.of(QueryBuilderFactory.QueryType.valueOf(query.getResultTypes().iterator().next()));
        }
    }

    public void setOrder(List<String> order) {
        setColumnFilter((id) -> {
            int index = order.indexOf(id);
            if (index < 0) {
                return Optional.empty();
            } else {
                return Optional.of(index);
            }
        });
    }

    /**
     * Search result including highlight information
     */
    public static class StringSearchResult extends SearchResults.SearchResult {

        private final String value;

        private final int start;

        private final int end;

        /**
         * @param row the row containing the match
         * @param column the column containing the match
         * @param value the search value match
         * @param start highlight start position at value
         * @param end higlight end position at value
         */
        public StringSearchResult(int row, int column, String value, int start, int end) {
            super(row, column);
            this.value = value;
            this.start = start;
            this.end = end;
        }

        /**
         * @return the value containing at least one search match
         */
        public String getValue() {
            return value;
        }

        /**
         * @return start highlight position at value
         */
        public int highlightStart() {
            return start;
        }

        /**
         * @return end higlight end position at value
         */
        public int highlightEnd() {
            return end;
        }

    }
}
