// Stand-in for the repository server's storage: one H2 database, with the server's in-memory locks.
package se.pelrabex.mt.server.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import se.pelrabex.mt.server.ValueMap;

/**
 * All access is serialized on this object. Entity locks and the session that last saved each
 * entity live in memory only; they end with the process.
 */
public final class Db implements AutoCloseable {

    /** The version of the schema in schema.sql. */
    public static final int VERSION = 1;

    private final Connection con;
    /** Entity key ("SymbolEntity:12") to the session holding its lock. */
    final Map<String, Session> locks = new HashMap<>();
    /** Entity key to the ID of the session that saved it last. */
    final Map<String, String> lastWriter = new HashMap<>();
    /** Repository ID to the session holding the repository lock, and that lock's ID. */
    final Map<Long, Session> repositoryLocks = new HashMap<>();
    final Map<Long, Short> repositoryLockIDs = new HashMap<>();
    private short nextLockID = 1;
    /** Users with a signed-in remote session. */
    final Set<String> loggedIn = ConcurrentHashMap.newKeySet();

    /** Databases open in this process by file: opening one again shares it, with its locks, until the last close. */
    private static final Map<String, Db> OPEN = new HashMap<>();
    private String path;
    private int openCount = 1;

    private Db(Connection con) {
        this.con = con;
    }

    /**
     * Opens the database in the directory, creating it (schema, one repository with one workspace
     * and one language) when it does not exist yet. repositoryTitle null creates no repository.
     */
    public static Db open(File directory, String repositoryTitle) {
        String path = new File(directory, "repository").getAbsolutePath();
        synchronized (OPEN) {
            Db db = OPEN.get(path);
            if (db != null) {
                db.openCount++;
                return db;
            }
            db = create(directory, path, repositoryTitle);
            db.path = path;
            OPEN.put(path, db);
            return db;
        }
    }

    private static Db create(File directory, String path, String repositoryTitle) {
        try {
            directory.mkdirs();
            Connection con = DriverManager.getConnection("jdbc:h2:file:" + path, "sa", "");
            Db db = new Db(con);
            if (!db.hasTable("DB_INFO")) {
                db.createSchema();
                if (repositoryTitle != null) {
                    db.createRepository(repositoryTitle);
                }
            }
            return db;
        } catch (SQLException | IOException ex) {
            throw new IllegalStateException("Cannot open the repository database in " + directory, ex);
        }
    }

    /** The database's version, or null when the directory holds none. */
    public static Integer readVersion(File directory) {
        if (!new File(directory, "repository.mv.db").exists()) {
            return null;
        }
        try (Db db = open(directory, null)) {
            return db.hasTable("DB_INFO") ? db.integer("SELECT version FROM db_info") : null;
        } catch (SQLException ex) {
            return null;
        }
    }

    private boolean hasTable(String name) throws SQLException {
        try (ResultSet rs = con.getMetaData().getTables(null, null, name, null)) {
            return rs.next();
        }
    }

    private void createSchema() throws IOException, SQLException {
        String sql;
        try (InputStream in = Db.class.getResourceAsStream("/se/pelrabex/mt/server/schema.sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement st = con.createStatement()) {
            for (String part : sql.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!part.isBlank()) {
                    st.execute(part);
                }
            }
        }
        update("INSERT INTO db_info (version) VALUES (?)", VERSION);
    }

    /** A repository with its default workspace, default language and default group. */
    public synchronized long createRepository(String title) {
        Date now = new Date();
        long repo = Table.REPOSITORY.save(this, map("RepositoryEntity", "uuid", uuid(), "title", title, "created", now, "lastModified", now));
        Table.WORKSPACE.save(this, map("SnapshotEntity", "uuid", uuid(), "repositoryID", repo, "title", "Workspace", "locked", false, "active", true));
        Table.LANGUAGE.save(this, map("LanguageEntity", "uuid", uuid(), "repositoryID", repo, "title", "English", "locale", "en", "defaultLanguage", true));
        Table.GROUP.save(this, map("GroupEntity", "uuid", uuid(), "repositoryID", repo, "name", "Everyone", "repositoryDefault", true));
        return repo;
    }

