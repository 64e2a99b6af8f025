/*
 * Places the one NiceTabContainer child across the top of the pane at its preferred height, and
 * gives every other child the same rectangle below it, so only the selected page needs to be
 * visible. Size requests follow the same split: pages overlap, so the widest and tallest page
 * count, and the row's height is stacked on top. Whenever a page is added, a tab component is
 * attached to it if it has none.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JTabbedPane;
import javax.swing.plaf.UIResource;

/**
 * Layout of a tab pane with NiceTabbedPaneUI: the tab container in a row on top, the pages below
 * it in the rest of the pane. A page added to the pane without a tab component gets a
 * DefaultTabComponent made from its title, tooltip and icon.
 */
class NiceTabsLayout implements LayoutManager2 {

    /**
     * Returns the first NiceTabContainer child, or null when the pane has none yet; the sizing and
     * layout code then treat all children as pages.
     */
    private static Component tabRow(Container pane) {
        for (Component c : pane.getComponents()) {
            if (c instanceof NiceTabContainer) {
                return c;
            }
        }
        return null;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        // The parent is assumed to be a JTabbedPane; any other container makes this cast fail.
        JTabbedPane pane = (JTabbedPane) comp.getParent();
        int index = pane.indexOfComponent(comp);
        // Skips the tab row itself (a UIResource), components that are not tabs yet (index -1),
        // tabs that already have a component, and panes using a different UI.
        if (comp instanceof UIResource || index == -1 || pane.getTabComponentAt(index) != null
                || !(pane.getUI() instanceof NiceTabbedPaneUI)) {
            return;
        }
        boolean closeable = ((NiceTabbedPaneUI) pane.getUI()).isDefaultCloseable();
        pane.setTabComponentAt(index, new DefaultTabComponent(pane.getTitleAt(index), pane.getToolTipTextAt(index),
                pane.getIconAt(index), closeable, false));
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Example: pages of 300x200 and 250x400 under a row of 280x30 give 300 wide (the widest of
     * all) and 400+30 = 430 high, plus the insets.
     */
    private Dimension size(Container parent, boolean preferred) {
        Insets ins = parent.getInsets();
        int width = 0;
        int height = 0;
        for (Component c : parent.getComponents()) {
            // The row is left out here so it is not counted twice, once as a page and once as the
            // row below.
            if (!(c instanceof NiceTabContainer)) {
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                width = Math.max(width, d.width);
                height = Math.max(height, d.height);
            }
        }
        Component row = tabRow(parent);
        if (row != null) {
            Dimension d = preferred ? row.getPreferredSize() : row.getMinimumSize();
            width = Math.max(width, d.width);
            height += d.height;
        }
        return new Dimension(width + ins.left + ins.right, height + ins.top + ins.bottom);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets ins = parent.getInsets();
        int width = parent.getWidth() - ins.left - ins.right;
        int y = ins.top;
        Component row = tabRow(parent);
        if (row != null) {
            // The row always gets its preferred height, even when the pane is shorter than that.
            int h = row.getPreferredSize().height;
            row.setBounds(ins.left, y, width, h);
            y += h;
        }
        // The Math.max keeps the page height at zero instead of negative when the row fills the
        // whole pane.
        int height = Math.max(0, parent.getHeight() - ins.bottom - y);
        for (Component c : parent.getComponents()) {
            // When there is no row, row is null and every child becomes a page starting at the top
            // inset.
            if (c != row) {
                c.setBounds(ins.left, y, width, height);
            }
        }
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    /**
     * Nothing is cached between layouts, so there is nothing to clear here.
     */
    @Override
    public void invalidateLayout(Container target) {
    }
}
