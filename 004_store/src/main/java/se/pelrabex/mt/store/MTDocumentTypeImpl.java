/*
 * Keeps one document type in local fields that are copied from and back into a ValueMap. The
 * ValueMap constructor loads a stored type, while the UUID constructor builds an unsaved one with
 * id 0 and a placeholder title in each current language. Setters change the fields and the
 * per-language langMap. toValueMap writes everything back into the same map, which save() or the
 * bulk-save path sends to the service. postSave then takes the assigned ID and fires the added
 * event only if the ID was 0 beforehand. Equality and hashing use only the UUID.
 */
package se.pelrabex.mt.store;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

public class MTDocumentTypeImpl extends AbstractMTImpl
    implements MTDocumentType, BulkSaveable {

  private final static ResourceBundle langBundle =
      ResourceBundle.getBundle("Strings");

  /**
   * Placeholder title given to new types; setTitle also uses it to tell whether a title has been
   * set yet.
   */
  private final static String NEW_TITLE =
      langBundle.getString(
      "MTDocumentTypeImpl.newDocumentType");

  private ValueMap valueMap;
  private MTHistory history;
  /**
   * Zero means the type has not been saved yet, or has been removed; postSave relies on this.
   */
  private long id;
  private String uuid;
  private Date lastModified;
  /**
   * Set only by setLastModified, written as "updatedLastModified" in the map, and cleared to null
   * after each save.
   */
  private Date overrideLastModified;
  /**
   * Keyed by language ID; each inner map holds the "languageMapTitle" and "languageMapTranslated"
   * entries.
   */
  private Map<Long, Map<String, Object>> langMap;
  private long repositoryID;

  /**
   * Creates a new document type for the current repository.
   * @param store - the store implementation
   * @param uuid - the UUID
   * @param repositoryID - ID of the current repository
   */
  MTDocumentTypeImpl(MTStoreImpl store, String uuid, long repositoryID) {
    super(store);
    uuid = validate(uuid);
    this.valueMap = new ValueMap(ValueMap.Type.FULL,
        "DocumentTypeEntity");
    this.uuid = uuid;
    // The id field is left at 0, so the first save is seen as a new type and fires the added
    // event.
    this.lastModified = new Date();
    this.langMap = new HashMap<>();
    // Each current language starts with the placeholder title and is marked as not translated.
    for (MTLanguage lang : store.getCurrentLanguages()) {
      Map<String, Object> langData = new HashMap<>();
      langData.put("languageMapTitle", NEW_TITLE);
      langData.put("languageMapTranslated", false);
      langMap.put(lang.getID(), langData);
    }
    this.repositoryID = repositoryID;
    this.history = new MTHistoryImpl(store,
        "DocumentTypeEntity", this);
  }

  /**
   * Creates a new document type from an existing map.
   * @param store - the store implementation
   * @param valueMap - the map
   */
  MTDocumentTypeImpl(MTStoreImpl store, ValueMap valueMap) {
    super(store);
    this.valueMap = valueMap;
    // Rejects maps for any other entity, so a document map cannot be loaded as a document type by
    // mistake.
    if (!"DocumentTypeEntity".equals(valueMap.getEntityTypeName())) {
      throw new IllegalArgumentException(
          "Wrong entity type name: " +
          valueMap.getEntityTypeName() +
          ": Expected \"DocumentTypeEntity\"");
    }
    id = valueMap.getLong("id");
    uuid = valueMap.getString("uuid");
    lastModified = valueMap.getDate("lastModified");
    langMap = valueMap.getMap("languageMap");
    repositoryID = valueMap.getLong("repositoryID");
    history = new MTHistoryImpl(store,
        "DocumentTypeEntity", this,
        valueMap.getString("path"), valueMap.getBoolean("edited"));
  }

  long getRepositoryID() {
    return repositoryID;
  }

  /**
   * Returns a map containing the content of this document type.
   * @return a map with the content
   */
  ValueMap toValueMap() {
    // Writes into and returns the same valueMap instance held by this object, so the map only
    // picks up edits made before this call.
    valueMap.putLong("id", id);
    valueMap.putString("uuid", uuid);
    valueMap.putDate("lastModified", lastModified);
    valueMap.putDate("updatedLastModified", overrideLastModified);
    valueMap.putMap("languageMap", langMap);
    valueMap.putLong("repositoryID", repositoryID);
    return valueMap;
  }

  /** {@inheritDoc} */
  public MTHistory getHistory() {
    return history;
  }

  /** {@inheritDoc} */
  public Date getLastModified() {
    return lastModified;
  }

  @Override
  public boolean equals(Object obj) {
    // Any MTDocumentTypeHeader with the same UUID counts as equal, not just instances of this
    // class; hashCode uses the same UUID, so the two stay consistent.
    if (obj instanceof MTDocumentTypeHeader) {
      MTDocumentTypeHeader other = (MTDocumentTypeHeader) obj;
      return getUUID().equals(other.getUUID());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return getUUID().hashCode();
  }

  /** {@inheritDoc} */
  @Override
  public long getID() {
    return id;
  }

  /** {@inheritDoc}*/
  public String getTitle() {
    return getTitle(getStore().getCurrentLanguage());
  }

  /** {@inheritDoc}*/
  public String getTitle(MTLanguageHeader lang) {
    return (String) getLangMap(lang.getID()).get("languageMapTitle");
  }

  /** {@inheritDoc} */
  @Override
  public String getUUID() {
    return uuid;
  }

  /** {@inheritDoc}*/
  public MTDocumentType expand() throws MTAccessException {
    // Only switches the map's type to FULL and returns this object; nothing more is loaded from
    // the service.
    valueMap.setType(ValueMap.Type.FULL);
    return this;
  }

  /** {@inheritDoc}
   */
  public void remove() throws MTAccessException {
    try {
      // The removal is scoped to this type's own repositoryID, but the removed event reports the
      // store's current repository.
      service(DocumentService.class).removeDocumentTypes(repositoryID, 
          idList(getID()));
      getStore().fireDocumentTypeRemoved(this, getStore().getCurrentRepository());
      // Resetting the ID makes a later save count as new, so it would fire the added event again.
      this.id = 0;
    } catch (AccessDeniedException e) {
      throw new MTAccessException("Error removing document type:", e);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /** {@inheritDoc} */
  public void save() throws MTAccessException {
    // The FULL check runs before toValueMap, so a header-only object fails before anything is
    // sent.
    valueMap.assertFull();
    try {
      this.postSave(service(DocumentService.class).saveDocumentType(toValueMap()));
    } catch (AccessDeniedException e) {
      throw new MTAccessException("Error saving document type:", e);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /** {@inheritDoc} */
  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
    this.overrideLastModified = lastModified;
  }

  /** {@inheritDoc} */
  public void setTitle(String title) {
    setTitle(getStore().getCurrentLanguage(), title);
  }


  /** {@inheritDoc} */
  public void setTitle(MTLanguageHeader language, String title) {
    title = validate(title);
    valueMap.assertFull();
    // Only the current language's title is checked. Example: while it still equals NEW_TITLE,
    // setTitle(sv, "Invoice") sets "Invoice" for every current language, not only sv; after that,
    // each call changes only the given language.
    if (NEW_TITLE.equals(getTitle())) {
      for (MTLanguage lang : getStore().getCurrentLanguages()) {
        getLangMap(lang.getID()).put("languageMapTitle", title);
      }
    } else {
      getLangMap(language.getID()).put("languageMapTitle", title);
    }
  }

  /**
   * Missing entries are created on demand with translated set to false and no title, so getTitle
   * returns null for such a language.
   */
  private Map<String, Object> getLangMap(long languageID) {
    Map<String, Object> langData = langMap.get(languageID);
    if (langData == null) {
      langData = new HashMap<>();
      langData.put("languageMapTranslated", false);
      langMap.put(languageID, langData);
    }
    return langData;
  }

  /** {@inheritDoc}*/
  public void setTranslated(MTLanguageHeader language, boolean translated) {
    valueMap.assertFull();
    // Unlike getLangMap, a new entry here gets an empty title rather than none.
    Map<String, Object> langData = langMap.get(language.getID());
    if (langData == null) {
      langData = new HashMap<>();
      langData.put("languageMapTitle", "");
      langMap.put(language.getID(), langData);
    }
    langData.put("languageMapTranslated", translated);
  }

  /** {@inheritDoc}*/
  public boolean isTranslated(MTLanguageHeader lang) {
    // The default language always counts as translated, whatever its map entry says.
    return lang.isDefaultLanguage() ? true : (boolean)
        getLangMap(lang.getID()).get("languageMapTranslated");
  }

 /**
 * {@inheritDoc}
 */
@Override
public ValueMap getBulkSaveValueMap() {
  return toValueMap();
}

/**
 * {@inheritDoc}
 */
@Override
public void postBulkSave(BulkOperationResult result) {
  // Looks up the ID assigned in the bulk operation by this type's UUID; a null result keeps the
  // current ID.
  postSave(result.getID(getUUID()));
}

private void postSave(Long newID) {
  // Computed before the ID is overwritten; otherwise a new type would never fire the added event.
  boolean wasNew = (this.id == 0);
  if (newID != null) {
    this.id = newID;
  }
  overrideLastModified = null;
  if (wasNew) {
    getStore().fireDocumentTypeAdded(this, getStore().getCurrentRepository());
  }
}
}
