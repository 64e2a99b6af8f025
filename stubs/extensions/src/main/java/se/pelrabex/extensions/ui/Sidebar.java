// Stand-in for the host application's extension API (se.pelrabex.extensions.ui).
package se.pelrabex.extensions.ui;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.query.MTQuery;

/** A panel offered to the shell's sidebar. */
public interface Sidebar {

    String getID();

    String getTitle();

    Icon getIcon();

    Icon getMediumIcon();

    Icon getSmallIcon();

    JComponent getContent();

    /** null for the host's default settings. */
    SidebarSettings getSettings();

    void focusLost();

    void dispose();

    /** Asks the sidebar to show the query; context names the page. Ignored unless overridden. */
    default void openQuery(MTQuery query, String context) {
    }
}
