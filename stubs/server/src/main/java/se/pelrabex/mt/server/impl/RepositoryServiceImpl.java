// Stand-in for the repository server's repository service.
package se.pelrabex.mt.server.impl;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ValueMap;

class RepositoryServiceImpl extends Base implements RepositoryService {

    RepositoryServiceImpl(Session session) {
        super(session);
    }

    @Override
    public List<ValueMap> getRepositoriesById(List<Long> ids) {
        List<ValueMap> result = new ArrayList<>();
        for (ValueMap repo : Table.REPOSITORY.load(db, ids)) {
            long id = repo.getLong("id");
            repo.putList("workspaces", Table.WORKSPACE.load(db, Table.WORKSPACE.ids(db, "fk_repository = ?", id)));
            repo.putList("languages", Table.LANGUAGE.load(db, Table.LANGUAGE.ids(db, "fk_repository = ?", id)));
            result.add(repo);
        }
        return result;
    }

    @Override
    public Short lockRepository(long repositoryID) {
        synchronized (db) {
            Session holder = db.repositoryLocks.get(repositoryID);
            if (holder != null && !holder.id.equals(session.id)) {
                return null;
            }
            db.repositoryLocks.put(repositoryID, session);
            short lock = db.nextLockID();
            db.repositoryLockIDs.put(repositoryID, lock);
            session.wrote("RepositoryLock:" + repositoryID);
            return lock;
        }
    }

    @Override
    public void unlockRepository(long repositoryID, short lockID) {
        synchronized (db) {
            Short lock = db.repositoryLockIDs.get(repositoryID);
            if (lock != null && lock == lockID) {
                db.repositoryLockIDs.remove(repositoryID);
                db.repositoryLocks.remove(repositoryID);
            }
        }
    }

    @Override
    public Long saveRepository(ValueMap repository) {
        return save(Table.REPOSITORY, repository);
    }

    @Override
    public long getModelCount(long repositoryID) {
        return db.longValue("SELECT COUNT(DISTINCT m.uuid) FROM model m, snapshot_model sm, snapshot s WHERE sm.fk_model = m.model_id"
                + " AND sm.fk_snapshot = s.id AND s.fk_repository = ?", repositoryID);
    }

    @Override
    public List<ValueMap> getPublishProfiles(List<Long> ids) {
        return Table.PUBLISH_PROFILE.load(db, ids);
    }

    @Override
    public Long savePublishProfile(ValueMap profile) {
        return save(Table.PUBLISH_PROFILE, profile);
    }

    @Override
    public void removePublishProfile(long id) {
        Table.PUBLISH_PROFILE.remove(db, List.of(id));
    }
}
