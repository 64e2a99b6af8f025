/*
 * Client-side category record that mirrors a server "DataObjectCategoryEntity" value map. It is
 * built either fresh (id 0, a placeholder title in every current language) or from a map the
 * server returned, then edited in memory and written back through CategoryService. toValueMap
 * copies the fields into the held map for a single save or a bulk save, and postSave then adopts
 * the server's id and fires an added or changed event on the store. remove deletes the category on
 * the server, resets id to 0 and fires a removed event. Title and translation edits, save and
 * remove first call assertFull on the map.
 */
package se.pelrabex.mt.store;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.CategoryService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

class MTCategoryImpl extends AbstractMTImpl
		implements MTCategory, BulkSaveable {

	private static final ResourceBundle langBundle =
			ResourceBundle.getBundle("Strings");

	private static final String NEW_TITLE = langBundle.getString("MTCategoryImpl.newCategory");

	private ValueMap valueMap;

	private MTHistory history;

	private long id;
	private String uuid;
	private Date lastModified;
	/**
	 * Set only by setLastModified and sent as "updatedLastModified"; postSave clears it, so later
	 * saves send null unless it is set again.
	 */
	private Date overrideLastModified;
	private Map<Long,String> titles;
	/**
	 * Both constructors overwrite this initial value: a new category gets 0 and a loaded one gets
	 * the map's value, which may be null.
	 */
	private Integer position = Integer.MAX_VALUE;
	private Map<Long,Boolean> translatedMap;

	private long repositoryID;

	/**
	 * An id of 0 marks the category as not yet saved; postSave later replaces it with the id the
	 * server assigns.
	 */
	MTCategoryImpl(MTStoreImpl store, String uuid, long repositoryID) {
		super(store);

		valueMap = new ValueMap(ValueMap.Type.FULL,
				"DataObjectCategoryEntity");

		id = 0;
		this.uuid = uuid;
		this.lastModified = new Date();
		this.titles = new HashMap<>();
		this.translatedMap = new HashMap<>();
		for(MTLanguage lang : store.getCurrentLanguages()) {
			titles.put(lang.getID(), NEW_TITLE);
			translatedMap.put(lang.getID(), false);
		}
		position = 0;
		this.repositoryID = repositoryID;

		this.history = new MTHistoryImpl(store, "DataObjectCategoryEntity", this);
	}

	/**
	 * Throws IllegalArgumentException unless the map's entity type is "DataObjectCategoryEntity".
	 */
	MTCategoryImpl(MTStoreImpl store, ValueMap valueMap) {
		super(store);

		this.valueMap = valueMap;

		if(!"DataObjectCategoryEntity".equals(valueMap.getEntityTypeName())) {
			throw new IllegalArgumentException(
					"Wrong entity type name: " + valueMap.getEntityTypeName() +
					": Expected \"DataObjectCategoryEntity\"");
		}

		id = valueMap.getLong("id");
		uuid = valueMap.getString("uuid");
		lastModified = valueMap.getDate("lastModified");

		titles = new HashMap<>();
		translatedMap = new HashMap<>();
		// Keyed by language id; each inner map holds that language's title and translated flag.
		Map<Long,Map<String,Object>> langMaps = valueMap.getMap("languageMap");

		for(Map.Entry<Long,Map<String,Object>> entry : langMaps.entrySet()) {
			titles.put(entry.getKey(), (String)entry.getValue().get("languageMapTitle"));
			translatedMap.put(entry.getKey(), (Boolean)entry.getValue().get("languageMapTranslated"));
		}
		position = valueMap.getInteger("position");
		repositoryID = valueMap.getLong("repositoryID");

		history = new MTHistoryImpl(store, "DataObjectCategoryEntity", this,
				valueMap.getString("path"), valueMap.getBoolean("edited"));

	}

	public long getRepositoryID() {
		return repositoryID;
	}

	public MTHistory getHistory() {
		return history;
	}

	/**
	 * Equality is by id through equalsID, not by content, and any MTCategoryHeader can match;
	 * hashCode hashes the same id.
	 */
	@Override
	public boolean equals(Object obj) {

		if(obj instanceof MTCategoryHeader) {
			MTCategoryHeader other = (MTCategoryHeader) obj;
			return (this == other) || equalsID(getID(), other.getID());
		}
		else
			return false;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public int hashCode() {
		return new Long(getID()).hashCode();
	}

	/**
	 * Writes into the held map rather than a copy. Language entries are rebuilt only for the
	 * store's current languages, so with stored titles for languages 1, 2 and 3 and current
	 * languages 1 and 2, the sent languageMap has keys 1 and 2 only. A current language with no
	 * stored entry is sent with a null title and null flag.
	 */
	ValueMap toValueMap() {
		valueMap.putLong("id", id);
		valueMap.putString("uuid", uuid);
		Map<Long,Map<String,Object>> langMaps = new HashMap<>();

		for(MTLanguage lang : getStore().getCurrentLanguages()) {
			Map<String,Object> langMap = new HashMap<>();
			String title = titles.get(lang.getID());
			Boolean translated = translatedMap.get(lang.getID());
			langMap.put("languageMapTitle", title);
			langMap.put("languageMapTranslated", translated);
			langMaps.put(lang.getID(), langMap);
		}
		valueMap.putMap("languageMap", langMaps);
		valueMap.putInteger("position", position);
		valueMap.putDate("lastModified", lastModified);
		valueMap.putDate("updatedLastModified", overrideLastModified);
		valueMap.putLong("repositoryID", repositoryID);

		return valueMap;
	}

	@Override
	public int compareTo(MTCategoryHeader o) {
		// Two categories are ordered by position. Anything else, or a null position on either
		// side, falls back to a case-insensitive title in the current language.
		if(o instanceof MTCategoryImpl && position != null
				&& ((MTCategoryImpl)o).position != null)
			return position.compareTo(((MTCategoryImpl)o).position);
		else
			return getTitle().compareToIgnoreCase(o.getTitle());
	}

	/**
	 * Only switches the map type to FULL without loading anything, which lets later assertFull
	 * checks pass.
	 */
	public MTCategory expand() throws MTAccessException {
		valueMap.setType(ValueMap.Type.FULL);
		return this;
	}

	@Override
	public long getID() {
		return id;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public String getTitle() {
		return getTitle(getStore().getCurrentLanguage());
	}

	public String getTitle(MTLanguageHeader language) {
		return titles.get(language.getID());
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	public void remove() throws MTAccessException {
		valueMap.assertFull();

		try {
			service(CategoryService.class).removeCategories(idList(getID()));

			long oldID = id;
			// Reset after the server call succeeds and before the event, so listeners get the old
			// id as the argument while this object already reports 0.
			id = 0;

			getStore().fireCategoryRemoved(oldID);

		}
		catch(AccessDeniedException t) {
			throw new MTAccessException("Error removing category:", t);
		}
		catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}

	public void save() throws MTAccessException {
		valueMap.assertFull();

		try {
			// The returned id feeds postSave, which decides between the added and changed events.
			postSave(service(CategoryService.class).saveCategory(toValueMap()));
		}
		catch(AccessDeniedException t) {
			throw new MTAccessException("Error saving category:", t);
		}
		catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}

	public void setTitle(String title) {
		setTitle(getStore().getCurrentLanguage(), title);
	}

	public void setTitle(MTLanguageHeader language, String title) {
		valueMap.assertFull();

		// While the current-language title is still the placeholder, the new title goes to every
		// current language, not only the one given. For example, setting "Animals" on a fresh
		// category fills all languages; after that, each call changes only its own language.
		if(NEW_TITLE.equals(getTitle()))
			for(MTLanguage lang : getStore().getCurrentLanguages())
				titles.put(lang.getID(), title);
		else
			titles.put(language.getID(), title);
	}

	public void setTranslated(MTLanguageHeader language, boolean translated) {
		valueMap.assertFull();
		translatedMap.put(language.getID(), translated);
	}

	public boolean isTranslated(MTLanguage lang) {
		// A language with no stored flag counts as not translated.
		return Boolean.TRUE.equals(translatedMap.get(lang.getID()));
	}

	/**
	 * The override value is sent with each save until postSave clears it.
	 */
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
		this.overrideLastModified = lastModified;
	}

	@Override
	public ValueMap getBulkSaveValueMap() {
		return toValueMap();
	}

	@Override
	public void postBulkSave(BulkOperationResult result) {
		// The bulk result is looked up by this category's uuid to find the id the server assigned.
		postSave(result.getID(getUUID()));
	}

	/**
	 * A null id fires no event but still clears the override. The same id fires a changed event. A
	 * different id, for example 0 becoming 57, is adopted and fires an added event.
	 */
	private void postSave(Long newID) {
		if(newID != null) {
			if(newID.equals(id))
				getStore().fireCategoryChanged(this);
			else {
				id = newID;
				getStore().fireCategoryAdded(this);
			}
		}
		overrideLastModified = null;
	}
}
