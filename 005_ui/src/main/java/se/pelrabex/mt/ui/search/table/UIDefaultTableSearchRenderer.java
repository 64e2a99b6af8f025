/*
 * Table cell renderer that marks cells holding search matches and paints each matched span with a
 * background colour, building the cell text as HTML. setSearchResults swaps in a new SearchResults
 * and passes it to the optional callback. Each later paint of a cell looks up that cell's matches
 * and picks a border, thicker for the cell of the focused result. It then merges all highlight
 * ranges in start order into escaped HTML. Cells without matches get a thin border in the
 * background colour and keep the plain text set by the parent renderer.
 */
package se.pelrabex.mt.ui.search.table;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.border.Border;

import se.pelrabex.mt.tools.colors.Colors;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

public class UIDefaultTableSearchRenderer extends UITableCellRenderer implements UITableSearchRenderer<UIDefaultTableSearchModel.DefaultSearchResult> {

    /**
     * Optional callback told of each new result set; null when built with the no-argument
     * constructor.
     */
    private final Consumer<SearchResults<UIDefaultTableSearchModel.DefaultSearchResult>> onSearchChanged;

    /**
     * Starts empty so that cells painted before the first search find no matches and no focused
     * result.
     */
    private SearchResults<UIDefaultTableSearchModel.DefaultSearchResult> result = new SearchResults<>( "", new ArrayList<>(), null);

    private final Border normalBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_BACKGROUND);

    private final Border matchBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_GRAY_MEDIUM);

    private final Border focusedMatchBorder = BorderFactory.createMatteBorder(0, 0, 2, 0, UIColorScheme.PELRABEX_MENU_BAR_ITEM_FOREGROUND_SELECTED);


    public UIDefaultTableSearchRenderer() {
        this( null);
    }


    public UIDefaultTableSearchRenderer( Consumer<SearchResults<UIDefaultTableSearchModel.DefaultSearchResult>> onSearchChanged) {
        super();
        this.onSearchChanged = onSearchChanged;
    }


    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // The parent sets colours, padding border and plain text first; highlightMatches then
        // replaces the border and, for matching cells, the text.
        super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column);

        // Result offsets index into this text; they line up with the default search model as long
        // as getSearchableValue gives the same text as Objects.toString here, since that model
        // lowercases one char at a time and keeps the length.
        highlightMatches(Objects.toString(value, ""), row, column);

        return this;
    }


    @Override
    public void setSearchResults(final SearchResults<UIDefaultTableSearchModel.DefaultSearchResult> all) {
        this.result = all;
        if (onSearchChanged != null) {
            onSearchChanged.accept( all);
        }
    }


    protected void highlightMatches(String value, final int row, final int column) {
        // lookup gives an empty list, not null, for a cell without results.
        final List<UIDefaultTableSearchModel.DefaultSearchResult> cellMatches = result.lookup(row, column);
        final UIDefaultTableSearchModel.DefaultSearchResult focusedMatch = result.getFocused().orElse(null);

        if (!cellMatches.isEmpty()) {
            // Highlight colors and border for a matching cell
            final String matchColor = Colors.toHexString(UIColorScheme.PELRABEX_GRAY_MEDIUM, true);
            final String focusedMatchColor = Colors.toHexString(UIColorScheme.PELRABEX_MENU_BAR_ITEM_FOREGROUND_SELECTED, true);

            // contains relies on SearchResult.equals, which compares row and column, so only the
            // focused cell gets the focused border.
            setBorder(cellMatches.contains(focusedMatch) ? focusedMatchBorder : matchBorder);

            // Construct HTML representation of cell content with highlighted matches
            if (!cellMatches.isEmpty()) {
                int currentIndex = 0;
                final StringBuilder html = new StringBuilder();
                html.append("<html><nobr>");
                
                Iterator<Highlight> it = getHighlights( cellMatches, focusedMatch).iterator();
                currentIndex = 0;
                Highlight highlight = it.hasNext() ? it.next() : null;  
                // Walks the text once: plain text before each highlight, then the highlighted
                // span, then any tail after the last one. E.g. value "abcabc" with ranges 0-1 and
                // 3-4 gives span "a", "bc", span "a", "bc".
                while (currentIndex < value.length()) {
                    if ( highlight != null) {
                        if ( currentIndex < highlight.start) {
                            html.append(escapeHtml(value.substring(currentIndex, highlight.start)));
                        }
                        html.append("<span style=\"background-color: ").append(highlight.focused ? focusedMatchColor : matchColor).append("\">").append(escapeHtml(value.substring(highlight.start, highlight.end))).append("</span>");
                        currentIndex = highlight.end;
                        highlight = it.hasNext() ? it.next() : null;
                    }
                    else if ( currentIndex < value.length()) {
                        html.append(escapeHtml(value.substring(currentIndex)));
                        currentIndex = value.length();
                    }
                }

                html.append("</nobr></html>");
                setText(html.toString());
            }
        }
        else {
            setBorder(normalBorder);
        }
    }


    // cell text is embedded in HTML and must not be interpreted as markup
    private static String escapeHtml(String text) {
        // & is replaced first so the entities added for < and > are not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    

    /**
     * Collects the ranges of all results in a cell; a range counts as focused only when its result
     * is the focused object itself, by identity rather than by cell equality.
     */
    private List<Highlight> getHighlights( List<UIDefaultTableSearchModel.DefaultSearchResult> matches, UIDefaultTableSearchModel.DefaultSearchResult focusedMatch) {
        if ( matches.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        else if ( matches.size() == 1) {
            final UIDefaultTableSearchModel.DefaultSearchResult match = matches.get( 0);
            return match.getHighlights().stream()
                .map( h -> new Highlight( h.getKey(), h.getValue(), match == focusedMatch))
                .collect( Collectors.toList());
        }
        
        final List<Highlight> highlights = new ArrayList<>();
        matches.forEach( match -> highlights.addAll( match.getHighlights().stream()
                .map( h -> new Highlight( h.getKey(), h.getValue(), match == focusedMatch))
                .collect( Collectors.toList())));

        // Ranges from several results are put in start order, which the loop in highlightMatches
        // needs to move forward through the text.
        Collections.sort( highlights, (left,right) -> Integer.compare( left.start, right.start));
        return highlights;
    }
    
    /**
     * One highlighted span, start inclusive and end exclusive, and whether it belongs to the
     * focused result.
     */
    private class Highlight {

        private int start, end;

        private boolean focused;
        
        
        public Highlight( int start, int end, boolean focused) {
            this.start = start;
            this.end = end;
            this.focused = focused;
        }
    }
}
