/*
 * Shows the checklist model's ChecklistItem rows in a headerless one-column JTable drawn by
 * RowRenderer. The TableRowSorter is used only to hide rows, so a view row must be converted to a
 * model row before the model is read. Loading and filtering each run in a SwingWorker and hand
 * their results to the model or sorter on the event dispatch thread. An item counts as partly
 * selected when the partialIDs set, the data source or the renderer says so. MouseHandler writes
 * hover state into the shared renderer, RowRenderer reads it when painting, and a click goes to
 * remove, edit or a check toggle depending on where it lands.
 */
package se.pelrabex.mt.ui.checklist.impl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistEditor;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Scrolling list of check boxes over the checklist model. It loads all IDs and the selected IDs
 * from the data source, filters by the IDs the data source finds for a filter text (the model and
 * its selection stay as they are), toggles an item on click, and offers edit and remove icons on
 * the hovered row.
 */
class ChecklistList<ID, T> extends JScrollPane {

    private static final Logger LOG = Logger.getLogger(ChecklistList.class.getName());
    /**
     * Used for the table's row height, for the scroll unit (half a row, 16 px) and for the visible
     * row count passed to the model.
     */
    private static final int ROW_HEIGHT = 32;
    /**
     * Gap to the right of each hover icon. iconBounds and the painted icon strip both rely on it,
     * so the click areas match what is drawn.
     */
    private static final int ICON_GAP = 6;

    private final ChecklistModel<ID, T> model;
    private final UIChecklistDataSource<ID, T> dataSource;
    private final ChecklistRenderer<T> renderer;
    private final UIChecklistEditor<T> editor;
    private final Predicate<T> removeAction;
    private final JTable table;
    private final TableRowSorter<ChecklistModel<ID, T>> sorter;
    /**
     * A concurrent set because setPartiallySelected may write from a loading thread while
     * rendering reads it on the event dispatch thread.
     */
    private final Set<ID> partialIDs = ConcurrentHashMap.newKeySet();
    /**
     * Holds only the latest filter job, so that setFilter can cancel it when a newer text arrives.
     */
    private SwingWorker<Set<ID>, Void> filterWorker;
    /**
     * Keeps a list that is removed and added again from loading its rows a second time.
     */
    private boolean loadStarted;

