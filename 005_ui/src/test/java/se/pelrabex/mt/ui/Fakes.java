package se.pelrabex.mt.ui;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/** Test support: objects of the host's interfaces that answer only what a test needs. */
public final class Fakes {

    private Fakes() {
    }

    /**
     * An object of the interface that answers the named methods with the given values (a Function
     * is applied to the arguments), others with null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            switch (m.getName()) {
                case "hashCode":
                    return System.identityHashCode(p);
                case "equals":
                    return p == args[0];
                case "toString":
                    return type.getSimpleName();
                default:
                    Object answer = answers.get(m.getName());
                    return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
            }
        });
    }
}
