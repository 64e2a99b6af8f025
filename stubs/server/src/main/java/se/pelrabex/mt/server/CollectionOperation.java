// Stand-in for the repository server's add (1) or remove (-1) of one ID in an entity's collection.
package se.pelrabex.mt.server;

import java.io.Serializable;

public class CollectionOperation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte operation;
    private final long id;

    public CollectionOperation(byte operation, long id) {
        this.operation = operation;
        this.id = id;
    }

    public boolean isAdd() {
        return operation > 0;
    }

    public long getID() {
        return id;
    }
}
