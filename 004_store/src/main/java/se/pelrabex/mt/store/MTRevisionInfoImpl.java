/*
 * Exposes a stored revision record, held as a ValueMap, through MTRevisionInfo, reading each value
 * from the map on every call. Revision numbers are stored zero-based and returned one-based. When
 * the record has no workflow state, the state is derived from the locked flag.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.server.ValueMap;

/**
 * MTRevisionInfo implementation.
 */
public class MTRevisionInfoImpl extends AbstractMTImpl implements MTRevisionInfo {

    private ValueMap vm;

    public MTRevisionInfoImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        this.vm = vm;
    }

    @Override
    public long getID() {
        return vm.getLong("id");
    }

    public Integer getParentRevision() {
        Integer parent = vm.getInteger("parentRevision");
        // A missing parent stays null. Otherwise the stored value is shifted by one, so a stored 0
        // is reported as 1.
        return parent == null ? null : Integer.valueOf(parent + 1);
    }

    public int getRevision() {
        return vm.getInteger("revisionNumber") + 1;
    }

    public boolean isLocked() {
        return vm.getBoolean("locked");
    }

    public WorkflowState getWorkflowState() {
        if (vm.containsKey("workflowState")) {
            return WorkflowState.valueOf(vm.getString("workflowState"));
        } else {
            // A record without a workflowState key is treated as APPROVED when locked and as
            // EDITABLE otherwise.
            return isLocked() ? WorkflowState.APPROVED : WorkflowState.EDITABLE;
        }
    }

}
