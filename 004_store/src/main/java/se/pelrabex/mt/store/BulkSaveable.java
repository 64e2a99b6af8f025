/*
 * Contract for objects saved in bulk: they supply a ValueMap and then receive the outcome.
 */
package se.pelrabex.mt.store;

import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.ValueMap;

public interface BulkSaveable {
	public ValueMap getBulkSaveValueMap();

	public void postBulkSave(BulkOperationResult bulkOperationResult);
}
