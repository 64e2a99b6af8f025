/*
 * Creates the Swing parts of a UINaviBar (top and bottom buttons, menu items, panels, the options
 * button, its popup and hide menu, and the split pane), so one implementation can restyle them
 * together; initializeDividerPainter is a hook for divider painting.
 */
package se.pelrabex.mt.ui.navibar;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

public interface UINaviComponentFactory {
    AbstractButton createTopButton(UINaviBar bar, String title, Icon icon);

    AbstractButton createBottomButton(UINaviBar bar, String title, Icon icon);

    JMenuItem createMenuItem(UINaviBar bar, String title, Icon icon);

    JPanel createBottomPanel(UINaviBar bar);

    JPanel createTopPanel(UINaviBar bar);

    AbstractButton createOptionsMenuButton(UINaviBar bar);

    JMenu createHideMenu(UINaviBar bar);

    JPopupMenu createOptionMenu(UINaviBar bar);

    JSplitPane createSplitPane(UINaviBar bar);

    void initializeDividerPainter(UINaviBar bar);
}
