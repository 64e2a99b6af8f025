// Stand-in for the host application's extension API (se.pelrabex.extensions.ui).
package se.pelrabex.extensions.ui;

import java.util.List;

/** The host's set of open pages. Attached pages sit in the main tab row. */
public interface Binder {

    List<Page<?>> findAllPages();

    /** The open page whose content equals content, or null. */
    Page<?> findPageByContent(Object content);

    Page<?> getSelectedPage();

    void openPage(Page<?> page);

    void openAttachedPage(Page<?> page);

    void openAttachedPage(Page<?> page, int index);

    /** Closes the page, asking to save it first if askToSave; onClosed may be null. */
    void closePage(Page<?> page, boolean askToSave, Runnable onClosed);

    boolean isAttached(Page<?> page);

    void addBinderListener(BinderListener listener);

    void removeBinderListener(BinderListener listener);
}
