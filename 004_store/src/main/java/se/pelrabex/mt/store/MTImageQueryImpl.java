/*
 * Defines an image query that never changes once built. It chooses one way to select image IDs,
 * and may also carry a title pattern that filters them. Each select method returns a new query
 * holding only its own selection. withPattern keeps the current selection and adds the pattern, so
 * the pattern must be added after the selection. The XML constructor reads the same element names
 * that serializeSubQuery writes, so a query survives being written and read back. executeSubQuery
 * builds the ID list, filters it by pattern, and stores it in the result under MTImage.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTImageQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

public class MTImageQueryImpl extends MTQueryImpl implements MTImageQuery {

	MTImageQueryImpl(MTQueryImpl other) {
		this(other, false, null, null, null, null, null);
	}
	
	MTImageQueryImpl(MTQueryImpl other, Element queryElement) {
		this(other,
			readBoolean(queryElement, "select-all"),
			readLongList(queryElement, "select-id-list"),
			readStringList(queryElement, "select-uuid-list"),
			readNamedQuery(queryElement, "select-named-query", 
				other.getStore().getQueryProviders()),			
			readText(queryElement, "title-pattern"),
			readLanguage(other.getStore(), queryElement, "title-language"));
	}
	
	private MTImageQueryImpl(MTQueryImpl other,
		boolean selectAll, List<Long> selectIdList, List<String> selectUUIDList, 
		MTNamedQuery namedQuery, String titlePattern, MTLanguage titleLanguage) {	
		
		super(MTImage.class, other, new HashSet<>());
		this.selectAll = selectAll;
		this.selectIdList = selectIdList;
		this.selectUUIDList = selectUUIDList;
		this.namedQuery = namedQuery;
		this.titlePattern = titlePattern;
		this.titleLanguage = titleLanguage;
	}
	
	@Override
	protected boolean hasSelection() {
		// A pattern alone does not count as a selection.
		return selectAll || 
			selectIdList != null || selectUUIDList != null || namedQuery != null;
	}

	@Override
	public MTQuery.State getState() {
		// The returned state reads this query's final fields, so it always matches the query that
		// created it.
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
				return selectIdList;
			}

			@Override
			public boolean isSelectByUUIDs() {
				return selectUUIDList != null;
			}
					
			@Override
			public List<String> getUUIDs() {
				return selectUUIDList;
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
		writeBoolean(queryElement, "select-all", selectAll);
		writeLongList(queryElement, "select-id-list", selectIdList);
		writeStringList(queryElement, "select-uuid-list", selectUUIDList);
		writeNamedQuery(queryElement, "select-named-query", namedQuery);
		writeText(queryElement, "title-pattern", titlePattern);
		writeLanguage(queryElement, "title-language", titleLanguage);
	}
	
	@Override
	public MTImageQuery select(List<Long> ids) {
		// The new query also has no pattern, so select(ids) after withPattern drops the pattern.
		return new MTImageQueryImpl(this, 
			false, ids, null, null, null, null);
	}
	
	@Override
	public MTImageQuery selectByUUID(List<String> uuids) {
		return new MTImageQueryImpl(this,
			false, null, uuids, null, null, null);
	}
	
	@Override
	public MTImageQuery selectAll() {
		return new MTImageQueryImpl(this, 
			true, null, null, null, null, null);
	}	
	
	@Override	
	public MTImageQuery selectByNamedQuery(MTNamedQuery namedQuery) {
		return new MTImageQueryImpl(this, 
			false, null, null, namedQuery, null, null);
	}

	@Override
	public MTImageQuery withPattern(
		String pattern, MTLanguage language, 
		boolean exactMatch, boolean ignoreCase) {
		pattern = validate(pattern);
		return new MTImageQueryImpl(this, 
			selectAll, selectIdList, selectUUIDList, namedQuery, 
			MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase),
			language);
	}
	
	@Override
	public void executeSubQuery(MTQueryResultImpl result) {
		List<Long> images = new ArrayList<Long>();

		// Only the first selection set is used, in this order: all, ID list, UUID list, named
		// query. A query with none keeps the empty list, and filtering starts from nothing.
		if (selectAll) {
			images = service(QueryService.class).selectImages(repoID());
		}
		else if (selectIdList != null) {
			// The given IDs are used as they are, with no service lookup.
			images = selectIdList;
		} 
		else if (selectUUIDList != null) {
			images = service(QueryService.class).selectImagesByUUID(repoID(), selectUUIDList);
		}
		else if (namedQuery != null) {
			// The named query is run again here as an image query, and its image IDs become the
			// selection.
			images = namedQuery.getQuery().images().
				execute().getIDs(MTImage.class);
		}
		
		if (titlePattern != null) {
			images = service(QueryService.class).
				filterImages(repoID(), images, titlePattern, titleLanguage == null ? null : titleLanguage.getID());
		}
		
		result.setIDs(MTImage.class, images);
	}
		
	private final boolean selectAll;
	private final List<Long> selectIdList;
	private final List<String> selectUUIDList;
	private final MTNamedQuery namedQuery;
	private final String titlePattern;
	private final MTLanguage titleLanguage;	
}
