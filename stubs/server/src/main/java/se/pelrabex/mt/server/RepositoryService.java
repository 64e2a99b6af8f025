// Stand-in for the repository server's repository service: repositories, repository locks, publish profiles.
package se.pelrabex.mt.server;

import java.util.List;

public interface RepositoryService {

    /** Full "RepositoryEntity" maps; each holds its workspaces and languages as lists of maps. */
    List<ValueMap> getRepositoriesById(List<Long> ids);

    /** The lock's ID, or null when another user holds the repository lock. */
    Short lockRepository(long repositoryID);

    /** Releases the repository lock when lockID is its ID. */
    void unlockRepository(long repositoryID, short lockID);

    Long saveRepository(ValueMap repository);

    /** The number of models (by UUID) in the repository's workspaces. */
    long getModelCount(long repositoryID);

    List<ValueMap> getPublishProfiles(List<Long> ids);

    Long savePublishProfile(ValueMap profile);

    void removePublishProfile(long id);
}
