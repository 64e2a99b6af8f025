// Stand-in for the host application's extension API (se.pelrabex.extensions.ui).
package se.pelrabex.extensions.ui;

import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/** One page (tab) of the binder, showing content of type T. */
public interface Page<T> {

    T getContent();

    JComponent getComponent();

    String getTitle();

    Icon getIcon(int size);

    boolean isSaved();

    Callable<Boolean> getSaveCallable();

    boolean canClose();

    boolean setRemoteChangeHandler(MTRemoteChangeHandler handler);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    void dispose();
}
