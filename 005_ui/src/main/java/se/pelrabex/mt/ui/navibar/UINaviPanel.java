package se.pelrabex.mt.ui.navibar;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * UI panels for {@link UINaviBar}
 * 
 */
public interface UINaviPanel {
    /**
     * Get the title
     * 
     * @return the title
     */
    String getTitle();

    /**
     * Get the icon
     * 
     * @return the icon
     */
    Icon getIcon();

    /**
     * Get an icon with size of <code>24x24</code>
     * 
     * @return the 24x24 icon, maybe <code>null</code>
     */
    Icon getMediumIcon();

    /**
     * Get an icon with size <code>16x16</code>
     * 
     * @return the 16x16 icon, maybe <code>null</code>
     */
    Icon getSmallIcon();

    /**
     * Get the content
     * 
     * @return the content
     */
    JComponent getContent();

    /**
     * Get called when the panel is closed
     */
    void dispose();

    /**
     * Get called when focus is lost. Does nothing if not overridden.
     */
    default void focusLost() {
    }

}
