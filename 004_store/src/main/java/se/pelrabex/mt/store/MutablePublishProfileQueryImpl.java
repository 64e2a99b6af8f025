/*
 * Builds immutable queries for mutable publish profiles and runs them through the query service. A
 * query takes profile IDs from one source (all profiles, given IDs or titles), optionally narrows
 * them with an encoded title pattern, and stores the IDs in the result. Select methods return a
 * new query that drops any pattern, while withPattern keeps the selection, so the pattern must be
 * set last. serializeSubQuery and the Element constructor use the same keys, so a query can
 * round-trip through XML.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MutablePublishProfileQuery;
import se.pelrabex.mt.server.QueryService;

public class MutablePublishProfileQueryImpl extends MTQueryImpl
        implements MutablePublishProfileQuery, Cloneable {

    private final boolean selectAll;
    private final List<Long> selectIdList;
    private final List<String> selectTitleList;
    private final String titlePattern;
    private final MTLanguage titleLanguage;

    /**
     * Starts with no selection or pattern; until a selection is set, executeSubQuery begins from
     * an empty list.
     */
    MutablePublishProfileQueryImpl(MTQueryImpl other) {
        this(other, false, null, null, null, null);
    }

    /**
     * Reads the criteria under the keys serializeSubQuery writes, resolving the title language
     * through the store of other.
     */
    MutablePublishProfileQueryImpl(MTQueryImpl other, Element queryElement) {
        this(other, readBoolean(queryElement, "select-all"),
                readLongList(queryElement, "select-id-list"),
                readStringList(queryElement, "select-title-list"),
                readText(queryElement, "title-pattern"),
                readLanguage(other.getStore(), queryElement, "title-language")
        );
    }

    private MutablePublishProfileQueryImpl(MTQueryImpl other, boolean selectAll,
            List<Long> selectIdList, List<String> selectTitleList,
            String titlePattern, MTLanguage titleLanguage) {
        super(MutablePublishProfile.class, other, new HashSet<>());
        this.selectAll = selectAll;
        this.selectIdList = selectIdList;
        this.selectTitleList = selectTitleList;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
    }

    @Override
    protected boolean hasSelection() {
        // Only the three selection sources count; a title pattern alone is not a selection.
        return selectAll || selectIdList != null || selectTitleList != null;
    }

    @Override
    public MTQuery.State getState() {
        // The list getters return unmodifiable views of the stored lists, not copies.
        return new DefaultQueryState() {

            @Override
            public boolean isSelectAll() {
                return selectAll;
            }

            @Override
            public boolean isSelectByIDs() {
                return selectIdList != null;
            }

            @Override
            public List<Long> getIDs() {
                return Collections.unmodifiableList(selectIdList);
            }

            @Override
            public boolean isSelectByTitles() {
                return selectTitleList != null;
            }

            @Override
            public List<String> getTitles() {
                return Collections.unmodifiableList(selectTitleList);
            }

            @Override
            public boolean isWithPattern() {
                return  titlePattern != null;
            }

            @Override
            public String getPattern() {
                return titlePattern;
            }

            @Override
            public MTLanguage getPatternLanguage() {
                return  titleLanguage;
            }

        };
    }

    @Override
    public void serializeSubQuery(Element queryElement) {
        // Every field is written whether set or not, mirroring the reads in the Element
        // constructor.
        writeBoolean(queryElement, "select-all", selectAll);
        writeLongList(queryElement, "select-id-list", selectIdList);
        writeStringList(queryElement, "select-title-list", selectTitleList);
        writeText(queryElement, "title-pattern", titlePattern);
        writeLanguage(queryElement, "title-language", titleLanguage);
    }

    public MutablePublishProfileQuery select(List<Long> ids) {
        // Each select method sets one source and clears the pattern and its language.
        return new MutablePublishProfileQueryImpl(this, false, ids, null, null, null);
    }

    public MutablePublishProfileQuery selectAll() {
        return new MutablePublishProfileQueryImpl(this, true, null, null, null, null);
    }

    public MutablePublishProfileQuery selectByTitles(List<String> titles) {
        return new MutablePublishProfileQueryImpl(this, false, null, titles, null, null);
    }

    @Override
    public MutablePublishProfileQuery withPattern(String pattern, MTLanguage language, boolean isExactMatch, boolean ignoreCase) {
        // Validates the pattern, then stores it encoded with the exact-match and ignore-case
        // flags, so getPattern returns this encoded form.
        pattern = validate(pattern);
        return new MutablePublishProfileQueryImpl(this, selectAll, selectIdList, selectTitleList,
            MTPatternQuery.addFlags(pattern, isExactMatch, ignoreCase), language);
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl result) {
        List<Long> profiles = new ArrayList<Long>();
        // Sources are tried in the order all, IDs, titles, so if XML set several, selectAll wins.
        // Given IDs pass straight through with no service call.
        if (selectAll) {
            profiles = service(QueryService.class).selectPublishProfiles(repoID());
        }
        else if (selectIdList != null) {
            profiles = selectIdList;
        }
        else if (selectTitleList != null) {
            profiles = service(QueryService.class).selectPublishProfilesByTitles(repoID(), selectTitleList);
        }
        
        // Filtering runs only when a pattern is set, and a null title language is passed as a null
        // ID.
        if (titlePattern != null) {
            profiles = service(QueryService.class).filterPublishProfiles(repoID(), profiles, titlePattern,
                titleLanguage == null ? null :titleLanguage.getID());
        }
        // Stores the profile IDs under MutablePublishProfile in the shared result.
        result.setIDs(se.pelrabex.extensions.publish.MutablePublishProfile.class, profiles);
    }}
