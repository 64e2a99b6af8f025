package se.pelrabex.mt.ui.search.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * Table model that UITableSearch can search: the cells of the searchable column class are asked
 * whether they contain the search text.
 */
public interface UITableSearchModel<T extends SearchResults.SearchResult> extends TableModel {

    /**
     * @return the column class whose cells are searched and drawn by a UITableSearchRenderer
     */
    Class<?> getSearchableClass();

    /**
     * @return the matches of the search text in one cell, empty when there are none
     */
    List<T> valueContains(int row, int col, String searchString);

    /**
     * Searches every cell of the searchable class, row by row.
     *
     * @return the matches in row order, empty for a blank search text
     */
    default List<T> search(String searchString) {
        List<T> results = new ArrayList<>();
        if (searchString == null || searchString.isBlank()) {
            return results;
        }
        for (int row = 0; row < getRowCount(); row++) {
            for (int col = 0; col < getColumnCount(); col++) {
                if (getColumnClass(col) == getSearchableClass()) {
                    results.addAll(valueContains(row, col, searchString));
                }
            }
        }
        return results;
    }
}
