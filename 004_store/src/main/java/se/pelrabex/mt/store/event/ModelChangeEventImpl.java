package se.pelrabex.mt.store.event;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.event.ModelChangeEvent;

/** A change to a model, of a kind (1: saved; 5: a vertex became or stopped being its symbol's owner), on a vertex or none. */
public class ModelChangeEventImpl implements ModelChangeEvent {

    final int type;
    final MTCompleteVertex vertex;

    public ModelChangeEventImpl(int type, MTCompleteVertex vertex) {
        this.type = type;
        this.vertex = vertex;
    }
}
