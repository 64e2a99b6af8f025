// Stand-in for the repository server's bulk service.
package se.pelrabex.mt.server.impl;

import java.util.List;
import java.util.Map;

import se.pelrabex.mt.server.BulkOperation;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.BulkService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.ValueMap;

/**
 * Runs the operations in order in one transaction. An operation refused for a lock or a newer
 * change is skipped and reported by the entity's UUID; the others go through. Saved IDs are
 * reported by UUID (subscribers by e-mail, users by UUID and user name).
 */
class BulkServiceImpl extends Base implements BulkService {

    BulkServiceImpl(Session session) {
        super(session);
    }

    @Override
    public BulkOperationResult executeBulkOperations(List<BulkOperation> operations) {
        BulkOperationResult result = new BulkOperationResult();
        db.tx(() -> {
            for (BulkOperation op : operations) {
                Object data = op.getData();
                ValueMap vm = data instanceof ValueMap ? (ValueMap) data : null;
                String key = vm == null ? null : vm.getString(op.getType() == BulkOperation.OpType.SAVE_SUBSCRIBER ? "email" : "uuid");
                try {
                    Long id = execute(op, vm);
                    if (id != null && key != null) {
                        result.putID(key, id);
                    }
                    if (op.getType() == BulkOperation.OpType.SAVE_USER) {
                        result.putID(vm.getString("username"), id);
                    }
                } catch (LockException ex) {
                    result.addLocked(key);
                } catch (OutOfDateException ex) {
                    result.addOutOfDate(key);
                }
            }
            return null;
        });
        return result;
    }

    private Long execute(BulkOperation op, ValueMap vm) {
        long ws = op.getWorkspaceID();
        switch (op.getType()) {
            case SAVE_SUBSCRIBER: return new NotificationServiceImpl(session).saveSubscriber(vm);
            case SAVE_USER:
                new UserServiceImpl(session).saveUser(vm);
                return db.longValue("SELECT id FROM users WHERE username = ?", vm.getString("username"));
            case SAVE_HISTORY:
                saveHistory(vm.getString("entityType"), id(vm.get("entityID")), vm);
                return null;
            case SAVE_DOCUMENT_TYPE: return save(Table.DOCUMENT_TYPE, vm);
            case SAVE_DOCUMENT: return saveDocument(vm);
            case SAVE_COLOR_SCHEME: return save(Table.COLOR_SCHEME, vm);
            case SAVE_DESCRIPTION_TYPE: return save(Table.DESCRIPTION_TYPE, vm);
            case SAVE_IMAGE: return save(Table.IMAGE, vm);
            case SAVE_LIST: return save(Table.LIST, vm);
            case SAVE_VARIABLE: return save(Table.VARIABLE, vm);
            case SAVE_SYMBOL: return saveSymbol(ws, vm);
            case SAVE_EXTENSION_DOCUMENT: return saveExtension(vm);
            case SAVE_MODEL: return saveModel(ws, vm);
            case SAVE_LAYER: return saveLayer(ws, vm);
            case SAVE_VERTEX: return saveVertex(ws, vm).getKey();
            case SAVE_EDGE: return saveEdge(ws, vm);
            case REMOVE_VERTEX: {
                Map<?, ?> m = (Map<?, ?>) op.getData();
                removeVertex(ws, id(m.get("id")), !flag(m.get("doNotUpdateLastModified")));
                return null;
            }
            case REMOVE_EDGE: {
                Map<?, ?> m = (Map<?, ?>) op.getData();
                removeEdge(id(m.get("id")), !flag(m.get("doNotUpdateLastModified")));
                return null;
            }
            default:
                Table.EXTENSION_DOCUMENT.remove(db, List.of(id(op.getData())));
                return null;
        }
    }
}
