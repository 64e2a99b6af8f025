/*
 * Edits attribute cells of a query result table, using an AttributeEditor component obtained from
 * AttributeData for the cell's entity, column and current language. Editing starts from F2, from a
 * programmatic editCellAt, or from a single click on the one already selected row once the
 * double-click interval has passed; that click edit is delayed by a timer, so a double-click
 * cancels it. The current CellEdit holds the typed value that getCellEditorValue hands to the
 * table. The EditCallback given to the editor stops or cancels the table's edit when the editor
 * finishes, provided the table is still editing that same cell.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Optional;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.TableCellEditor;

import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.models.AttributeData;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;

public class AttributeCellEditor<T, S> extends AbstractCellEditor implements TableCellEditor {
    
    private final JTable table;
    
    private final QueryResultModel<T, S> model;
    
    private final AttributeData<T> data;

    /**
     * The platform's multi-click interval in milliseconds, or 620 when the desktop property is not
     * set.
     */
    private final int doubleClickDelay;
    
    /**
     * The edit in progress; null before the first edit and after the editor reports stop or
     * cancel.
     */
    private CellEdit editing;

    /**
     * Time of the last selection change, so that the press which selects a row does not also start
     * editing it.
     */
    private long selectionTime = System.currentTimeMillis();

    /**
     * Time of the most recent mouse press; a pending timer compares it with its own press time to
     * detect a second click.
     */
    private long clickTime = System.currentTimeMillis();

    public AttributeCellEditor(JTable table, QueryResultModel<T, S> model,
            AttributeHelper attributeHelper, AttributeData<T> data) {
        this.table = table;
        this.model = model;
        this.data = data;
        this.doubleClickDelay = Optional.ofNullable(
                (Integer) Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval"))
                .orElse(620);

        table.getSelectionModel().addListSelectionListener(evt -> selectionTime = System.currentTimeMillis());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                long time = System.currentTimeMillis();
                // Presses within doubleClickDelay of a selection change are ignored, but clickTime
                // is still updated below.
                if (System.currentTimeMillis() - selectionTime > doubleClickDelay) {
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
                        int row = table.rowAtPoint(e.getPoint());
                        if (table.getSelectedRowCount() == 1 && row == table.getSelectedRow()) {
                            int column = table.columnAtPoint(e.getPoint());
                            if (table.isCellEditable(row, column)) {
                                Runnable edit = () -> {
                                    // editCellAt with no event passes null to isCellEditable,
                                    // which returns true, so this path gets past the rule that
                                    // mouse events never start editing.
                                    table.editCellAt(row, column);
                                    if (table.getEditorComponent() != null) {
                                        table.getEditorComponent().requestFocusInWindow();
                                    }
                                };
                                // The edit runs only if no later press happened. For example, with
                                // a 500 ms delay, a press at 1000 and another at 1200 set
                                // clickTime to 1200, so the timer for the press at 1000 skips the
                                // edit. The timer stops itself after firing once.
                                new Timer(doubleClickDelay, evt -> {
                                    if (clickTime == time) {
                                        edit.run();
                                    }
                                    ((Timer) evt.getSource()).stop();
                                }).start();
                            }
                        }
                    }
                }
                clickTime = time;
            }
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object object, boolean isSelected, int row, int column) {
        // View indices are converted to model indices, so sorting or column reordering does not
        // pick the wrong entity or column.
        T entity = model.getValueAt(table.convertRowIndexToModel(row));
        String columnId = model.getColumnId(table.convertColumnIndexToModel(column));
        MTLanguage language = model.getStore().getCurrentLanguage();
        // Returns null when the cell has no editable content or the column has no editor.
        return data.getPreparedEditableContent(entity, columnId, language).map(attr -> {
            return data.getCellEditor(entity, columnId, language)
                    .map(editor -> getEditorComponent(attr, editor, row, column))
                    .orElse(null);
        }).orElse(null);
    }

    @Override
    public Object getCellEditorValue() {
        return editing == null ? null : editing.value;
    }

    @Override
    public boolean isCellEditable(EventObject anEvent) {
        // Mouse gestures never start editing directly. Among key events only F2 does, and any
        // other event, including null, does.
        if (anEvent instanceof MouseEvent) {
            return false;
        } else if (anEvent instanceof KeyEvent) {
            return ((KeyEvent) anEvent).getKeyCode() == KeyEvent.VK_F2;
        }
        return true;
    }

    private Component getEditorComponent(PreparedAttribute attr, AttributeEditor editor, int row, int column) {
        // A new CellEdit replaces any previous one before the editor component is built. The
        // editing row and column are set so that the callback can check them.
        editing = new CellEdit(attr);
        table.setEditingRow(row);
        table.setEditingColumn(column);
        // The callback receives model indices captured now, so it can tell later whether the table
        // still edits this cell.
        return editor.createSwingEditor(editing, callback(this, table.convertRowIndexToModel(row),
                table.convertColumnIndexToModel(column)), AttributeWidget.WidgetType.CELL);
    }

    private static class CellEdit implements Edit {

        private final PreparedAttribute prepared;

        private String value;

        public CellEdit(PreparedAttribute preparedAttribute) {
            this.prepared = preparedAttribute;
            // Starts from the attribute's current value. setValue replaces it, and the value is
            // read only through getCellEditorValue.
            this.value = preparedAttribute.getValue();
        }

        @Override
        public PreparedAttribute getPreparedAttribute() {
            return prepared;
        }

        @Override
        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public void setInvalid(String cause) {
            //ignored
        }

        @Override
        public void commit() {
            //ignored
        }

    }

    private EditCallback callback(TableCellEditor tce, int row, int column) {
        return new EditCallback() {
            @Override
            public void started() {
            }

            @Override
            public void stopped() {
                int editRow = getRow();
                int editCol = getCol();
                if (editRow != -1 && editCol != -1 && table.isEditing()) {
                    if (editCol == column && editRow == row) {
                        // stopCellEditing makes the table read getCellEditorValue, so editing must
                        // still be set at this point; it is cleared only afterwards.
                        tce.stopCellEditing();
                        table.setEditingRow(-1);
                        table.setEditingColumn(-1);
                    }
                }
                // Cleared whether or not the table was stopped, so a stale edit never supplies a
                // value.
                editing = null;
            }

            @Override
            public void cancelled() {
                int editRow = getRow();
                int editCol = getCol();
                if (editRow != -1 && editCol != -1 && table.isEditing()) {
                    if (editCol == column && editRow == row) {
                        // Cancelling ends the edit without the table reading the value.
                        tce.cancelCellEditing();
                        table.setEditingRow(-1);
                        table.setEditingColumn(-1);
                    }
                }
                editing = null;
            }

            private int getRow() {
                // -1 means no cell is being edited; otherwise the view index is converted to the
                // model index so that it matches the captured row.
                int editingViewRow = table.getEditingRow();
                if (editingViewRow == -1) {
                    return -1;
                }
                return table.convertRowIndexToModel(editingViewRow);
            }

            private int getCol() {
                int editingViewCol = table.getEditingColumn();
                if (editingViewCol == -1) {
                    return -1;
                }
                return table.convertColumnIndexToModel(editingViewCol);
            }
        };
    }

}
