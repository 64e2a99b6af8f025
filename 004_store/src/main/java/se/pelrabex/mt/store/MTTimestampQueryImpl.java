/*
 * Builds and runs immutable queries that resolve to a list of timestamp IDs in the current
 * repository. Each select method returns a new instance that keeps only that one selection and
 * drops any earlier selection or pattern, while withPattern keeps the current selection and adds a
 * title filter. serializeSubQuery writes each field under the same element keys that the
 * element-reading constructor reads back, so a serialized query can be rebuilt. executeSubQuery
 * takes the first selection set, in the order select-all, IDs, UUIDs, type, named query, then
 * narrows the IDs by the title pattern if one exists and stores them in the result.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTTimestampQuery;
import se.pelrabex.mt.server.QueryService;

public class MTTimestampQueryImpl extends MTQueryImpl implements
        MTTimestampQuery {

    /**
     * Timestamp type to select by; null when the query does not select by type.
     */
    private final String         type;
    /**
     * Selection settings. The select methods set at most one of these and leave the rest null or
     * false.
     */
    private final boolean        selectAll;
    private final List<Long>     selectIdList;
    private final List<String>   selectUUIDList;
    private final MTNamedQuery   namedQuery;
    /**
     * Title filter applied after the selection; the pattern already carries the exact-match and
     * ignore-case flags added in withPattern.
     */
    private final String         titlePattern;
    private final MTLanguage     titleLanguage;

    MTTimestampQueryImpl(MTQueryImpl other) {
        // Copies the base query state from another query with no selection and no title pattern.
        this( other, null, false, null, null, null, null, null );
    }

    MTTimestampQueryImpl(MTQueryImpl other, Element queryElement) {
        // Each value is read from the child keyed by the same name that serializeSubQuery writes.
        // The named query is resolved through the store's query providers, and the language
        // through the store itself.
        this( other, readText( queryElement, "type" ), readBoolean( queryElement,
                        "select-all" ), readLongList( queryElement,
                        "select-id-list" ), readStringList( queryElement,
                        "select-uuid-list" ), readNamedQuery( queryElement,
                        "select-named-query", other.getStore()
                                        .getQueryProviders() ), readText(
                        queryElement, "title-pattern" ), readLanguage( other.getStore(),
                        queryElement, "title-language" ) );
    }

    private MTTimestampQueryImpl(MTQueryImpl other, String type,
                    boolean selectAll, List<Long> selectIdList,
                    List<String> selectUUIDList, MTNamedQuery namedQuery,
                    String titlePattern, MTLanguage titleLanguage) {
        // Passes MTTimestamp.class so the base query is typed to timestamps.
        super( MTTimestamp.class, other, new HashSet<>() );
        this.type = type;
        this.selectAll = selectAll;
        this.selectIdList = selectIdList;
        this.selectUUIDList = selectUUIDList;
        this.namedQuery = namedQuery;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
    }

    @Override
    protected boolean hasSelection() {
        // Reports whether any of four selection fields is set; the type field is not part of this
        // check.
        return selectAll || selectIdList != null || selectUUIDList != null
                        || namedQuery != null;
    }

    @Override
    public MTQuery.State getState() {
        // Returns a read-only view over this query's fields. The ID and UUID getters wrap the
        // stored lists in unmodifiable views instead of copying them.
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
                return Collections.unmodifiableList( selectIdList );
            }

            @Override
            public boolean isSelectByUUIDs() {
                return selectUUIDList != null;
            }

            @Override
            public List<String> getUUIDs() {
                return Collections.unmodifiableList( selectUUIDList );
            }

            @Override
            public boolean isSelectByType() {
                return type != null;
            }

            @Override
            public String getType() {
                return type;
            }

            @Override
            public boolean isSelectNamedQuery() {
                return namedQuery != null;
            }

            @Override
            public MTNamedQuery getNamedQuery() {
                return namedQuery;
            }

            @Override
            public boolean isWithPattern() {
                return titlePattern != null;
            }

            @Override
            public String getPattern() {
                return titlePattern;
            }

            @Override
            public MTLanguage getPatternLanguage() {
                return titleLanguage;
            }
        };
    }

    @Override
    public void serializeSubQuery(Element queryElement) {
        writeText( queryElement, "type", type );
        writeBoolean( queryElement, "select-all", selectAll );
        writeLongList( queryElement, "select-id-list", selectIdList );
        writeStringList( queryElement, "select-uuid-list", selectUUIDList );
        writeNamedQuery( queryElement, "select-named-query", namedQuery );
        writeText( queryElement, "title-pattern", titlePattern );
        writeLanguage( queryElement, "title-language", titleLanguage );
    }

    public MTTimestampQuery select(List<Long> ids) {
        // Each select method passes this as the base and clears every other selection and the
        // title pattern.
        return new MTTimestampQueryImpl( this, null, false, ids, null, null,
                        null, null );
    }

    public MTTimestampQuery selectAll() {
        return new MTTimestampQueryImpl( this, null, true, null, null, null,
                        null, null );
    }

    public MTTimestampQuery selectByType(String type) {
        type = validate( type );
        return new MTTimestampQueryImpl( this, type, false, null, null, null,
                        null, null );
    }

    public MTTimestampQuery selectByUUID(List<String> uuids) {
        return new MTTimestampQueryImpl( this, null, false, null, uuids, null,
                        null, null );
    }

    public MTTimestampQuery selectByNamedQuery(MTNamedQuery namedQuery) {
        return new MTTimestampQueryImpl( this, null, false, null, null,
                        namedQuery, null, null );
    }

    @Override
    public MTTimestampQuery withPattern(String pattern, MTLanguage language,
                    boolean exactMatch, boolean ignoreCase) {
        pattern = validate( pattern );
        // Copies all current selection fields and replaces only the pattern and language.
        // MTPatternQuery.addFlags folds exactMatch and ignoreCase into the stored pattern string.
        return new MTTimestampQueryImpl( this, type, selectAll, selectIdList,
                        selectUUIDList, namedQuery,
                        MTPatternQuery.addFlags( pattern, exactMatch,
                                        ignoreCase ), language );
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl result) {
        // If no selection is set, this empty list stays in place, so the result gets no IDs even
        // when a title pattern is present.
        List<Long> timestamps = new ArrayList<Long>();
        if( selectAll ) {
            timestamps = service( QueryService.class ).selectTimestamps(
                            repoID() );
        } else if( selectIdList != null ) {
            // The caller's IDs are used as given, with no lookup in the repository.
            timestamps = selectIdList;
        } else if( selectUUIDList != null ) {
            timestamps = service( QueryService.class ).selectTimestampsByUUID(
                            repoID(), selectUUIDList );
        } else if( type != null ) {
            timestamps = service( QueryService.class ).selectTimestampsByType(
                            repoID(), type );
        } else if( namedQuery != null ) {
            // Runs the named query as a timestamp query and takes the MTTimestamp IDs from its
            // result.
            timestamps = namedQuery.getQuery().timestamps().execute().getIDs(
                            MTTimestamp.class );
        }
        // Filter timestamps by title pattern
        if( titlePattern != null ) {
            // Narrows the selected IDs by title in the repository. A null language is passed as a
            // null language ID.
            timestamps = service( QueryService.class ).filterTimestamps(
                            repoID(), timestamps, titlePattern,
                            titleLanguage == null ? null : titleLanguage.getID() );
        }
        // Stores the final IDs under MTTimestamp.class for the caller to read from the result.
        result.setIDs( MTTimestamp.class, timestamps );
    }

}
