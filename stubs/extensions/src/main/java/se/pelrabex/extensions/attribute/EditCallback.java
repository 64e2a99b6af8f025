// Stand-in for the host application's extension API (se.pelrabex.extensions.attribute).
package se.pelrabex.extensions.attribute;

public interface EditCallback {

    void started();

    void stopped();

    void cancelled();
}