    /** A full map of the entity from key and value pairs. */
    static ValueMap map(String entity, Object... keyValues) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            vm.put((String) keyValues[i], keyValues[i + 1]);
        }
        return vm;
    }

    /** Whether the user exists, is enabled and has the password (kept as its MD5 digest). */
    public boolean authenticate(String username, String password) {
        Object[] user = row("SELECT password, enabled FROM users WHERE username = ?", username);
        return user != null && user[0] != null && ((Number) user[1]).intValue() == 1
                && java.security.MessageDigest.isEqual((byte[]) user[0], md5(password));
    }

    public static byte[] md5(String password) {
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public List<Long> repositoryIDs() {
        return ids("SELECT id FROM repository ORDER BY id");
    }

    public List<String> signedInUsers() {
        return new ArrayList<>(loggedIn);
    }

    /** Marks the user signed in (shown as "loggedIn"). */
    public void signedIn(String username) {
        loggedIn.add(username);
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    public synchronized void setVersion(int version) {
        update("UPDATE db_info SET version = ?", version);
    }

    @Override
    public synchronized void close() {
        synchronized (OPEN) {
            if (--openCount > 0) {
                return;
            }
            OPEN.remove(path);
        }
        try {
            con.close();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Runs the work as one transaction. */
    synchronized <T> T tx(Callable<T> work) {
        try {
            boolean outer = con.getAutoCommit();
            con.setAutoCommit(false);
            try {
                T result = work.call();
                if (outer) {
                    con.commit();
                }
                return result;
            } catch (Throwable t) {
                if (outer) {
                    con.rollback();
                }
                throw t;
            } finally {
                con.setAutoCommit(outer);
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private PreparedStatement prepare(String sql, Object[] params, boolean keys) throws SQLException {
        PreparedStatement ps = keys ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime())
                    : p instanceof Boolean ? ((Boolean) p ? 1 : 0)
                    : p == null || p instanceof Number || p instanceof String || p instanceof Date || p instanceof byte[] ? p : p.toString());
        }
        return ps;
    }

    synchronized List<Object[]> rows(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params, false); ResultSet rs = ps.executeQuery()) {
            List<Object[]> result = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = plain(rs, i + 1);
                }
                result.add(row);
            }
            return result;
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage() + " in " + sql);
        }
    }

    /** Large objects are read as a String or bytes. */
    private static Object plain(ResultSet rs, int column) throws SQLException {
        Object o = rs.getObject(column);
        return o instanceof java.sql.Clob ? rs.getString(column) : o instanceof java.sql.Blob ? rs.getBytes(column) : o;
    }

    Object[] row(String sql, Object... params) {
        List<Object[]> rows = rows(sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    Object value(String sql, Object... params) {
        Object[] row = row(sql, params);
        return row == null ? null : row[0];
    }

    Long longValue(String sql, Object... params) {
        Object v = value(sql, params);
        return v == null ? null : ((Number) v).longValue();
    }

    Integer integer(String sql, Object... params) {
        Object v = value(sql, params);
        return v == null ? null : ((Number) v).intValue();
    }

    /** The first column of each row, as Long IDs. */
    List<Long> ids(String sql, Object... params) {
        List<Long> result = new ArrayList<>();
        for (Object[] row : rows(sql, params)) {
            result.add(((Number) row[0]).longValue());
        }
        return result;
    }

    List<String> strings(String sql, Object... params) {
        List<String> result = new ArrayList<>();
        for (Object[] row : rows(sql, params)) {
            result.add((String) row[0]);
        }
        return result;
    }

    synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params, false)) {
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage() + " in " + sql);
        }
    }

    /** Runs an INSERT and returns the generated key. */
    synchronized long insert(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params, true)) {
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage() + " in " + sql);
        }
    }

    /** Runs SQL text as given: the column names, then the rows; for other statements the update count. */
    synchronized List<Object> runSQL(String sql) throws SQLException {
        List<Object> result = new ArrayList<>();
        try (Statement st = con.createStatement()) {
            if (st.execute(sql)) {
                try (ResultSet rs = st.getResultSet()) {
                    int n = rs.getMetaData().getColumnCount();
                    List<String> header = new ArrayList<>();
                    for (int i = 1; i <= n; i++) {
                        header.add(rs.getMetaData().getColumnLabel(i));
                    }
                    result.add(header);
                    while (rs.next()) {
                        List<Object> row = new ArrayList<>();
                        for (int i = 1; i <= n; i++) {
                            row.add(plain(rs, i));
                        }
                        result.add(row);
                    }
                }
            } else {
                result.add(new ArrayList<>(List.of("UPDATE_COUNT")));
                result.add(new ArrayList<>(List.of(st.getUpdateCount())));
            }
        }
        return result;
    }

    short nextLockID() {
        return nextLockID++;
    }

    static byte[] ser(Object o) {
        if (o == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(o);
            }
            return bytes.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static Object de(Object bytes) {
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
