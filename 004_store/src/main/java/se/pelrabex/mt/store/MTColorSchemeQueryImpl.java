/*
 * Builds color scheme queries as immutable objects. Each select method returns a new instance that
 * copies the parent query through the superclass and sets one selection mode while clearing the
 * others. withPattern keeps the current selection and adds a title filter. A query can be rebuilt
 * from an XML element and written back under the same element names. On execution the selection is
 * turned into a list of IDs, checked in a fixed order of priority, then optionally filtered by the
 * title pattern and stored in the result under MTColorScheme.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTColorSchemeQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

public class MTColorSchemeQueryImpl extends MTQueryImpl
    implements MTColorSchemeQuery{

    /**
     * The select methods set only one selection field each, but a query read from XML may carry
     * several; executeSubQuery then uses the first that is set, in the order selectAll, IDs,
     * titles, named query.
     */
    private final boolean selectAll;
    private final List<Long> selectIdList;
    private final List<String> selectTitleList;
    private final MTNamedQuery namedQuery;
    /**
     * Holds the pattern after MTPatternQuery.addFlags has encoded the match flags into it, not the
     * raw text passed to withPattern.
     */
    private final String titlePattern;
    private final MTLanguage titleLanguage;

    /**
     * Copies the parent with no selection and no pattern, so hasSelection reports false until a
     * select method is called.
     */
    MTColorSchemeQueryImpl(MTQueryImpl other) {
        this(other, false, null, null, null, null, null);
    }

    /**
     * The element names must match those in serializeSubQuery so that a written query reads back
     * the same; the named query is resolved against the store's query providers.
     */
    MTColorSchemeQueryImpl(MTQueryImpl other, Element queryElement) {
        this(other, 
                readBoolean(queryElement, "select-all"), 
                readLongList(queryElement, "select-id-list"), 
                readStringList(queryElement, "select-title-list"), 
                readNamedQuery(queryElement, "select-named-query", 
                    other.getStore().getQueryProviders()), 
                readText(queryElement, "title-pattern"), 
                readLanguage(other.getStore(), queryElement, 
                    "title-language"));
    }

    private MTColorSchemeQueryImpl(MTQueryImpl other, boolean selectAll, 
            List<Long> selectIdList, List<String> selectTitleList, 
            MTNamedQuery namedQuery, String titlePattern, 
            MTLanguage titleLanguage) {
        super(MTColorScheme.class, other, new HashSet<>());
        this.selectAll = selectAll;
        this.selectIdList = selectIdList;
        this.selectTitleList = selectTitleList;
        this.namedQuery = namedQuery;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
    }

    @Override
    protected boolean hasSelection() {
        // A title pattern alone does not count as a selection, since it only filters IDs that some
        // selection has produced.
        return selectAll || 
               selectIdList != null || 
               selectTitleList != null ||
               namedQuery != null;
    }

    @Override
    public MTQuery.State getState() {
        // Builds a new view over the current fields on each call; getIDs and getTitles throw
        // NullPointerException from Collections.unmodifiableList when that mode is not set, so
        // callers check isSelectByIDs or isSelectByTitles first.
        return new DefaultQueryState() {
            @Override public boolean isSelectAll() {
                return selectAll;
            }
            @Override public boolean isSelectByIDs() {
                return selectIdList != null;
            }
            @Override public List<Long> getIDs() {
                return Collections.unmodifiableList(selectIdList);
            }
            @Override public boolean isSelectByTitles() {
                return selectTitleList != null;
            }
            @Override public List<String> getTitles() {
                return Collections.unmodifiableList(selectTitleList);
            }
            @Override public boolean isSelectNamedQuery() {
                return namedQuery != null;
            }
            @Override public MTNamedQuery getNamedQuery() {
                return namedQuery;
            }
            @Override public boolean isWithPattern() {
                return titlePattern != null;
            }
            @Override public String getPattern() {
                return titlePattern;
            }
            @Override public MTLanguage getPatternLanguage() {
                return titleLanguage;
            }
        };
    }

    @Override
    public void serializeSubQuery(Element queryElement) {
        // Every field is written, including unset ones, under the names the reading constructor
        // expects.
        writeBoolean(queryElement, "select-all", selectAll);
        writeLongList(queryElement, "select-id-list", selectIdList);
        writeStringList(queryElement, "select-title-list", selectTitleList);
        writeNamedQuery(queryElement, "select-named-query", namedQuery);
        writeText(queryElement, "title-pattern", titlePattern);
        writeLanguage(queryElement, "title-language", titleLanguage);
    }

    /**
     * Each select method passes null for pattern and language, which drops any earlier
     * withPattern; the pattern must therefore be added after the selection.
     */
    public MTColorSchemeQuery select(List<Long> ids) {
        return new MTColorSchemeQueryImpl(this, false, ids, null, null, null, 
                null);
    }

    public MTColorSchemeQuery selectAll() {
        return new MTColorSchemeQueryImpl(this, true, null, null, null, null, 
                null);
    }

    public MTColorSchemeQuery selectByTitles(List<String> titles) {
        return new MTColorSchemeQueryImpl(this, false, null, titles, null, null, 
                null);
    }

    public MTColorSchemeQuery selectByNamedQuery(MTNamedQuery namedQuery) {
        return new MTColorSchemeQueryImpl(this, false, null, null, namedQuery, 
                null, null);
    }

    @Override
    public MTColorSchemeQuery withPattern(String pattern, MTLanguage language, 
            boolean exactMatch, boolean ignoreCase) {
        // The pattern is validated first, then exactMatch and ignoreCase are folded into the
        // stored string.
        pattern = validate(pattern);
        return new MTColorSchemeQueryImpl(this, selectAll, selectIdList, 
                selectTitleList, namedQuery, MTPatternQuery.addFlags(pattern, 
                    exactMatch, ignoreCase), language);
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl result) {
        // With no selection set, this empty list stays and the result holds no IDs, even after the
        // pattern filter.
        List<Long> colorSchemes = new ArrayList<>();

        if (selectAll) {
            colorSchemes = service(QueryService.class).selectColorSchemes();
        } else if (selectIdList != null) {
            // The caller's ID list is used as given, without a lookup to check that the IDs exist.
            colorSchemes = selectIdList;
        } else if (selectTitleList != null) {
            colorSchemes = service(QueryService.class).
                selectColorSchemesByTitles(selectTitleList);
        } else if (namedQuery != null) {
            // The named query is run in full on every execution, and only its color scheme IDs are
            // kept.
            colorSchemes = namedQuery.getQuery().colorSchemes().execute().
                    getIDs(MTColorScheme.class);
        }
        if (titlePattern != null) {
            // Filtering runs on the server for this repository; a missing language is sent as a
            // null language ID.
            colorSchemes = service(QueryService.class).
                filterColorSchemes(repoID(), colorSchemes, titlePattern, 
                        (titleLanguage == null) ? null : titleLanguage.getID());
        }

        result.setIDs(MTColorScheme.class, colorSchemes);
    }
}
