package se.pelrabex.mt.ui.search.table;

/**
 * Interface for cell renderers that supports {@link UITableSearch}.
 * {@link #setSearchResults(se.pelrabex.mt.ui.search.table.SearchResults)} will
 * be called every time the search updates to notify the renderer of the new
 * {@link SearchResults}.
 *
 * @param <T> the {@link SearchResults.SearchResult} type.
 */
public interface UITableSearchRenderer<T extends SearchResults.SearchResult> {
    
    /**
     * Also called with an empty result when the table's model is replaced, so old highlights are
     * cleared.
     */
    public void setSearchResults(SearchResults<T> searchResults);
}
