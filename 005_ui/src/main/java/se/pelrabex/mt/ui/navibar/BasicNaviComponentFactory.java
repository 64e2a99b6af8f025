package se.pelrabex.mt.ui.navibar;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Builds the navi bar's parts from stock Swing components with no custom painting: top and bottom
 * buttons are toggle buttons that keep their pressed state, panels, popup and split pane are
 * defaults, and only the options button gets an icon.
 */
class BasicNaviComponentFactory implements UINaviComponentFactory {
    @Override
    public void initializeDividerPainter(UINaviBar navi) {
        // No painter
    }

    @Override
    public AbstractButton createTopButton(UINaviBar bar, String title,
            Icon icon) {
        JToggleButton ret = new JToggleButton(title, icon);
        ret.setRolloverEnabled(true);
        // Puts the icon and title at the left edge instead of centring them.
        ret.setHorizontalAlignment(SwingConstants.LEFT);
        return ret;
    }

    @Override
    public AbstractButton createBottomButton(UINaviBar bar, String title,
            Icon icon) {
        // Bottom buttons carry only the icon; the title argument is not used.
        JToggleButton ret = new JToggleButton(icon);
        ret.setRolloverEnabled(true);
        return ret;
    }

    @Override
    public JMenuItem createMenuItem(UINaviBar bar, String title, Icon icon) {
        return new JMenuItem(title, icon);
    }

    @Override
    public JPanel createBottomPanel(UINaviBar bar) {
        return new JPanel();
    }

    @Override
    public JPanel createTopPanel(UINaviBar bar) {
        return new JPanel();
    }

    @Override
    public AbstractButton createOptionsMenuButton(UINaviBar bar) {
        JButton ret = new JButton();
        // The wrench icon is loaded through URLS.createURL and wrapped in HiDpiIcon; the button
        // has no text.
        ret.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/wrench.png"))); //$NON-NLS-1$
        return ret;
    }

    @Override
    public JPopupMenu createOptionMenu(UINaviBar bar) {
        return new JPopupMenu();
    }

    @Override
    public JSplitPane createSplitPane(UINaviBar bar) {
        return new JSplitPane();
     }

    @Override
    public JMenu createHideMenu(UINaviBar bar) {
        // The menu label is a fixed English string, not passed through any translation.
        return new JMenu("Add/Remove buttons");
    }
}
