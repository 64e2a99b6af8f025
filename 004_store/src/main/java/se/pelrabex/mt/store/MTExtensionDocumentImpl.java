/*
 * Represents an extension document linked to a model or symbol, and keeps its fields in step with
 * a ValueMap that is sent to the DocumentService. A document is either loaded from a stored map or
 * created new with ID 0 in the current repository. connectTo links it to a model or symbol header
 * and registers it with that header when it is a complete model or symbol. It can be saved
 * directly, queued as an edit or saved in bulk; each path runs the repository check and feeds the
 * returned ID back through postSave. editLock makes connectTo's ID updates and queueSave's
 * snapshot of the map exclude each other.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.ValueMap;

public class MTExtensionDocumentImpl extends AbstractMTImpl
    implements MTExtensionDocument, BulkSaveable {

  /**
   * A map loaded from storage is kept, not copied, so toValueMap and saves write into the caller's
   * map.
   */
  private ValueMap valueMap;
  private long id;
  private String href;
  private String name;
  private String provider;
  private String uuid;
  private Date created;
  private boolean eLeaf;
  private Boolean eNew;
  private byte[] icon;

  private MTModelHeader mModel;
  /**
   * ID read from storage; getModelID uses it only until connectTo supplies a live header, and
   * mSymbolID below works the same way for symbols.
   */
  private Long mModelID;

  private MTSymbolHeader mSymbol;
  private Long mSymbolID;
  /**
   * Set from repoID() for new documents; queueSave and prepareSave refuse to save when it differs
   * from the store's current repository.
   */
  private Long mRepositoryID;

  private final Object editLock = new Object();

  /** Creates an instance from a stored value map */
  public MTExtensionDocumentImpl(MTStoreImpl store, ValueMap valueMap) {
    super(store);
    this.valueMap = valueMap;
    this.id = valueMap.getLong("id");
    this.href = valueMap.getString("href");
    this.name = valueMap.getString("name");
    this.provider = valueMap.getString("provider");
    this.uuid = valueMap.getString("uuid");
    this.created = valueMap.getDate("created");
    this.eLeaf = valueMap.getBoolean("isLeaf");
    this.eNew = valueMap.getBoolean("isNew");
    this.icon = valueMap.getByteArray("icon");
    this.mModelID = valueMap.getLong("modelID");
    this.mSymbolID = valueMap.getLong("symbolID");
    this.mRepositoryID = valueMap.getLong("repositoryID");

  }

  MTExtensionDocumentImpl(MTStoreImpl store,
      String uuid,
      String href,
      String name,
      String provider,
      Date created,
      boolean isLeaf,
      byte[] icon) {

    super(store);
    // Each string goes through validate before it is stored; a new document keeps ID 0 until a
    // save returns one.
    uuid = validate(uuid);
    href = validate(href);
    name = validate(name);
    provider = validate(provider);

    this.href = href;
    this.name = name;
    this.provider = provider;
    this.uuid = uuid;
    this.created = created;
    this.eLeaf = isLeaf;
    this.eNew = false;
    this.icon = icon;
    // Repository ID for this.
    this.mRepositoryID = repoID();

    // The map gets no modelID or symbolID here; toValueMap adds them once the document is
    // connected.
    this.valueMap = new ValueMap(ValueMap.Type.FULL,
    "ExtensionDocumentEntity");
    valueMap.putString("href", this.href);
    valueMap.putString("name", this.name);
    valueMap.putString("provider", this.provider);
    valueMap.putDate("created", this.created);
    valueMap.putBoolean("isLeaf", this.eLeaf);
    valueMap.putByteArray("icon", this.icon);
    valueMap.putLong("id", 0L);
    valueMap.putString("uuid", this.uuid);
    valueMap.putBoolean("isNew", false);
    valueMap.putLong("repositoryID", mRepositoryID);
  }

  public void connectTo(MTModelHeader model) {
    this.mModel = model;
    synchronized (editLock) {
      this.mModelID = model.getID();
    }
    // Registration happens only for MTCompleteModelImpl; any other model header is linked through
    // mModel and its ID alone.
    if (model instanceof MTCompleteModelImpl) {
      ((MTCompleteModelImpl) model).addExtensionDocument(this);
    }
  }

  public void connectTo(MTSymbolHeader symbol) {
    this.mSymbol = symbol;
    synchronized (editLock) {
      this.mSymbolID = symbol.getID();
    }
    if (symbol instanceof MTCompleteSymbolImpl) {
      ((MTCompleteSymbolImpl) symbol).addExtensionDocument(this);
    }
    else if (symbol instanceof MTSymbolImpl) {
      ((MTSymbolImpl) symbol).addExtensionDocument(this);
    }
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof MTExtensionDocument)) {
      return false;
    }
    MTExtensionDocument otherDocument = (MTExtensionDocument) object;
    // Two UUIDs match when both are null or both are equal; the provider, symbol and model below
    // are compared the same way.
    if (otherDocument.getUUID() != null && uuid == null) {
      return false;
    }
    if (otherDocument.getUUID() == null && uuid != null) {
      return false;
    }

    if (otherDocument.getUUID() != null && uuid != null &&
        !otherDocument.getUUID().equals(uuid)) {
      return false;
    }

    if (otherDocument.getProvider() != null && provider == null) {
      return false;
    }
    if (otherDocument.getProvider() == null && provider != null) {
      return false;
    }

    if (otherDocument.getProvider() != null && provider != null &&
        !otherDocument.getProvider().equals(provider)) {
      return false;
    }

    // A document of another MTExtensionDocument class never equals this one, even when its UUID
    // and provider match; two instances of this class must also share their linked symbol and
    // model.
    if (!(object instanceof MTExtensionDocumentImpl)) {
      return false;
    }

    MTExtensionDocumentImpl otherImpl = (MTExtensionDocumentImpl) object;
    if (otherImpl.mSymbol != null && mSymbol == null) {
      return false;
    }
    if (otherImpl.mSymbol == null && mSymbol != null) {
      return false;
    }

    if (otherImpl.mSymbol != null && mSymbol != null &&
        !otherImpl.mSymbol.equals(mSymbol)) {
      return false;
    }

    if (otherImpl.mModel != null && mModel == null) {
      return false;
    }
    if (otherImpl.mModel == null && mModel != null) {
      return false;
    }

    if (otherImpl.mModel != null && mModel != null &&
        !otherImpl.mModel.equals(mModel)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Uses only UUID and provider, which equals also requires to match, so equal documents get
    // equal hash codes.
    return Arrays.hashCode(new Object[] { uuid, provider });
  }

  public Long getModelID() {
    // The linked header's ID is read at call time and wins over the stored one, so an ID the model
    // gets after connectTo is still picked up.
    return (mModel == null ? mModelID : Long.valueOf(mModel.getID()));
  }

  public Long getRepositoryID() {
    return mRepositoryID;
  }

  public Long getSymbolID() {
    return (mSymbol == null ? mSymbolID : Long.valueOf(mSymbol.getID()));
  }

  ValueMap toValueMap() {
    valueMap.putLong("id", getID());
    // When a link is missing, the key is removed so that no old ID stays in the map.
    if (getModelID() != null) {
      valueMap.putLong("modelID", getModelID());
    }
    else {
      valueMap.remove("modelID");
    }
    if (getSymbolID() != null) {
      valueMap.putLong("symbolID", getSymbolID());
    }
    else {
      valueMap.remove("symbolID");
    }
    return valueMap;
  }

  public Date getCreated() {
    return created;
  }

  public String getHref() {
    return href;
  }

  public long getID() {
    return id;
  }

  public byte[] getIcon() {
    return icon;
  }

  public String getName() {
    return name;
  }

  public String getProvider() {
    return provider;
  }

  public String getUUID() {
    return uuid;
  }

  public boolean isLeaf() {
    return eLeaf;
  }

  public void queueSave() {
    valueMap.assertFull();
    if (getRepositoryID() != repoID()) {
      throw new IllegalStateException(
          "The document does not belong to the current repository!");
    }
    // The edit copies the value map when built, so changes made after queueing do not alter the
    // queued edit; only the ID is taken when it is saved, so a later queued save of a new document
    // updates the one an earlier queued save inserted.
    synchronized (editLock) {
      MTEdit e = new MTExtensionDocumentEdit(toValueMap());
      getStore().queueEdit(e);
    }

  }

  public void save() throws MTAccessException {
    postSave(service(DocumentService.class).saveExtensionDocument(prepareSave()));
  }

  public void remove() {
    valueMap.assertFull();
    if (mSymbol instanceof MTCompleteSymbolImpl) {
      ((MTCompleteSymbolImpl) mSymbol).removeExtensionDocument(this);
    }
    else if (mSymbol instanceof MTSymbolImpl) {
      ((MTSymbolImpl) mSymbol).removeExtensionDocument(this);
    }
    if (mModel instanceof MTCompleteModelImpl) {
      ((MTCompleteModelImpl) mModel).removeExtensionDocument(this);
    }

    // The document is detached from its symbol and model either way, but only a saved document
    // with a non-zero ID is deleted on the server; resetting the ID to 0 marks it as unsaved
    // again.
    if (id != 0) {
      List<Long> idList = new ArrayList<Long>(Arrays.asList(getID()));
      service(DocumentService.class).removeExtensionDocuments(idList);
      id = 0;
    }
  }

  @Override
  public ValueMap getBulkSaveValueMap() {
    ValueMap vm = prepareSave();
    // Adds the model and symbol UUIDs next to their IDs in the bulk map, each only when that
    // header is linked.
    if (mModel != null) {
      vm.putString("modelUUID", mModel.getUUID());
    }
    if (mSymbol != null) {
      vm.putString("symbolUUID", mSymbol.getUUID());
    }
    return vm;
  }

  @Override
  public void postBulkSave(BulkOperationResult result) {
    // The bulk result is looked up by this document's UUID; when it holds no ID, postSave keeps
    // the current one.
    postSave(result.getID(getUUID()));
  }

  private ValueMap prepareSave() {
    valueMap.assertFull();
    if (getRepositoryID() != repoID()) {
      throw new IllegalStateException(
          "The document does not belong to the current repository!");
    }
    return toValueMap();
  }

  private void postSave(Long newID) {
    // A null ID from the service leaves the current ID unchanged.
    if (newID != null) {
      this.id = newID;
    }
  }

  /**
   * Queued edit used for saving an extension document
   */

  private class MTExtensionDocumentEdit implements MTEdit {
    /**
     * The edit's own map, filled by copying the snapshot passed to the constructor.
     */
    private ValueMap editVM = new ValueMap(ValueMap.Type.FULL,
        "ExtensionDocumentEntity");

    public MTExtensionDocumentEdit(ValueMap vm) {
      editVM.putAll(vm);
    }

    public void setExceptionHandler(MTRemoteChangeHandler h) {
    }

    public boolean merge(MTEdit e) {
      return false;
    }

    public void save() {
      editVM.putLong("id", getID());
      // postSave writes the ID returned by this save into the outer document.
      postSave(service(DocumentService.class).saveExtensionDocument(editVM));
    }

    public ValueMap getEditValueMap() {
      return editVM;
    }
  }
}
