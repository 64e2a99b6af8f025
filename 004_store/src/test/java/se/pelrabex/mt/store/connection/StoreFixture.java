package se.pelrabex.mt.store.connection;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.server.datasource.DataSourceFactoryImpl;
import se.pelrabex.mt.store.MTStoreImpl;

/**
 * A store and connection factory wired as the start wires them, with a service registry that keeps
 * what the store registers, signed in as the given user against the server stand-in on the port.
 */
public class StoreFixture {

    /**
     * Keyed by the first argument of registerService. A second registration under the same name
     * replaces the first.
     */
    public final Map<String, Object> services = new ConcurrentHashMap<>();
    public final MTStoreImpl store;
    public final MTConnectionFactoryImpl factory;
    private final String user;
    private final String password;
    private final int port;

    public StoreFixture(String user, String password, int port) {
        this.user = user;
        this.password = password;
        this.port = port;
        // The answer is a Function, so stub hands it the call's arguments: args[0] is the name
        // used as the key and args[1] is the service object.
        BundleContext bundle = stub(BundleContext.class, "registerService", (Function<Object[], Object>) args -> {
            services.put((String) args[0], args[1]);
            // unregister removes by the captured name, so it removes whatever is stored under that
            // name at the time of the call.
            return stub(ServiceRegistration.class, "unregister", (Function<Object[], Object>) a -> services.remove((String) args[0]));
        });
        ComponentContext context = stub(ComponentContext.class, "getBundleContext", bundle);
        Activation activation = stub(Activation.class, "getUsername", user, "getFirstName", user, "getLastName", "Tester", "getEmail", user + "@example.org");
        // The instance initializer runs inside a subclass, so setActivation is called before
        // activate(context) and both run before the constructor returns.
        store = new MTStoreImpl() {
            {
                setActivation(activation);
                activate(context);
            }
        };
        // The bearer token is the fixed text "ticket".
        store.setSignIn(identity(user), stub(se.pelrabex.extensions.auth.Server.class, "getURL", "http://127.0.0.1:" + port, "getBearerToken", "ticket"));
        factory = new MTConnectionFactoryImpl() {
            {
                bindStore(store);
                bindDataSourceFactory(new DataSourceFactoryImpl());
            }
        };
    }

    public ServerDataSourceConnection connectToServer() {
        // The cast throws ClassCastException if the factory returns any other connection type.
        return (ServerDataSourceConnection) factory.connectToServer(stub(Server.class, "getHostname", "127.0.0.1",
                "getHttpPort", port, "isSsl", false, "getUsername", user, "getPassword", password));
    }

    public static UserIdentity identity(String user) {
        return stub(UserIdentity.class, "getUserId", user, "getEmail", user + "@example.org");
    }

    /** An implementation answering the named methods with the values (a Function gets the arguments). */
    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type, Object... namesAndValues) {
        Map<String, Object> answers = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Entries are read in name/value pairs. An odd count throws
            // ArrayIndexOutOfBoundsException, a non-String name throws ClassCastException, and a
            // repeated name keeps its last value.
            answers.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object answer = answers.get(method.getName());
            // The proxy passes a null args array for methods without parameters, so a Function
            // answer for such a method receives null.
            if (answer instanceof Function) {
                return ((Function<Object[], Object>) answer).apply(args);
            } else if (answer != null) {
                return answer;
            } else if (method.getName().equals("equals")) {
                return proxy == args[0];
            } else if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            // A method returning any other primitive type must be named in the answers, because a
            // null cannot be unboxed to that type.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? 0 : null;
        }));
    }
}
