// Stand-in for the list-script library's Matrix: rows of a fixed number of columns, as read from the database.
package se.pelrabex.tpp2.collections;

import java.util.ArrayList;
import java.util.List;

public class Matrix<T> {

    private final int columns;
    private final List<T[]> rows = new ArrayList<>();

    public Matrix(int columns) {
        this.columns = columns;
    }

    public void add(T[] row) {
        if (row.length != columns) {
            throw new IllegalArgumentException("A row of " + row.length + " values in a matrix of " + columns + " columns");
        }
        rows.add(row);
    }

    public List<T[]> getRows() {
        return rows;
    }
}