    public ChecklistList(ChecklistModel<ID, T> model, UIChecklistDataSource<ID, T> dataSource,
            ChecklistRenderer<T> renderer, SelectedListModel<ID, T> selectedModel, UIChecklistEditor<T> editor,
            Predicate<T> removeAction) {
        this.model = model;
        this.dataSource = dataSource;
        this.renderer = renderer;
        this.editor = editor;
        this.removeAction = removeAction;

        table = new JTable(model);
        table.setTableHeader(null);
        table.setShowGrid(false);
        table.setRowHeight(ROW_HEIGHT);
        table.setRowSelectionAllowed(false);
        table.setFocusable(false);
        // Applies to every cell whose column class the model reports as ChecklistItem.
        table.setDefaultRenderer(ChecklistItem.class, new RowRenderer());
        sorter = new TableRowSorter<>(model);
        // Sorting is switched off, so view order follows model order and the sorter only filters.
        sorter.setSortable(0, false);
        table.setRowSorter(sorter);
        setViewportView(table);
        getViewport().setBackground(UIColorScheme.PELRABEX_BACKGROUND);
        getVerticalScrollBar().setUnitIncrement(ROW_HEIGHT / 2);

        MouseHandler handler = new MouseHandler();
        table.addMouseListener(handler);
        table.addMouseMotionListener(handler);
        getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Example: a 200 px viewport gives 200 / 32 + 1 = 7 rows; the extra row covers a
                // partly shown one.
                model.setVisibleRows(getViewport().getHeight() / ROW_HEIGHT + 1);
            }
        });
    }

    /**
     * The rows are loaded the first time the list is shown, once its owner is fully built.
     */
    @Override
    public void addNotify() {
        // The peer must exist before the load starts, so super.addNotify runs first.
        super.addNotify();
        if (!loadStarted) {
            loadStarted = true;
            load();
        }
    }

    /**
     * Loads all IDs and the selected ones. Selected IDs missing among all IDs come first, so every
     * selected item has a row.
     */
    private void load() {
        new SwingWorker<List<ID>, Void>() {
            private Set<ID> selected;

            @Override
            protected List<ID> doInBackground() throws Exception {
                // Both loads run on the worker thread, one after the other.
                List<ID> all = dataSource.loadAllIDs();
                selected = dataSource.loadSelectedIDs();
                List<ID> ids = new ArrayList<>();
                // Example: all [a, b] and selected {b, c} give [c, a, b]. c gets a row ahead of
                // the rest, in the selected set's iteration order.
                for (ID id : selected) {
                    if (!all.contains(id)) {
                        ids.add(id);
                    }
                }
                ids.addAll(all);
                return ids;
            }

            @Override
            protected void done() {
                try {
                    // get() throws before selected is read if either load failed. In that case the
                    // failure is only logged and the model stays unchanged.
                    model.setRows(get(), selected);
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, "Failed to load the checklist", ex);
                }
            }
        }.execute();
    }

    /**
     * Shows only the rows whose IDs the data source finds for the text; a blank text shows all.
     */
    public void setFilter(String filter) {
        if (filterWorker != null) {
            // cancel(false) does not interrupt the data source call. The old worker's done sees
            // isCancelled and returns, so a slow earlier result never replaces a newer filter.
            filterWorker.cancel(false);
            filterWorker = null;
        }
        // A blank text clears the filter at once, after dropping any pending job.
        if (filter == null || filter.isBlank()) {
            sorter.setRowFilter(null);
            return;
        }
        filterWorker = new SwingWorker<Set<ID>, Void>() {
            @Override
            protected Set<ID> doInBackground() throws Exception {
                return dataSource.loadFilteredIDs(filter);
            }

            @Override
            protected void done() {
                if (isCancelled()) {
                    return;
                }
                try {
                    Set<ID> ids = get();
                    sorter.setRowFilter(new RowFilter<ChecklistModel<ID, T>, Integer>() {
                        @Override
                        public boolean include(Entry<? extends ChecklistModel<ID, T>, ? extends Integer> entry) {
                            // The entry identifier is a model row index, so the model's ID for
                            // that row decides whether the row stays visible.
                            return ids.contains(model.getID(entry.getIdentifier()));
                        }
                    });
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, "Failed to filter the checklist", ex);
                }
            }
        };
        filterWorker.execute();
    }

    public void scrollToTop() {
        getVerticalScrollBar().setValue(0);
    }

    /**
     * Marks the items with these IDs as partly selected until the user checks or unchecks them.
     * May be called from any thread.
     */
    public void setPartiallySelected(Collection<ID> ids) {
        // The whole set is replaced. The repaint is posted to the event dispatch thread because
        // the caller may be on another thread.
        partialIDs.clear();
        partialIDs.addAll(ids);
        SwingUtilities.invokeLater(table::repaint);
    }

    /**
     * Selects the item fully, adding a row for it when it has none.
     */
    public void select(T item) {
        // The partial mark is dropped first so the row is drawn as fully checked.
        partialIDs.remove(dataSource.getIDFromItem(item));
        model.selectItem(item);
    }

    private boolean isPartial(ChecklistItem<ID, T> item) {
        // While the value is still loading, the renderer is not asked and only the ID-based
        // sources count.
        return partialIDs.contains(item.getID()) || dataSource.isPartiallySelected(item.getID())
                || item.getValue().map(renderer::isPartiallySelected).orElse(false);
    }

    private boolean isRemovable(T value) {
        // The remove icon needs both a remove action and the renderer's consent.
        return removeAction != null && renderer.isRemovable(value, ChecklistRenderer.RenderContext.CHECKLIST);
    }

    private boolean isEditable(T value) {
        return editor != null && renderer.isEditable(value, ChecklistRenderer.RenderContext.CHECKLIST);
    }

    /**
     * Where the remove icon (index 0) and edit icon (index 1) of a row lie: the remove icon at the
     * right edge, the edit icon left of it when the value is removable.
     */
    private Rectangle iconBounds(int viewRow, int index, T value) {
        Rectangle cell = table.getCellRect(viewRow, 0, false);
        // Optional.get throws if the renderer has no remove icon. The remove icon's width is
        // needed even when computing where the edit icon goes.
        Icon remove = renderer.getRemoveIcon(ChecklistRenderer.RenderContext.CHECKLIST).get();
        Icon icon = index == 0 ? remove : renderer.getEditIcon(ChecklistRenderer.RenderContext.CHECKLIST).get();
        // Example: with a cell at x 0 and width 300, and 16 px icons, the remove icon spans 278 to
        // 294 and the edit icon spans 256 to 272.
        int right = cell.x + cell.width - ICON_GAP
                - (index == 1 && isRemovable(value) ? remove.getIconWidth() + ICON_GAP : 0);
        return new Rectangle(right - icon.getIconWidth(), cell.y + (cell.height - icon.getIconHeight()) / 2,
                icon.getIconWidth(), icon.getIconHeight());
    }

    private void edit(ChecklistItem<ID, T> item, T value, Rectangle at) {
        Window w = SwingUtilities.getWindowAncestor(this);
        JComponent editorComponent = editor.getEditorComponent(Optional.of(value));
        UIPopup popup = new UIPopup(w, true, true) {
            @Override
            protected void onConfirm() {
                // An empty Optional from onOk saves nothing. Otherwise the future is awaited off
                // the event dispatch thread and the value is set on it in done.
                editor.onOk().ifPresent(future -> new SwingWorker<T, Void>() {
                    @Override
                    protected T doInBackground() throws Exception {
                        return future.get();
                    }

                    @Override
                    protected void done() {
                        try {
                            item.setValue(get());
                        } catch (InterruptedException | ExecutionException ex) {
                            LOG.log(Level.SEVERE, "Failed to save the item", ex);
                        }
                    }
                }.execute());
            }

            @Override
            protected boolean isInputValid() {
                return editor.isInputValid();
            }

            @Override
            protected void onCancel() {
                editor.onCancel();
            }

            @Override
            protected void onHide() {
                editor.onCancel();
            }
        };
        popup.setCloseOnValidationError(false);
        popup.add(editorComponent);
        // The popup opens at the centre of the edit icon's rectangle.
        popup.show(table, at.x + at.width / 2, at.y + at.height / 2);
    }

    private class MouseHandler extends MouseAdapter {

        @Override
        public void mouseMoved(MouseEvent e) {
            int row = table.rowAtPoint(e.getPoint());
            // rowAtPoint gives -1 below the last row. Null is also used while the value is
            // loading, so no hover icons appear then.
            T value = row < 0 ? null : model.getRow(table.convertRowIndexToModel(row)).getValue().orElse(null);
            renderer.setHoverItem(value);
            ChecklistRenderer.RenderContext ctx = ChecklistRenderer.RenderContext.CHECKLIST;
            // Remove and edit hover are recomputed on every move and cleared when the pointer
            // leaves the icon.
            renderer.setHoveringRemove(value != null && isRemovable(value)
                    && iconBounds(row, 0, value).contains(e.getPoint()) ? value : null, ctx);
            renderer.setHoveringEdit(value != null && isEditable(value)
                    && iconBounds(row, 1, value).contains(e.getPoint()) ? value : null, ctx);
            table.repaint();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // All hover state is cleared so no row keeps its highlight or icons after the pointer
            // leaves.
            renderer.setHoverItem(null);
            renderer.setHoveringRemove(null, ChecklistRenderer.RenderContext.CHECKLIST);
            renderer.setHoveringEdit(null, ChecklistRenderer.RenderContext.CHECKLIST);
            table.repaint();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            Point p = e.getPoint();
            int row = table.rowAtPoint(p);
            // Only left clicks on an existing row act.
            if (row < 0 || !SwingUtilities.isLeftMouseButton(e)) {
                return;
            }
            int modelRow = table.convertRowIndexToModel(row);
            ChecklistItem<ID, T> item = model.getRow(modelRow);
            T value = item.getValue().orElse(null);
            // The remove area is tested before the edit area. The row is removed only if
            // removeAction returns true.
            if (value != null && isRemovable(value) && iconBounds(row, 0, value).contains(p)) {
                if (removeAction.test(value)) {
                    model.removeRow(modelRow);
                }
            } else if (value != null && isEditable(value) && iconBounds(row, 1, value).contains(p)) {
                edit(item, value, iconBounds(row, 1, value));
            } else if (isPartial(item)) {
                // A click on a partial item always checks it. It still draws as indefinite if the
                // data source or renderer keep reporting it as partial.
                partialIDs.remove(item.getID());
                item.setSelected(true);
            } else {
                item.setSelected(!item.isSelected());
            }
        }
    }

    /**
     * A check box, the item's icon and title with its description beside it, and the edit and
     * remove icons while the row is hovered.
     */
    private class RowRenderer extends JPanel implements TableCellRenderer {

        private final UIMultiValueCheckBox checkBox = new UIMultiValueCheckBox();
        private final JLabel title = new JLabel();
        private final JLabel description = new JLabel();
        private final JLabel icons = new JLabel();
        /**
         * Slot 0 holds the remove icon and slot 1 the edit icon. Both are refreshed on every
         * render call.
         */
        private final Icon[] shown = new Icon[2];

        RowRenderer() {
            super(new BorderLayout(ICON_GAP, 0));
            checkBox.setOpaque(false);
            title.setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
            title.setFont(title.getFont().deriveFont(14f));
            description.setForeground(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
            description.setFont(description.getFont().deriveFont(Font.PLAIN, 12f));
            JPanel texts = new JPanel(new BorderLayout(8, 0));
            texts.setOpaque(false);
            texts.add(title, BorderLayout.WEST);
            texts.add(description, BorderLayout.CENTER);
            add(checkBox, BorderLayout.WEST);
            add(texts, BorderLayout.CENTER);
            add(icons, BorderLayout.EAST);
            icons.setIcon(new Icon() {
                @Override
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    if (shown[1] != null) {
                        // The edit icon is painted first on the left, then the remove icon to its
                        // right, each centred vertically in the strip.
                        shown[1].paintIcon(c, g, x, y + (getIconHeight() - shown[1].getIconHeight()) / 2);
                        x += shown[1].getIconWidth() + ICON_GAP;
                    }
                    if (shown[0] != null) {
                        shown[0].paintIcon(c, g, x, y + (getIconHeight() - shown[0].getIconHeight()) / 2);
                    }
                }

                @Override
                public int getIconWidth() {
                    int w = 0;
                    for (Icon i : shown) {
                        // Each icon adds its width plus ICON_GAP, so two 16 px icons give 44. The
                        // trailing gap leaves the remove icon ICON_GAP from the right edge, where
                        // iconBounds expects it.
                        w += i == null ? 0 : i.getIconWidth() + ICON_GAP;
                    }
                    return w;
                }

                @Override
                public int getIconHeight() {
                    int h = 0;
                    for (Icon i : shown) {
                        h = i == null ? h : Math.max(h, i.getIconHeight());
                    }
                    return h;
                }
            });
            setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        }

        @Override
        @SuppressWarnings("unchecked")
        public Component getTableCellRendererComponent(JTable table, Object cell, boolean isSelected,
                boolean hasFocus, int row, int column) {
            ChecklistItem<ID, T> item = (ChecklistItem<ID, T>) cell;
            T value = item.getValue().orElse(null);
            // A partial item shows as indefinite whatever its selected flag is.
            checkBox.setState(isPartial(item) ? UIMultiValueCheckBox.State.INDEFINITE
                    : item.isSelected() ? UIMultiValueCheckBox.State.SELECTED : UIMultiValueCheckBox.State.UNSELECTED);
            boolean hover = value != null && renderer.isHoverItem(value);
            setBackground(hover ? UIColorScheme.PELRABEX_ITEM_HOVER : UIColorScheme.PELRABEX_BACKGROUND);
            ChecklistRenderer.RenderContext ctx = ChecklistRenderer.RenderContext.CHECKLIST;
            if (value == null) {
                title.setIcon(null);
                // While the value loads, the row shows an ellipsis and no icons.
                title.setText("\u2026");
                description.setText("");
                shown[0] = null;
                shown[1] = null;
            } else {
                title.setIcon(renderer.getIcon(value));
                title.setText(renderer.getTitle(value));
                description.setText(renderer.isDescriptionPainted(value, ctx) ? renderer.getDescription(value) : "");
                // The hover icons appear only on the hovered row, and only when the value can be
                // removed or edited.
                shown[0] = hover && isRemovable(value) ? renderer.getRemoveIcon(ctx).get() : null;
                shown[1] = hover && isEditable(value) ? renderer.getEditIcon(ctx).get() : null;
            }
            return this;
        }
    }
}
