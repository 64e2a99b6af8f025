/*
 * Backs a one-column table of checklist rows whose values are fetched lazily in batches. The
 * ordered ID list defines the rows, and a row object is created on first access, cached by index
 * and queued for loading. A one-shot timer or an overfull queue hands a batch to the executor,
 * which asks the data source for the items. The results are applied on the event dispatch thread,
 * and then the next full batch starts. Selection lives on the cached row objects and is reported
 * both as table updates and as item events. Callers waiting for a value get futures keyed by row
 * index.
 */
package se.pelrabex.mt.ui.checklist.impl;

import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;

/**
 * Row indexes used as keys in rowItems and itemFutures must match positions in rowIDs; addRow and
 * removeRow keep the cache in step by rebuilding it with re-indexed copies.
 */
class ChecklistModel<ID, T> implements TableModel, ItemSelectable {

    private static final Logger LOG = Logger.getLogger(ChecklistModel.class.getName());
    /**
     * Quiet period after the last row creation before a partial batch loads; each new row restarts
     * the timer, so a burst of creations produces one load.
     */
    private static final Duration LOAD_TIMEOUT = Duration.ofMillis(200);
    /**
     * Upper bound of one batch, and the queue length above which a batch starts at once instead of
     * waiting for the timer.
     */
    private static final int MAX_LOAD_SIZE = 100;

    private final EventListenerList listeners = new EventListenerList();
    private final List<ID> rowIDs = new ArrayList<>();
    /**
     * Cache of row objects by row index; only rows accessed so far are present, so selection
     * queries see only these rows.
     */
    private final Map<Integer, ChecklistItemImpl> rowItems = new HashMap<>();
    /**
     * Rows created but not yet sent for loading; batches are taken from its end, so the most
     * recently created rows load first.
     */
    private final List<ChecklistItemImpl> loadingQueue = new ArrayList<>();
    private final Timer timer = new Timer((int) LOAD_TIMEOUT.toMillis(), this::timeout);
    private final ExecutorService executor;
    private final UIChecklistDataSource<ID, T> dataSource;
    /**
     * Futures handed out by getValueAsync for rows without a value yet, grouped by row index.
     */
    private final Map<Integer, List<CompletableFuture<T>>> itemFutures = new ConcurrentHashMap<>();
    /**
     * Used only to size timer-driven batches: with the default 50, getLoadSize returns round(50 *
     * 1.5) = 75.
     */
    private int visibleRows = 50;

    public ChecklistModel(UIChecklistDataSource<ID, T> dataSource, ExecutorService executor) {
        this.dataSource = dataSource;
        this.executor = executor;
        // One-shot, so the timer fires once per quiet period instead of repeating.
        this.timer.setRepeats(false);
    }

    public void setVisibleRows(int visible) {
        this.visibleRows = visible;
    }
    
    /**
     * Replaces all rows. The pending timer and queue are dropped so no batch is built from the old
     * rows, and the selected IDs are created and marked before listeners hear of the change. A
     * batch already running may still finish; it finds rows by ID, so it only updates a current
     * row with the same ID.
     */
    public void setRows(List<ID> ids, Set<ID> selectedIDs) {
        this.timer.stop();
        this.loadingQueue.clear();
        this.rowItems.clear();
        this.rowIDs.clear();
        this.rowIDs.addAll(ids);
        this.preloadInitialSelected(selectedIDs);
        fireTableDataChanged();
    }

    public void addItem(T item) {        
        addRow(item);
    }

    /**
     * Selects the row of the item, or adds the item as a new selected row when it has none.
     */
    public void selectItem(T item) {
        // Rows are matched by the ID the data source derives from the item, so an item with an
        // existing ID selects that row even if the object differs.
        int rowIndex = this.rowIDs.indexOf(this.dataSource.getIDFromItem(item));
        if (rowIndex < 0) {
            addRow(item);
        } else {
            getRow(rowIndex).setSelected(true);
        }
    }
    
