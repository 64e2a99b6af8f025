/*
 * Editable publish profile that is read from and written to RepositoryService as a
 * "PublishProfileEntity" value map. A profile is either created here with a full, empty map, or
 * wrapped around a server map that may lack the binary data. The data is fetched lazily by
 * getProfileData and before saving whenever the map is not full. save and the bulk-save path both
 * run preSave, which loads missing data and requires the profile's repository to be the current
 * one. save then stores the ID the server returns.
 */
package se.pelrabex.mt.store;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

public class MTMutablePublishProfileImpl extends AbstractMTImpl
        implements MutablePublishProfile, BulkSaveable {

    /**
     * Replaced by the fetched full map in loadProfileData, and written to in place by toValueMap.
     */
    private ValueMap valueMap;

    /**
     * 0 for a profile created here and after remove, and replaced by the server's ID after a save.
     */
    private long id = 0;
    private String type = "2conciliate_custom_profile";
    private String title = "new profile";
    private String description = "";
    private byte[] profileData = new byte[0];
    private long repositoryID;

    /**
     * Starts from a new FULL map, so toValueMap passes assertFull without a server fetch. The
     * title, description and empty data come from the field defaults.
     */
    MTMutablePublishProfileImpl(final MTStoreImpl store, String type, final long repositoryID) {
        super(store);

        type = validate(type);

        this.valueMap = new ValueMap(ValueMap.Type.FULL, "PublishProfileEntity");
        this.type = type;
        this.repositoryID = repositoryID;
    }

    /**
     * The binary data is read only from a full map. Otherwise profileData stays an empty array
     * until loadProfileData runs.
     */
    MTMutablePublishProfileImpl(final MTStoreImpl store, final ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;

        if (!"PublishProfileEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: "
                    + valueMap.getEntityTypeName() + ": Expected \"PublishProfileEntity\"");
        }
        this.id = valueMap.getLong("id");
        this.type = valueMap.getString("type");
        this.title = valueMap.getString("name");
        this.description = valueMap.getString("description");
        this.repositoryID = valueMap.getLong("repositoryID");
        if (valueMap.isFull()) {
            this.profileData = valueMap.getByteArray("data");
        }
    }

    /**
     * Fails unless the map is full. It then overwrites the held map's entries with the current
     * fields and returns that same map object.
     */
    ValueMap toValueMap() {
        valueMap.assertFull();

        valueMap.putLong("id", id);
        valueMap.putString("type", type);
        valueMap.putString("name", title);
        valueMap.putString("description", description);
        valueMap.putLong("repositoryID", repositoryID);
        valueMap.putByteArray("data", profileData);

        return valueMap;
    }

    long getRepositoryID() {
        return repositoryID;
    }

    /**
     * Two profiles are equal by ID through equalsID, and hashCode is derived from the same ID.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof MTMutablePublishProfileImpl) {
            final MTMutablePublishProfileImpl other = (MTMutablePublishProfileImpl) obj;
            return (this == other || equalsID(getID(), other.getID()));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new Long(getID()).hashCode();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * The ID is reset to 0 only after the server call succeeds. On failure it keeps its value.
     */
    @Override
    public void remove() throws IOException {
        try {
            service(RepositoryService.class).removePublishProfile(getID());
            id = 0;
        } catch (final AccessDeniedException t) {
            throw new IOException("Error removing publish profile:", t);
        } catch (final ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * An edit made through setProfileData has already marked the map full, so it is never
     * overwritten by a fetch here.
     */
    @Override
    public byte[] getProfileData() throws IOException {
        if (!valueMap.isFull()) {
            loadProfileData();
        }
        return profileData;
    }

    /**
     * preSave must run before toValueMap, because it makes the map full, which toValueMap asserts.
     * A null ID from the server leaves the current ID in place.
     */
    @Override
    public void save() throws IOException {
        preSave();
        try {
            postSave(service(RepositoryService.class).savePublishProfile(toValueMap()));
        } catch (final AccessDeniedException t) {
            throw new IOException("Error saving publish profile:", t);
        } catch (final ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public void setDescription(final String description) {
        this.description = validate(description);
    }

    /**
     * Marking the map FULL stops getProfileData and preSave from fetching and overwriting the data
     * just set.
     */
    @Override
    public void setProfileData(final byte[] data) {
        Objects.requireNonNull(data, "Profile data cannot be null.");

        valueMap.setType(ValueMap.Type.FULL);
        profileData = data;
    }

    @Override
    public void setTitle(final String title) {
        this.title = validate(title);
    }

    /**
     * IOExceptions from preSave are only logged, but the repository-mismatch IllegalStateException
     * is not caught. toValueMap still asserts a full map afterwards.
     */
    @Override
    public ValueMap getBulkSaveValueMap() {
        try {
            preSave();
        } catch (final IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
        return toValueMap();
    }

    /**
     * The bulk result is not read, so the profile's ID is not updated from it.
     */
    @Override
    public void postBulkSave(final BulkOperationResult result) {

    }

    /**
     * Fetches by this profile's ID and takes the first returned map. The full server map replaces
     * the held one, together with its data.
     */
    private void loadProfileData() throws IOException {
        if (!valueMap.isFull()) {
            try {
                final List<ValueMap> result = service(RepositoryService.class).getPublishProfiles(idList(getID()));
                valueMap = result.get(0);
                profileData = valueMap.getByteArray("data");
            } catch (final AccessDeniedException t) {
                throw new IOException("Error expanding profile with id=" + getID(), t);
            } catch (final ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * The repository check runs after loading, so it compares the repository ID held by the
     * profile against repoID().
     */
    private void preSave() throws IOException {
        if (!valueMap.isFull()) {
            loadProfileData();
        }
        if (repositoryID != repoID()) {
            throw new IllegalStateException("The profile does not belong to the current repository!");
        }
    }

    /**
     * Null means the server returned no ID, and the existing one is kept.
     */
    private void postSave(final Long newID) {
        if (newID != null) {
            this.id = newID;
        }
    }
}
