package se.pelrabex.mt.ui.navibar;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Interface for button renders.
 * 
 */
interface NaviButtonRenderer {

    /**
     * Get the button in top view
     * 
     * @param title
     *            the title of the button
     * @param icon
     *            the icon to display
     * @return the button for top view
     */
    AbstractButton getTopRenderer(String title, Icon icon);

    /**
     * Get the menu item
     * 
     * @param title
     *            the title of the item
     * @param icon
     *            the item icon
     * @return the menu item
     */
    JMenuItem getMenuItemRenderer(String title, Icon icon);

    /**
     * Get the button in bottom view
     * 
     * @param title
     *            the title of the button
     * @param icon
     *            the icon to display
     * @return the button for bottom view
     */
    AbstractButton getBottomRenderer(String title, Icon icon);
}
