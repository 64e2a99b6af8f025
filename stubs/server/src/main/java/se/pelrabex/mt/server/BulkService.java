// Stand-in for the repository server's bulk service: many saves and removals in one call.
package se.pelrabex.mt.server;

import java.util.List;

public interface BulkService {

    BulkOperationResult executeBulkOperations(List<BulkOperation> operations);
}
