// Stand-in for the host application's extension API (se.pelrabex.extensions.store.event).
package se.pelrabex.extensions.store.event;

/** A change to a model. */
public interface ModelChangeEvent {
}
