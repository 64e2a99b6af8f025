// Stand-in for the repository server's bulk operation: one save or remove in a batch sent with BulkService.
package se.pelrabex.mt.server;

import java.io.Serializable;

public class BulkOperation implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum OpType {
        SAVE_SUBSCRIBER, SAVE_USER, SAVE_HISTORY, SAVE_DOCUMENT_TYPE, SAVE_DOCUMENT, SAVE_COLOR_SCHEME,
        SAVE_DESCRIPTION_TYPE, SAVE_IMAGE, SAVE_LIST, SAVE_VARIABLE, SAVE_SYMBOL, SAVE_EXTENSION_DOCUMENT,
        SAVE_MODEL, SAVE_LAYER, SAVE_VERTEX, SAVE_EDGE, REMOVE_VERTEX, REMOVE_EDGE, REMOVE_EXTENSION_DOCUMENT
    }

    private final OpType type;
    private final Object data;
    private final long repositoryID;
    private final long workspaceID;

    /** data is the entity's ValueMap for saves; a map with "id" or the ID itself for removals. */
    public BulkOperation(OpType type, Object data, long repositoryID, long workspaceID) {
        this.type = type;
        this.data = data;
        this.repositoryID = repositoryID;
        this.workspaceID = workspaceID;
    }

    public OpType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public long getRepositoryID() {
        return repositoryID;
    }

    public long getWorkspaceID() {
        return workspaceID;
    }
}
