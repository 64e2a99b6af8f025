// Stand-in for the host application's extension API (se.pelrabex.extensions.ui).
package se.pelrabex.extensions.ui;

/** Settings a sidebar may give the shell; the parts only return null (host defaults). */
public interface SidebarSettings {
}
