// Stand-in for the host application's extension API (se.pelrabex.extensions.ui.editors).
package se.pelrabex.extensions.ui.editors;

/** An editor factory's answer to whether, and why, it can edit a value. */
public interface EditSupport {

    enum SupportReason {
        Class
    }

    boolean isSupporting();

    SupportReason getReason();
}
