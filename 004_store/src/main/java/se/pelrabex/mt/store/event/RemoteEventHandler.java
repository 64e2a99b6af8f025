package se.pelrabex.mt.store.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.util.ajax.JSON;

import se.pelrabex.extensions.messaging.Message;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.mt.store.connection.CometService;

/**
 * Turns what the server tells this client over the message service into change events for the
 * stores: the server's calls on this user's callback channel ("event" = "changed", "user",
 * "entities" = keys such as "SymbolEntity:12") and the repository events on /mt/repositories
 * ("default.value" = "changed" or "locked", "repositoryID", "user"). A repository event is heard as
 * a change of "RepositoryEntity" or, for a lock, "RepositoryLock".
 */
public class RemoteEventHandler {

    private static final String CHANNEL_REPOSITORIES = "/mt/repositories";

    /** Hears which entities a user changed on the server. */
    public interface Listener {

        /**
         * @param entityName the entity's name, e.g. "SymbolEntity" or "ChartModelEntity"
         * @param ids the changed entities' IDs
         */
        void changed(String user, String entityName, List<Long> ids);
    }

    private final CometService service;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Consumer<String> serverCalls = this::serverCall;
    private final MessageListener repositoryEvents = this::repositoryEvent;

    public RemoteEventHandler(CometService service) {
        this.service = service;
        service.subscribeToServerCalls(serverCalls);
        service.subscribe(CHANNEL_REPOSITORIES, repositoryEvents);
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public void dispose() {
        service.unsubscribeFromServerCalls(serverCalls);
        service.unsubscribe(CHANNEL_REPOSITORIES, repositoryEvents);
        listeners.clear();
    }

    private void serverCall(String json) {
        try {
            Map data = (Map) JSON.parse(json);
            if (!"changed".equals(data.get("event")) || !(data.get("entities") instanceof Object[])) {
                return;
            }
            // Grouped by entity name, in the order the server names them.
            Map<String, List<Long>> byEntity = new LinkedHashMap<>();
            for (Object key : (Object[]) data.get("entities")) {
                String s = String.valueOf(key);
                int colon = s.lastIndexOf(':');
                byEntity.computeIfAbsent(s.substring(0, colon), k -> new ArrayList<>()).add(Long.valueOf(s.substring(colon + 1)));
            }
            byEntity.forEach((entity, ids) -> fire((String) data.get("user"), entity, ids));
        }
        catch (RuntimeException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unreadable server call: " + json, ex);
        }
    }

    private void repositoryEvent(Message message) {
        String id = message.getValue("repositoryID");
        if (id != null) {
            String entity = "locked".equals(message.getDefaultValue()) ? "RepositoryLock" : "RepositoryEntity";
            fire(message.getValue("user"), entity, List.of(Long.valueOf(id)));
        }
    }

    private void fire(String user, String entityName, List<Long> ids) {
        for (Listener l : listeners) {
            l.changed(user, entityName, ids);
        }
    }
}
