package se.pelrabex.mt.ui.search.table;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

public abstract class UIDefaultTableSearchModel extends AbstractTableModel implements UITableSearchModel<UIDefaultTableSearchModel.DefaultSearchResult> {

    /**
     * Inner class, so instances need an enclosing model: model.new DefaultSearchResult(...).
     */
    public class DefaultSearchResult extends SearchResults.SearchResult {

        private final String value;

        /**
         * Each entry is a start (inclusive) and end (exclusive) offset into value.
         */
        private final List<Map.Entry<Integer, Integer>> highlights;


        public DefaultSearchResult(final int row, final int column, final String value, final int start, final int end) {
            // Arrays.asList gives a fixed-size list holding exactly this one span.
            this(row, column, value, Arrays.<Map.Entry<Integer, Integer>>asList(new AbstractMap.SimpleEntry<>( start, end)));
        }


        public DefaultSearchResult(final int row, final int column, final String value, final List<Map.Entry<Integer, Integer>> highlights) {
            super(row, column);
            this.value = value;
            this.highlights = highlights;
        }

        /**
         * @return source the value where this highlight will be searched
         */
        public String getValue() {
            return value;
        }

        /**
         * @return highlights unmodifiable list with start (key) and end (value) of highlighted text
         */
        public List<Map.Entry<Integer, Integer>> getHighlights() {
            return Collections.unmodifiableList(highlights);
        }

    }
    

    /**
     * Returns the searchable value. This is used for the search and to display the text.
     * @param row the row whose data value is to be searched
     * @param col the column whose data value is to be searched
     * @return String the searchable value
     */
    public String getSearchableValue( final int row, final int col) {
        // A null cell value becomes "".
        return Objects.toString( getValueAt( row, col), "");
    }


    private static String toLowerCaseSameLength(final String text) {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }


    @Override
    public List<DefaultSearchResult> valueContains(final int row, final int col, String searchString) {
        String value = getSearchableValue( row, col);
        // searchString must not be null. A blank value or a blank search gives no results.
        if ( value == null || value.isBlank() || searchString.isBlank()) {
            return Collections.EMPTY_LIST;
        }

        // Both sides are lowercased one char at a time for a case-insensitive search, so the
        // length is kept. The stored value and its offsets are in lowercase.
        value = toLowerCaseSameLength( value);
        searchString = toLowerCaseSameLength( searchString);

        final List<Map.Entry<Integer, Integer>> highlights = new ArrayList<>();
        int current = 0;
        int start;
        while ( current < value.length() && (start = value.indexOf( searchString, current)) >= 0) {
            // The search resumes after each match, so matches never overlap. For example, "aaaa"
            // searched for "aa" gives [0,2) and [2,4).
            current = start + searchString.length();
            highlights.add( new AbstractMap.SimpleEntry<>( start, current));
        }

        // At most one result per cell, holding all of that cell's spans.
        return highlights.isEmpty() ? Collections.EMPTY_LIST : Arrays.asList( new DefaultSearchResult( row, col, value, highlights));
    }    
}