    @Override
    public int getRowCount() {
        return this.rowIDs.size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return ChecklistItem.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ChecklistItem<ID, T> getValueAt(int rowIndex, int columnIndex) {
        return getRow(rowIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        this.listeners.add(TableModelListener.class, l);
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        this.listeners.remove(TableModelListener.class, l);
    }

    public ChecklistItem<ID, T> getRow(int rowIndex) {
        // Creating a row here also queues it for loading, so merely reading a row, as getValueAt
        // does, drives the lazy loads.
        return this.rowItems.computeIfAbsent(rowIndex, idx -> createRow(getID(rowIndex), rowIndex));
    }

    public ID getID(int rowIndex) {
        return this.rowIDs.get(rowIndex);
    }

    /**
     * Only cached rows are considered, sorted by row index; rows never accessed cannot appear,
     * which is why setRows creates the initially selected rows up front.
     */
    public List<ChecklistItem<ID, T>> getSelectedRows() {
        final List<ChecklistItem<ID, T>> result = new ArrayList<>();
        this.rowItems.values().stream()
                .filter(ChecklistItemImpl::isSelected)
                .sorted(Comparator.comparing(ChecklistItemImpl::getRowIndex))
                .forEachOrdered(result::add);
        return result;
    }

    public int getSelectedRowCount() {
        return (int) this.rowItems.values().stream().filter(ChecklistItemImpl::isSelected).count();
    }

    /**
     * Selected rows whose value has not loaded yet are left out, so the array can be shorter than
     * getSelectedRowCount.
     */
    @Override
    public Object[] getSelectedObjects() {
        return getSelectedRows()
                .stream()
                .map(ChecklistItem::getValue)
                .map(opt -> opt.orElse(null))
                .filter(Objects::nonNull)
                .toArray();
    }
    
    /**
     * Inserts the item as a loaded, selected row at the top. Every cached row moves down one
     * index, and since a row object's index is final, each is replaced by a copy; for example
     * cached rows 0 and 3 become 1 and 4, with the new row at 0.
     */
    public void addRow(T newItem) {
        final ChecklistItemImpl<ID, T> row = new ChecklistItemImpl<>(this, 
                this.dataSource.getIDFromItem(newItem), newItem, true, 0);
        this.rowIDs.add(0, row.getID());
        final Map<Integer, ChecklistItemImpl> copy = new HashMap<>();
        this.rowItems.forEach((idx, item) -> {
            final int newIndex = idx + 1;
            copy.put(newIndex, item.withRowIndex(newIndex));
        });
        copy.put(0, row);
        this.rowItems.clear();
        this.rowItems.putAll(copy);
        fireTableDataChanged();
    }
    
    /**
     * Drops the row at rowIndex and moves cached rows after it up by one using re-indexed copies,
     * while rows before it keep their objects; for example removing 2 from cached {1, 2, 5} leaves
     * {1, 4}.
     */
    public void removeRow(int rowIndex) {
        this.rowIDs.remove(rowIndex);
        final Map<Integer, ChecklistItemImpl> copy = new HashMap<>();
        this.rowItems.forEach((idx, item) -> {
            if (idx != rowIndex) {
                final int newIndex;
                if (idx > rowIndex) {
                    newIndex = idx - 1;
                    copy.put(newIndex, item.withRowIndex(newIndex));
                } else {
                    copy.put(idx, item);                    
                }
            }
        });
        this.rowItems.clear();
        this.rowItems.putAll(copy);
        fireTableDataChanged();
    }

    @Override
    public void addItemListener(ItemListener listener) {
        this.listeners.add(ItemListener.class, listener);
    }

    @Override
    public void removeItemListener(ItemListener listener) {
        this.listeners.remove(ItemListener.class, listener);
    }
    
    /**
     * Selection is set directly on the atomic flag, so no per-row events fire and setRows sends
     * one data-changed event afterwards. Each getRow call queues its row, and a full batch then
     * starts at once rather than waiting for the timer.
     */
    private void preloadInitialSelected(Set<ID> selectedIDs) {
        selectedIDs.stream()
                .map(selectedID -> getRow(rowIDs.indexOf(selectedID)))
                .map(ChecklistItemImpl.class::cast)
                .forEach(item -> item.selected.set(true));
        startLoading(true);
    }

    /**
     * Each new row enters the queue. Past 100 queued rows, a batch of 100 starts immediately; for
     * example the 101st creation sends the 100 newest rows and leaves the oldest one queued.
     * Otherwise the timer restarts, so loading waits until creations pause for 200 ms.
     */
    private ChecklistItemImpl<ID, T> createRow(ID rowID, int rowIndex) {
        final ChecklistItemImpl<ID, T> row = new ChecklistItemImpl<>(this, rowID, rowIndex);
        this.loadingQueue.add(row);
        if (this.loadingQueue.size() > MAX_LOAD_SIZE) {
            this.timer.stop();
            startLoading(true);
        } else {
            this.timer.restart();
        }
        return row;
    }

    private void timeout(ActionEvent e) {
        startLoading(false);
    }

    /**
     * fullSize picks a batch of up to 100 rows, while timer-driven batches use 1.5 times the
     * visible rows. Nothing happens once the executor is shut down or when the queue is empty,
     * which also ends the chain of batches started from loadRows.
     */
    private void startLoading(boolean fullSize) {
        if (this.executor.isShutdown()) {
            return;
        }
        if (this.loadingQueue.isEmpty()) {
            return;
        }
        final int maxItemsToLoad = fullSize ? MAX_LOAD_SIZE : getLoadSize();
        final int itemsToLoad = Math.min(maxItemsToLoad, this.loadingQueue.size());
        final List<ChecklistItemImpl<ID, T>> rows = new ArrayList<>(itemsToLoad);
        for (int i = 0; i < itemsToLoad; i++) {
            // Removing from the end avoids shifting the list and takes the newest rows first.
            rows.add(this.loadingQueue.remove(this.loadingQueue.size() - 1));
        }
        this.executor.submit(() -> {
            loadRows(rows);
        });
    }

    /**
     * Runs on the executor because loadItemsFromIDs may block. If the load fails, the batch's rows
     * go back to the queue, the futures waiting for them fail, and the chain of batches stops until
     * a new row creation or timer tick starts it again.
     */
    private void loadRows(List<ChecklistItemImpl<ID, T>> rows) {
        if (SwingUtilities.isEventDispatchThread()) {
            LOG.severe("Calling loadRows() from EDT");
        }
        try {
            final List<ID> ids = rows.stream()
                    .map(ChecklistItemImpl::getID)
                    .collect(Collectors.toCollection(ArrayList::new));
            final List<T> loadedItems;
            try {
                loadedItems = this.dataSource.loadItemsFromIDs(ids);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to load items for checklist: " + ids, ex);
                failRows(rows, ex);
                return;
            }
            // Items are keyed by the ID the data source reports for them. Null entries are
            // dropped, and duplicate IDs make toMap throw, which the outer catch turns into a
            // failed batch.
            final Map<ID, T> idToLoadedItemMap = loadedItems.stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(item -> this.dataSource.getIDFromItem(item), item -> item));
            // Values are applied on the EDT because setValue fires table events, and rowIDs and
            // rowItems are read here without locks.
            SwingUtilities.invokeLater(() -> {
                for (ChecklistItemImpl<ID, T> row : rows) {
                    final ID id = row.getID();
                    final T loadedItem = idToLoadedItemMap.get(id);
                    if (loadedItem != null) {
                        // The row may have moved, or been replaced by a re-indexed copy, since the
                        // batch was taken, so its current index is found by ID; if nothing is
                        // cached there, the batch's own object gets the value. Rows missing from
                        // the result get no value and are not queued again.
                        final int currentIndex = this.rowIDs.indexOf(id);
                        final ChecklistItemImpl<ID, T> current = currentIndex < 0
                                ? row : this.rowItems.getOrDefault(currentIndex, row);
                        current.setValue(loadedItem);
                    }
                }
                // Continues with the next batch of up to 100 queued rows, if any remain.
                startLoading(true);
            });
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to load items for checklist", ex);
            failRows(rows, ex);
        }
    }

    /**
     * Runs on the EDT: fails every future registered under these rows' indexes and puts the rows
     * back in the queue, so a later trigger retries them. Locking each row's item is the same lock
     * getValueAsync takes on that row object.
     */
    private void failRows(List<ChecklistItemImpl<ID, T>> rows, Exception ex) {
        SwingUtilities.invokeLater(() -> {
            for (ChecklistItemImpl<ID, T> row : rows) {
                synchronized (row.item) {
                    this.itemFutures.getOrDefault(row.getRowIndex(), Collections.emptyList())
                            .forEach(future -> future.completeExceptionally(ex));
                    this.itemFutures.remove(row.getRowIndex());
                }
            }
            this.loadingQueue.addAll(rows);
        });
    }

    /**
     * Rounded to the nearest int, so 7 visible rows give round(10.5) = 11.
     */
    private int getLoadSize() {
        return Math.round(this.visibleRows * 1.5f);
    }

    private void fireRowSelection(int rowIndex, T item, boolean selected) {
        // The row index is passed as the event id, so listeners read it from getID(); the item is
        // the current value, which is null if it has not loaded yet.
        final ItemEvent evt = new ItemEvent(this, rowIndex, item, selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
        for (ItemListener listener : listeners.getListeners(ItemListener.class)) {
            listener.itemStateChanged(evt);
        }
    }

    private void fireRowsUpdated(int firstRow, int lastRow) {
        fireTableChanged(new TableModelEvent(this, firstRow, lastRow, 0, TableModelEvent.UPDATE));
    }

    private void fireTableDataChanged() {
        fireTableChanged(new TableModelEvent(this));
    }

    private void fireTableChanged(TableModelEvent evt) {
        for (TableModelListener listener : this.listeners.getListeners(TableModelListener.class)) {
            listener.tableChanged(evt);
        }
    }

    /**
     * Registers a future under the row index; completeFutures or failRows later settles and clears
     * the whole list for that index.
     */
    private CompletableFuture<T> createFuture(int rowIndex) {
        final CompletableFuture<T> future = new CompletableFuture<>();
        itemFutures.computeIfAbsent(rowIndex, idx -> new ArrayList<>()).add(future);
        return future;
    }

    /**
     * Completes every future for the index with the value and then forgets them; an index with no
     * waiting futures changes nothing.
     */
    private void completeFutures(int rowIndex, T value) {
        final List<CompletableFuture<T>> list = this.itemFutures.getOrDefault(rowIndex, Collections.EMPTY_LIST);
        list.forEach(future -> future.complete(value));
        this.itemFutures.remove(rowIndex);
    }

    /**
     * Row object whose ID and row index are fixed, while its value and selection are mutable
     * atomics. Index changes create copies through withRowIndex, so the model's cache, not a held
     * reference, holds the current row.
     */
    private static class ChecklistItemImpl<ID, T> implements ChecklistItem<ID, T> {

        private final ChecklistModel<ID, T> model;
        private final ID id;
        private final int rowIndex;
        /**
         * Also serves as the lock that makes checking for a value and registering a future atomic
         * with respect to setting the value and completing the futures.
         */
        private final AtomicReference<T> item = new AtomicReference<>();
        private final AtomicBoolean selected = new AtomicBoolean(false);

        public ChecklistItemImpl(ChecklistModel<ID, T> model, ID id, int rowIndex) {
            this.model = model;
            this.id = id;
            this.rowIndex = rowIndex;
        }

        public ChecklistItemImpl(ChecklistModel<ID, T> model, ID id, T value, boolean selected, int rowIndex) {
            this.model = model;
            this.id = id;
            this.rowIndex = rowIndex;
            this.item.set(value);
            this.selected.set(selected);
        }

        /**
         * Returns a copy at another index with the same value and selection; the original object
         * is left unchanged.
         */
        public ChecklistItemImpl<ID, T> withRowIndex(int newRowIndex) {
            final ChecklistItemImpl copy = new ChecklistItemImpl<>(model, id, newRowIndex);
            copy.item.set(this.item.get());
            copy.selected.set(this.selected.get());
            return copy;
        }
        
        @Override
        public ID getID() {
            return this.id;
        }

        @Override
        public Optional<T> getValue() {
            return Optional.ofNullable(this.item.get());
        }

        @Override
        public CompletableFuture<T> getValueAsync() {
            // Under the item lock, a value set concurrently is either seen here or completes the
            // future registered here.
            synchronized (this.item) {
                if (this.item.get() == null) {
                    return this.model.createFuture(rowIndex);
                }
                return CompletableFuture.completedFuture(this.item.get());
            }
        }

        @Override
        public void setValue(T value) {
            synchronized (this.item) {
                this.item.set(value);
                this.model.completeFutures(this.rowIndex, value);
            }
            // The table update fires after the lock is released.
            this.model.fireRowsUpdated(this.rowIndex, this.rowIndex);
        }

        @Override
        public boolean isSelected() {
            return this.selected.get();
        }

        @Override
        public void setSelected(boolean selected) {
            // Fires a table update for the row, then an item event carrying the current value,
            // even when the selection did not actually change.
            this.selected.set(selected);
            this.model.fireRowsUpdated(this.rowIndex, this.rowIndex);
            this.model.fireRowSelection(this.rowIndex, this.item.get(), selected);
        }

        @Override
        public int compareTo(ChecklistItem<ID, T> o) {
            // Orders by row index only; the other item must be a ChecklistItemImpl, or the cast
            // throws ClassCastException.
            if (o == null) {
                throw new IllegalArgumentException("can not compare with null");
            }
            final int otherRowIndex = ((ChecklistItemImpl) o).getRowIndex();
            if (rowIndex < otherRowIndex) {
                return -1;
            } else if (rowIndex == otherRowIndex) {
                return 0;
            } else {
                return 1;
            }
        }

        public int getRowIndex() {
            return rowIndex;
        }

        @Override
        public String toString() {
            return "ChecklistItemImpl{" + "model=" + model + ", id=" + id + ", item=" + item + ", selected=" + selected + ", rowIndex=" + rowIndex + '}';
        }

        
    }

}
