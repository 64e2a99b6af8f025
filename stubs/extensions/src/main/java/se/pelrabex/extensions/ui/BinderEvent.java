// Stand-in for the host application's extension API (se.pelrabex.extensions.ui).
package se.pelrabex.extensions.ui;

import java.util.EventObject;

public class BinderEvent extends EventObject {

    private final transient Page<?> page;

    public BinderEvent(Binder source, Page<?> page) {
        super(source);
        this.page = page;
    }

    public Page<?> getPage() {
        return page;
    }
}
