/*
 * Wraps a server value map for one colour scheme and reads and writes its fields directly in that
 * map. Single saves and removals go through ColorSchemeService and update the map's ID afterwards;
 * bulk saves hand the same map out and take the assigned ID back by UUID. A static field, set by
 * init, holds the scheme of the store's current repository for all instances.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.ColorSchemeService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

/**
 * A server-wide colour scheme ("ColorSchemeEntity"), titled by its name. A repository refers to
 * one of them; init keeps the scheme of the repository that was just opened.
 */
public class MTColorSchemeImpl extends AbstractMTImpl implements MTColorScheme, BulkSaveable {

    /**
     * Shared by all instances and volatile, so a value set by init is seen by other threads; null
     * when there is no current repository.
     */
    private static volatile MTColorSchemeHeader current;

    private final ValueMap vm;

    MTColorSchemeImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        this.vm = vm;
    }

    /** Takes the current repository's colour scheme as the one in use (none without a repository). */
    static void init(MTStoreImpl store) {
        MTRepository repository = store.getCurrentRepository();
        current = repository == null ? null : repository.findColorScheme();
    }

    @Override
    public long getID() {
        Long id = vm.getLong("id");
        // A missing ID reads as 0, the same value remove writes after deleting.
        return id == null ? 0 : id;
    }

    @Override
    public String getUUID() {
        return vm.getString("uuid");
    }

    @Override
    public String getTitle() {
        return vm.getString("name");
    }

    @Override
    public void setTitle(String title) {
        vm.putString("name", validate(title));
    }

    @Override
    public void save() {
        try {
            // The ID the service returns is written into the map, so getID reflects it at once.
            vm.putLong("id", service(ColorSchemeService.class).saveColorScheme(vm));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error saving colour scheme:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public void remove() {
        try {
            service(ColorSchemeService.class).removeColorSchemes(idList(getID()));
            // Reset to 0 only after the service call returns; if it throws, the ID stays.
            vm.putLong("id", 0L);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error removing colour scheme:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        return vm;
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        Long id = result.getID(getUUID());
        // Overwritten only when the bulk result has an ID for this scheme's UUID; otherwise the
        // previous ID stays.
        if (id != null) {
            vm.putLong("id", id);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Any colour scheme header whose ID matches under equalsID counts as equal; equality and
        // hash follow the ID, which save, remove and postBulkSave change.
        return obj == this || obj instanceof MTColorSchemeHeader && equalsID(getID(), ((MTColorSchemeHeader) obj).getID());
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getID());
    }
}
