/*
 * Calls a component's bind and activate methods by name through reflection, as a
 * declarative-services runtime would, so Main can wire components whose methods are not public.
 * bind looks for a one-parameter method of the given name that accepts the service, activate is
 * bind with the name activate and a ComponentContext, and an exception thrown inside the called
 * method comes out unchecked.
 */
package se.pelrabex.mt.start;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.osgi.service.component.ComponentContext;

/**
 * What the declarative-services runtime does to a component: calls its (often protected) bind and activate methods.
 */
final class Components {

    private Components() {
    }

    /** Calls {@code component.method(service)}, the one-argument method of that name that takes the service. */
    static void bind(Object component, String method, Object service) {
        // Searches the class, then each superclass, so inherited methods are found too; the first
        // match wins. Within one class getDeclaredMethods has no set order, so of two same-named
        // methods that both accept the service either may be chosen.
        for (Class<?> type = component.getClass(); type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(service)) {
                    invoke(component, m, service);
                    return;
                }
            }
        }
        // Nothing matched in any class, e.g. a misspelled name or a service of a type no such
        // method takes.
        throw new IllegalArgumentException(component.getClass().getName() + " has no " + method + " for " + service);
    }

    static void activate(Object component, ComponentContext context) {
        bind(component, "activate", context);
    }

    private static void invoke(Object component, Method method, Object argument) {
        try {
            // Needed because the methods are often protected or private.
            method.setAccessible(true);
            method.invoke(component, argument);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Runtime exceptions from the called method propagate as they are; checked exceptions
            // and errors are wrapped in IllegalStateException.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
