package se.pelrabex.mt.store;

import java.util.LinkedHashMap;
import java.util.Map;

import se.pelrabex.extensions.router.EdgeRouter;

/**
 * The edge routers that extensions offer, by router ID. An edge stores the ID of its router
 * ("routerID"); the ID is the router's class name.
 */
public class RouterLookup {

    private final Map<String, EdgeRouter> routers = new LinkedHashMap<>();

    public static String idOf(EdgeRouter router) {
        return router == null ? null : router.getClass().getName();
    }

    public synchronized void add(EdgeRouter router) {
        routers.put(idOf(router), router);
    }

    public synchronized void remove(EdgeRouter router) {
        routers.remove(idOf(router), router);
    }

    /** The router with the ID, or null when none is registered. */
    public synchronized EdgeRouter get(String routerID) {
        return routers.get(routerID);
    }
}
