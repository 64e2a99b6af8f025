// Stand-in for the host application's extension API (se.pelrabex.extensions.merge).
package se.pelrabex.extensions.merge;

import java.util.List;
import java.util.function.Consumer;

import se.pelrabex.extensions.store.MTBulkOperations;

/** The differences between an existing entity and another version of it. */
public interface MergeDifferences<T> {

    List<Difference<T>> getDifferences();

    /**
     * Writes the differences that do not keep the existing value into the existing entity, through
     * the bulk operations; the callback receives the updated entity.
     */
    void updateExistingEntity(MTBulkOperations operations, Consumer<T> updated);
}
