// Stand-in for the host application's extension API (se.pelrabex.extensions.ui).
package se.pelrabex.extensions.ui;

/** A BinderListener that ignores every event. */
public abstract class BinderAdapter implements BinderListener {

    @Override
    public void pageSelected(BinderEvent event) {
    }
}
