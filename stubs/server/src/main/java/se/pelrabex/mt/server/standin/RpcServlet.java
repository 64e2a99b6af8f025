// Stand-in for the repository server's service endpoint: runs the calls that ServletConnection posts.
package se.pelrabex.mt.server.standin;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import se.pelrabex.mt.server.ServletConnection;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.impl.Db;
import se.pelrabex.mt.server.impl.Services;
import se.pelrabex.mt.server.impl.Session;

/**
 * Checks the basic credentials against the users (MD5 of the password, enabled user); without
 * credentials only the version and the disabled-user check may be called. Each client session ID
 * gets one server session. After a call that saved entities, the listener hears the user and the
 * entities' keys.
 */
public class RpcServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter("java.**;javax.**;se.pelrabex.**;!*");

    private final transient Db db;
    private final transient Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final transient BiConsumer<String, List<String>> changes;

    public RpcServlet(Db db, BiConsumer<String, List<String>> changes) {
        this.db = db;
        this.changes = changes;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Object[] call;
        try (ObjectInputStream in = new ObjectInputStream(request.getInputStream())) {
            in.setObjectInputFilter(FILTER);
            call = (Object[]) in.readObject();
        } catch (ClassNotFoundException | ClassCastException | IOException ex) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
            return;
        }
        Object result;
        String username = null;
        Session session = null;
        try {
            Class<?> service = Class.forName((String) call[0]);
            Method method = service.getMethod((String) call[1], (Class<?>[]) call[2]);
            String auth = request.getHeader("Authorization");
            if (auth != null && auth.startsWith("Basic ")) {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
                username = pair.substring(0, Math.max(0, pair.indexOf(':')));
                if (!db.authenticate(username, pair.substring(pair.indexOf(':') + 1))) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
            } else if (service != StoreService.class || !Arrays.asList("getVersion", "isUserDisabled").contains(method.getName())) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            if (!Services.has(service)) {
                throw new IllegalArgumentException("No service " + service.getName());
            }
            String id = String.valueOf(request.getHeader(ServletConnection.SESSION_HEADER));
            String user = username;
            session = sessions.compute(id, (k, old) -> old != null && java.util.Objects.equals(old.getUsername(), user) ? old : new Session(db, k, user));
            if (username != null) {
                db.signedIn(username);
            }
            result = method.invoke(Services.create(service, session), (Object[]) call[3]);
        } catch (InvocationTargetException ex) {
            result = ex.getCause();
        } catch (ReflectiveOperationException | RuntimeException ex) {
            result = ex;
        }
        if (session != null && username != null) {
            List<String> written = session.drainWritten();
            if (!written.isEmpty()) {
                changes.accept(username, written);
            }
        }
        response.setContentType("application/x-java-serialized-object");
        try (ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream())) {
            out.writeObject(result);
        }
    }
}
