package se.pelrabex.mt.ui.search.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Immutable. Moving the focus returns a new instance that shares the same collections.
 */
public final class SearchResults<T extends SearchResults.SearchResult> {

    public static abstract class SearchResult {

        private final int row;

        private final int column;


        public SearchResult(final int row, final int column) {
            super();
            this.row = row;
            this.column = column;
        }


        public int getRow() {
            return row;
        }


        public int getColumn() {
            return column;
        }


        @Override
        public final String toString() {
            return "SearchResult{row=" + row + ", column=" + column + "}";
        }


        /**
         * Equality looks at the row and the column. Subclass fields are ignored. indexOf and
         * contains lookups therefore match any result in the same cell.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof SearchResult == false) {
                return false;
            }
            
            if (((SearchResult) obj).getRow() == row && ((SearchResult) obj).getColumn() == column) {
                return true;
            }
            
            return false;
        }


        @Override
        public int hashCode() {
            return 31 * row + column;
        }
    }
    

    private final String searchString;

    private final Map<Long, List<T>> results;

    private final int focused;

    private final List<T> nextPrevHelper;


    public SearchResults(final String searchString, List<T> results, final T focused) {
        super();
        this.searchString = searchString;

        final Map<Long, List<T>> tmp = new LinkedHashMap<>();

        // drop null entries and results considered equal (same cell)
        results = results.stream()
                .filter(sr -> sr != null)
                .distinct()
                .collect(Collectors.toList());

        for (final T r : results) {
            final long key = key(r.getRow(), r.getColumn());
            // LinkedHashMap keeps the cells in input order, and each cell's list keeps its results
            // in input order.
            tmp.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }

        this.results = Collections.unmodifiableMap(tmp);

        this.nextPrevHelper = Collections.unmodifiableList(results);

        // With no focus given, the first result is focused, or -1 when there are no results.
        if (focused == null) {
            if (!results.isEmpty()) {
                this.focused = 0;
            }
            else {
                this.focused = -1;
            }
        }
        else {
            if ( !results.isEmpty()) {
                // Finds the first result in the same cell. If none is found this gives -1, and
                // next/previous then return this unchanged.
                this.focused = nextPrevHelper.indexOf(focused);
            } else {
                this.focused = -1;
            }
        }
    }


    /**
     * Shares the given collections without copying them. It is used only to move the focus.
     */
    private SearchResults(final String searchString, final List<T> nextPrevHelper, final Map<Long, List<T>> results, final int focused) {
        this.searchString = searchString;
        this.nextPrevHelper = nextPrevHelper;
        this.results = results;
        this.focused = focused;
    }


    public List<T> lookup(final int row, final int col) {
        // Cells without matches give an empty list, never null.
        return (List<T>) Optional.ofNullable(results.get(key(row, col))).orElse(Collections.EMPTY_LIST);
    }


    public List<T> getResults() {
        return Collections.unmodifiableList(nextPrevHelper);
    }


    public String getSearchString() {
        return searchString;
    }

    /**
     * @return T the focused result
     */
    public Optional<T> getFocused() {
        if (focused < 0) {
            return Optional.empty();
        }

        return Optional.of(nextPrevHelper.get(focused));
    }


    /**
     * @return focused int the index of the focused element
     */
    public int getFocusedIndex() {
        return focused;
    }


    /**
     * Change the focused status to the next value. If the last position is 
     * reached the position will be changed to the first position.
     * @return SearchResults
     */
    public SearchResults nextFocused() {
        if (focused < 0) {
            return this;
        }

        // Wraps around. For example, size 3 and focus 2 give 0.
        return new SearchResults<>(searchString, nextPrevHelper, results, (focused + 1) % nextPrevHelper.size());
    }


    /**
     * Change the focused status to the previous value. If the first position is 
     * reached the position will be changed to the last position.
     * @return SearchResults
     */
    public SearchResults previousFocused() {
        if (focused < 0) {
            return this;
        }

        int newFocused = focused - 1;
        if (newFocused < 0) {
            newFocused = nextPrevHelper.size() - 1;
        }
        return new SearchResults<>(searchString, nextPrevHelper, results, newFocused);
    }


    public int size() {
        return nextPrevHelper.size();
    }


    private static long key(final int row, final int col) {
        // The row goes in the high 32 bits. The column is masked into the low 32 bits, so a
        // negative column cannot overwrite the row bits. Row 1, col 2 gives 4294967298.
        return ((long) row << 32 | (col & 0xffffffffL));
    }
}
