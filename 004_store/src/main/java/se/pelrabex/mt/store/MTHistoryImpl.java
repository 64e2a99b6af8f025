/*
 * Holds the version path of a history-enabled entity's history record and writes it through
 * HistoryService. The path is a chain of random UUID parts joined by ":". Locking an edited record
 * appends a new part and clears the edited flag. The record is then saved right away with save(),
 * or queued through MTBulkOperations.saveHistory for a later bulk save. Both save routes send the
 * same map built by getBulkSaveValueMap.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.HistoryService;
import se.pelrabex.mt.server.ValueMap;

public class MTHistoryImpl extends AbstractMTImpl
	implements MTHistory, BulkSaveable {
	
	private MTHistoryEnabled source;
	private String entityType;
	private String path = "";
	/**
	 * Starts as true, so the first lock on a record built with the three-argument constructor
	 * always adds a path part.
	 */
	private Boolean edited = true;	
	
	public MTHistoryImpl(MTStoreImpl store, String entityType, 
		MTHistoryEnabled source, String path, Boolean edited) {
		this(store, entityType, source);
		// A null path becomes empty, so lockImpl can call isEmpty on it and the first part gets no
		// leading separator.
		this.path = path != null ? path : "";
		this.edited = edited;
	}
			
	public MTHistoryImpl(MTStoreImpl store, String entityType, 
		MTHistoryEnabled source) {
		super(store);
		this.entityType = entityType;
		this.source = source;
	}
	
	public String getPath() {
		return path;	
	}
	
	public boolean isEdited() {
		// A null edited flag from the five-argument constructor counts as edited.
		return edited == null ? true : edited;
	}
		
	/**
	 * Saves only when lockImpl changed the path; a record that is not edited is left alone.
	 */
	public void lock() {
		if (lockImpl())
			save();
	}
	
	public void lock(MTBulkOperations ops) {
		if (lockImpl())
			ops.saveHistory(this);
	}
		
	public void update(String path, boolean edited) {
		path = validate(path);
		this.path = path;
		this.edited = edited;
	}
		
	public void save() {
		// Nothing is written while the entity type is unknown or the source has no stored ID above
		// zero.
		if (entityType != null && 
			source.getID() > 0 && getPath() != null) {
			// HistoryService takes a collection, so the single map is wrapped in a one-element
			// list.
			Collection<ValueMap> c = new ArrayList<ValueMap>();
			c.add(getBulkSaveValueMap());
			
			service(HistoryService.class).updateHistories(c);
		}
	}
	
	@Override
	public ValueMap getBulkSaveValueMap() {
		ValueMap vm = new ValueMap(ValueMap.Type.OTHER, "History");
		
		vm.putString("entityType", entityType);
		vm.putLong("entityID", source.getID());
		vm.putString("entityUUID", source.getUUID());
		vm.putString("path", getPath());
		vm.putBoolean("edited", isEdited());
		
		return vm;
	}
	
	@Override
	public void postBulkSave(BulkOperationResult result) {
	}
	
	private String newPathComponent() {
		return UUID.randomUUID().toString();
	}
	
	private boolean lockImpl() {
		// Example: path "" becomes "u1"; after update(path, true), a second lock gives "u1:u2",
		// where u1 and u2 are fresh random UUIDs.
		if (isEdited()) {
			String newPath = path;
			if (!newPath.isEmpty())
				newPath += ":";
			newPath += newPathComponent();
			
			// Passing false makes a repeated lock a no-op until the record is marked edited again.
			update(newPath, false);
			return true;
		}
		return false;
	}	
}
