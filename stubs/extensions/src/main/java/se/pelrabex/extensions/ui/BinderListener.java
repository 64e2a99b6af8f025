// Stand-in for the host application's extension API (se.pelrabex.extensions.ui).
package se.pelrabex.extensions.ui;

import java.util.EventListener;

public interface BinderListener extends EventListener {

    void pageSelected(BinderEvent event);
}
