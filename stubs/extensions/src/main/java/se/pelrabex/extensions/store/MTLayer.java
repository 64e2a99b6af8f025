// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTLayer extends MTLayerHeader {
}
