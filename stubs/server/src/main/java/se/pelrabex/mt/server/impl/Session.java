// Stand-in for the repository server's session: who is calling, on which database.
package se.pelrabex.mt.server.impl;

/**
 * A session of a remote data source (one per ServletConnection) or of a local repository. Locks
 * belong to sessions. A local session has no user name: its user is the enabled user, of which a
 * local repository has one.
 */
public final class Session {

    final Db db;
    final String id;
    private final String username;
    /** Keys ("SymbolEntity:12") of the entities this session saved since the last drain. */
    private final java.util.List<String> written = new java.util.ArrayList<>();

    public Session(Db db, String id, String username) {
        this.db = db;
        this.id = id;
        this.username = username;
    }

    /** The caller's user name; null when a local repository has no enabled user yet. */
    String username() {
        if (username != null) {
            return username;
        }
        java.util.List<String> enabled = db.strings("SELECT username FROM users WHERE enabled = 1 ORDER BY id");
        return enabled.isEmpty() ? null : enabled.get(0);
    }

    synchronized void wrote(String key) {
        if (!written.contains(key)) {
            written.add(key);
        }
    }

    /** The keys of the entities saved since the last call, which are then forgotten. */
    public synchronized java.util.List<String> drainWritten() {
        java.util.List<String> result = new java.util.ArrayList<>(written);
        written.clear();
        return result;
    }

    public String getUsername() {
        return username;
    }

    boolean isLocal() {
        return username == null;
    }
}
