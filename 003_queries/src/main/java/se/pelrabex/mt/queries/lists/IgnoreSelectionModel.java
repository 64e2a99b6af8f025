/*
 * Single-selection model for a JTable that holds back selection changes until the mouse is
 * released, and drops them when the release lands on one of a set of ignored column indices. The
 * three interval overrides only record the requested interval and its operation. mouseReleased
 * replays that request through changeSelection unless the column is ignored, and mousePressed
 * stores the row under the cursor for clickedOnRow. Both constructors register the model as the
 * given table's mouse listener, so it belongs to that one table.
 */
package se.pelrabex.mt.queries.lists;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;

public class IgnoreSelectionModel extends DefaultListSelectionModel implements MouseListener {

    private int index0;
    private int index1;

    private final JTable table;
    private final List<Integer> ignoreColumns;
    private int clickedOnRow;

    /**
     * Operation codes for the pending request; while it is still NIL, changeSelection does
     * nothing.
     */
    private static int ADD = 1;
    private static int SET = 2;
    private static int REM = 3;
    private static int NIL = 0;

    private int operation = NIL;

    public IgnoreSelectionModel(JTable table, int... ignores) {
        this.table = table;
        ignoreColumns = new LinkedList<>();
        for (int i : ignores) {
            ignoreColumns.add(i);
        }
        setSelectionMode(SINGLE_SELECTION);
        table.addMouseListener(this);
    }

    public IgnoreSelectionModel(JTable table, List<Integer> ignores) {
        this.table = table;
        ignoreColumns = new LinkedList<>();
        ignoreColumns.addAll(ignores);
        setSelectionMode(SINGLE_SELECTION);
        table.addMouseListener(this);
    }

    public void addIgnores(int... ignores) {
        for (int i : ignores) {
            ignoreColumns.add(i);
        }
    }

    public void addIgnores(List<Integer> ignores) {
        for (Integer i : ignores) {
            ignoreColumns.add(i);
        }
    }

    public void removeIgnore(int ignore) {
        ignoreColumns.remove(Integer.valueOf(ignore));
    }

    public void removeIgnores(int... ignores) {
        for (int i : ignores) {
            ignoreColumns.remove(Integer.valueOf(i));
        }
    }

    public void removeIgnores(List<Integer> ignores) {
        for (Integer i : ignores) {
            ignoreColumns.remove(i);
        }
    }

    public int clickedOnRow() {
        return clickedOnRow;
    }

    /**
     * Applies the last recorded request through the superclass; a later call replays that same
     * request again.
     */
    public void changeSelection() {
        if (operation == ADD) {
            super.addSelectionInterval(index0, index1);
        } else if (operation == SET) {
            super.setSelectionInterval(index0, index1);
        } else if (operation == REM) {
            super.removeSelectionInterval(index0, index1);
        }
    }

    @Override
    public void setSelectionInterval(int index0, int index1) {
        this.index0 = index0;
        this.index1 = index1;
        operation = SET;
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
        this.index0 = index0;
        this.index1 = index1;
        operation = ADD;
    }

    @Override
    public void removeSelectionInterval(int index0, int index1) {
        this.index0 = index0;
        this.index1 = index1;
        operation = REM;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        clickedOnRow = table.rowAtPoint(e.getPoint());
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        int col = table.columnAtPoint(e.getPoint());
        // With ignores {0}, a release in column 0 leaves the selection unchanged. A release
        // outside every column gives -1, which is applied unless -1 is in the list.
        if (!ignoreColumns.contains(col)) {
            changeSelection();
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

}
