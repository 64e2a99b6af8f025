/*
 * Holds the settings of a user query (select all, pattern, sort) and runs it over the server's
 * user names. Each builder method returns a new instance with one setting changed and the rest
 * kept. executeSubQuery starts from the enabled user names when selectAll is set, or else from an
 * empty list, then filters by the pattern and sorts through the query service. getState reports
 * the settings, and serializeSubQuery writes them under the same element names that the XML
 * constructor reads back.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTUserQuery;
import se.pelrabex.mt.server.QueryService;
import se.pelrabex.mt.server.UserService;

/**
 * Immutable query for the server's enabled users; its results are user names. selectAll drops
 * the pattern and sort set before it.
 */
public class MTUserQueryImpl extends MTQueryImpl implements MTUserQuery {

    /**
     * Without it, execution starts from an empty list; for example, a query with only the pattern
     * "a" filters an empty list rather than all users.
     */
    private final boolean selectAll;
    /**
     * May carry exact-match and ignore-case flags folded in by addFlags; null or blank means no
     * filter.
     */
    private final String pattern;
    /**
     * Null means no sorting; any other value only switches sorting on.
     */
    private final SortColumn sortColumn;
    private final boolean ascending;

    MTUserQueryImpl(MTQueryImpl other) {
        // Defaults: no selection, no pattern, no sort, ascending.
        this(other, false, null, null, true);
    }

    /**
     * Reads the element names that serializeSubQuery writes.
     */
    MTUserQueryImpl(MTQueryImpl other, Element queryElement) {
        this(other,
                readBoolean(queryElement, "select-all"),
                readText(queryElement, "pattern"),
                readSortColumn(queryElement, "sort-column"),
                readBoolean(queryElement, "ascending"));
    }

    private MTUserQueryImpl(MTQueryImpl other, boolean selectAll, String pattern, SortColumn sortColumn,
            boolean ascending) {
        super(MTUser.class, other, new HashSet<>());
        this.selectAll = selectAll;
        this.pattern = pattern;
        this.sortColumn = sortColumn;
        this.ascending = ascending;
    }

    @Override
    protected boolean hasSelection() {
        // True only once selectAll has been applied.
        return selectAll;
    }

    @Override
    public State getState() {
        return new DefaultQueryState() {
            @Override
            public boolean isSelectAll() {
                return selectAll;
            }

            @Override
            public boolean isWithPattern() {
                // Uses the same blank test as executeSubQuery, so a whitespace-only pattern
                // reports no pattern and filters nothing.
                return pattern != null && !pattern.isBlank();
            }

            @Override
            public String getPattern() {
                return pattern;
            }

            @Override
            public MTLanguage getPatternLanguage() {
                // Reports the store's current language at the time of the call, not the one passed
                // to withPattern.
                return MTUserQueryImpl.this.getStore().getCurrentLanguage();
            }

            @Override
            public boolean isSort() {
                return sortColumn != null;
            }

            @Override
            public boolean isSortAscending() {
                return ascending;
            }

            @Override
            public SortColumn getSortColumn() {
                return sortColumn;
            }
        };
    }

    @Override
    public void serializeSubQuery(Element queryElement) {
        // The element names and the values written must stay in step with what the XML constructor
        // reads.
        writeBoolean(queryElement, "select-all", selectAll);
        writeText(queryElement, "pattern", pattern);
        writeSortColumn(queryElement, "sort-column", sortColumn);
        writeBoolean(queryElement, "ascending", ascending);
    }

    @Override
    public MTUserQuery selectAll() {
        // Also resets the direction to ascending.
        return new MTUserQueryImpl(this, true, null, null, true);
    }

    /**
     * The flags are folded into the pattern; the language is not stored.
     */
    @Override
    public MTQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase) {
        return new MTUserQueryImpl(this, selectAll, MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase), sortColumn, ascending);
    }

    /**
     * Users sort by full name whatever the column; the language and locale are not stored.
     */
    @Override
    public MTQuery sort(SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale) {
        return new MTUserQueryImpl(this, selectAll, pattern, sortColumn, ascending);
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl result) {
        // false leaves out disabled users.
        List<String> users = selectAll ? service(UserService.class).getUserNames(false) : new ArrayList<>();
        if (pattern != null && !pattern.isBlank()) {
            users = service(QueryService.class).filterUsers(users, pattern);
        }
        if (sortColumn != null) {
            // Sorted with the JVM's default locale, and copied into a new list so that reversing
            // it below works on a list this method owns.
            users = new ArrayList<>(service(QueryService.class).sortUsers(users, Locale.getDefault()));
            if (!ascending) {
                // Descending order is the ascending result reversed.
                Collections.reverse(users);
            }
        }
        // The IDs in the result are user names, not numeric IDs.
        result.setStringIDs(MTUser.class, users);
    }
}
