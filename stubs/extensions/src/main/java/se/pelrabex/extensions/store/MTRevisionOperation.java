// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Collection;

public interface MTRevisionOperation {

    Collection<MTModel> getModels();

    Collection<MTSymbol> getSymbols();

    void performOperation(String message) throws MTRemoteChangeException;

    enum OperationType {
        LOCK_REVISION, CHANGE_REVISION, CREATE_REVISION, REVERT_TO_REVISION
    }
}
