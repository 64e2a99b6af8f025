/*
 * Lays out a tab container's tab components in one row. Attached tabs get a fixed width, the other
 * tabs share the remaining width evenly between a minimum and a maximum, and an optional action
 * tab goes right after the last tab. Each page is kept in a two-way map from the page to its row
 * position. Adding a tab inserts its page so attached tabs stay ahead of the others, and removing
 * a tab renumbers the positions. Both then refresh each page's tab pane index and pass the ordered
 * tabs to the container's setFirstAndLast. After a removal, a stored per-tab width replaces the
 * even spread until it is cleared.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JTabbedPane;

class NiceTabContainerLayout implements LayoutManager2 {

    private static final int ATTACHED_TAB_WIDTH = 32; // default tab component width
    private final int TAB_HEIGHT = 32; // default tab component height
    private final int ACTION_TAB_WIDTH = 32; // default action tab component width
    private final int PREF_TAB_WIDTH = 100;
    private final int MIN_TAB_WIDTH = 32;
    private final int TAB_AREA_BOTTOM_PADDING = 4;
    private final int MAX_TAB_WIDTH = 200;
    /**
     * Maps each page to its row position, and is read in row order through sortedValues plus
     * getInverse. Action pages are stored at Integer.MAX_VALUE so they sort after every real tab.
     */
    private final BiMap<NiceTabPage, Integer> tabs;
    private final JTabbedPane tabPane;
    /**
     * Per-tab width set by removeLayoutComponent and used by layoutTabs instead of the even
     * spread. Null means none is pending, which is what needsLayout reports.
     */
    private Double removalWidth = null;

    // should hold only tabs that actually belong to the tabbedpane 
    // (remember that NiceTabContainer is container in container in tabbedpane)
    public NiceTabContainerLayout(JTabbedPane tabPane) {
        tabs = new BiMap<NiceTabPage, Integer>();
        this.tabPane = tabPane;
    }
    
    @Override
    public void addLayoutComponent(Component tabComp, Object constraints) {
        NiceTabContainer tabContainer = (NiceTabContainer)tabComp.getParent();
        
        // An action tab is stored at Integer.MAX_VALUE as both index and position. It returns
        // before the placement logic, the page refresh, the width reset and the first/last update.
        if (tabComp instanceof DefaultActionTab) {
            tabs.put(new NiceTabPage(Integer.MAX_VALUE, tabComp, null), Integer.MAX_VALUE);
            return;
        }
        
        // The component must already be registered as a tab component of the pane, because an
        // index of -1 would fail in getComponentAt.
        int index = tabPane.indexOfTabComponent(tabComp);
        Component content = tabPane.getComponentAt(index);
        NiceTabPage newPage = new NiceTabPage(index, tabComp, content);
        if ( tabPane.getTabCount() == 1 ) {
            // first tab, no need to worry about correct placement
            tabs.put(newPage, 0);
        } else {            
            // if we are here we have atleast two tabs in the tab pane
            boolean attached = NiceTabContainer.isAttached(tabComp);
            // Finds the largest row position held by an attached page, or -1 if there is none.
            // Pages are compared by their stored positions, not by their tab pane indexes.
            int afterAttachedIndex = tabs.sortedValues(Integer::compare)
                    // use values instead of keys to get the index in tabpane
                    .map(i -> tabs.getInverse(i).orElse(null))                    
                    .filter(page -> page != null)
                    .filter(page -> NiceTabContainer.isAttached(page.tab()))
                    .max((p1, p2) -> { 
                        int firstPos = tabs.get(p1).orElse(-1);
                        int secondPos = tabs.get(p2).orElse(-1);
                        return Integer.compare(firstPos, secondPos);  
                    })
                .map(page -> tabs.get(page).orElse(null))
                .orElse(-1);
            // Turns the last attached position into the first free slot after the attached group.
            // For example, attached tabs at positions 0 and 1 give 2, and no attached tabs give 0.
            afterAttachedIndex += 1; // we push the tab to the right if there are attached tabs before it
            // An attached tab is placed no later than the boundary, so it joins the attached
            // group. For example, boundary 2 and pane index 5 give position 2.
            if (attached) {
                if ( index < afterAttachedIndex)
                    insertPage(tabs, newPage, index);
                else
                    insertPage(tabs, newPage, afterAttachedIndex);
            } else {
                // A non-attached tab is placed no earlier than the boundary. For example, boundary
                // 2 and pane index 0 give position 2, after the attached tabs.
                if ( index < afterAttachedIndex )
                    insertPage(tabs, newPage, afterAttachedIndex);
                else
                    insertPage(tabs, newPage, index);
            }
        }
        // Passing -1 copies each pane index unchanged. Clearing removalWidth sends layout back to
        // the even spread once a tab is added.
        updatePages(tabs, -1);
        removalWidth = null;
        tabContainer.setFirstAndLast(getTabs());
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        NiceTabContainer tabContainer = (NiceTabContainer) comp.getParent();
        // This is the removed tab's place among the ordered non-action tabs, taken before the map
        // changes. It is -1 if the tab is not listed.
        int tabUnderMouseIndex = getTabs().stream().map(p -> p.tab()).collect(Collectors.toList()).indexOf(comp);
        // Page equality depends only on the tab component, so the page found here is the exact
        // entry that remove drops.
        Optional<NiceTabPage> removedPage = tabs.getFirstMatching(p -> p.tab().equals(comp))
                .flatMap(i -> tabs.getInverse(i));
        if (removedPage.isPresent()) {
            NiceTabPage removed = removedPage.get();
            tabs.remove(removed);
            List<NiceTabPage> sorted = tabs.sortedValues(Integer::compare)
                    .map(i -> tabs.getInverse(i).orElse(null))
                    .filter(p -> p != null)
                    .collect(Collectors.toList());
            // Re-puts the remaining pages with dense positions in their old order, closing the gap
            // left by the removed page. Action pages stay at Integer.MAX_VALUE.
            tabs.clear();
            for (int i = 0; i < sorted.size(); i++) {
                if (NiceTabContainer.isActionComponent(sorted.get(i)))
                    tabs.put(sorted.get(i), Integer.MAX_VALUE);
                else
                    tabs.put(sorted.get(i), i);
            }
            // Pages whose pane index is above the removed page's index are set one lower.
            int removedPosition = removed.tabPaneIndex();
            updatePages(tabs, removedPosition);
        }
        // The first removal in a series starts from the current even width, and later removals
        // build on the value already stored.
        if (removalWidth == null)
            removalWidth = getEvenlySpreadTabWidth(tabContainer);
        int nonAttachedTabCount = nonAttachedTabCount(tabContainer);
        // With one or no non-attached tab there is no width to redistribute, so only the
        // first/last markers are updated.
        if (nonAttachedTabCount <= 1) {
            tabContainer.setFirstAndLast(getTabs());
            return;
        }
        // Removing the last tab spreads the same total over one fewer tab: with width 100 and 4
        // tabs, 400/3 ≈ 133.3. Otherwise (400 − 100)/3 = 100, so the other tabs keep their width.
        if (tabUnderMouseIndex == tabPane.getTabCount() - 1)
            removalWidth = (removalWidth * nonAttachedTabCount) / (nonAttachedTabCount - 1.0);
        else
            removalWidth = (removalWidth * nonAttachedTabCount - removalWidth) / (nonAttachedTabCount - 1.0);
        // A width below 1 is dropped, so layout falls back to the even spread.
        removalWidth = removalWidth < 1.0 ? null : removalWidth;
        tabContainer.setFirstAndLast(getTabs());
    }

    /**
     * Returns the preferred size - this method is optimised for BorderLayout
     * - to place the container inside the CENTER the tab pane.
     *
     * @param parent The container.
     */
    @Override
    public Dimension preferredLayoutSize(Container parent) {
        NiceTabContainer tabContainer = (NiceTabContainer) parent;
        // The lower bound gives each non-attached tab its preferred width, for example 3 tabs and
        // 1 attached tab give 3·100 + 32 = 332. Otherwise the width follows the parent's inner
        // width.
        int minW = nonAttachedTabCount(tabContainer) * PREF_TAB_WIDTH + attachedTabCount() * ATTACHED_TAB_WIDTH;
        Insets ins = tabContainer.getInsets();
        // The container must already have a parent.
        int w = tabContainer.getParent().getWidth();
        w = w - tabContainer.getParent().getInsets().left - tabContainer.getParent().getInsets().right; // tabarea width
        w = Math.max(w, minW);
        return new Dimension(w, TAB_HEIGHT + ins.top + ins.bottom);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        NiceTabContainer tabContainer = (NiceTabContainer) parent;
        Insets ins = parent.getInsets();
        // For example, 3 non-attached tabs, 1 attached tab, an action tab and zero insets give 96
        // + 32 + 32 = 160. The height adds bottom padding under the tab row.
        int minW = nonAttachedTabCount(tabContainer) * MIN_TAB_WIDTH + attachedTabCount() * ATTACHED_TAB_WIDTH + ins.left + ins.right + (hasActionComponent() ? ACTION_TAB_WIDTH : 0);
        return new Dimension(minW, ins.bottom + ins.top + TAB_HEIGHT + TAB_AREA_BOTTOM_PADDING);
    }

    @Override
    public void layoutContainer(Container parent) {
        NiceTabContainer tabContainer = (NiceTabContainer) parent;
        Insets ins = tabContainer.getInsets();
        int y = ins.top;
        List<Component> tabsList = getTabs().stream().map(p -> p.tab()).collect(Collectors.toList());
        // layoutTabs returns the x just past the last tab, which is where the action tab goes.
        int actionTabX = layoutTabs(tabContainer, tabsList, null);
        tabContainer.getActionTab().ifPresent(comp -> comp.setBounds(actionTabX, y, ACTION_TAB_WIDTH, TAB_HEIGHT));
    }
    
    /**
     * Rebuilds the correct tab order. Used if tab is dropped from external 
     * source on containers's tab pane. The list of tabOrder contains the
     * current tab components in the container even though their containing 
     * tab pane order have changed.
     * 
     * Removes tabs that wasn't present at initialisation.
     *
     * @param tabOrder The tab pane tab order
     */ 
    void rebuildTabOrder(List<NiceTabPage> tabOrder) {
        // The action page is read before the clear and put back at Integer.MAX_VALUE afterwards.
        Optional<NiceTabPage> actionTab = tabs.getInverse(Integer.MAX_VALUE);
        List<NiceTabPage> existingPages = tabs.reduceKeys(new ArrayList<>(), (list, page) -> {
            list.add(page);
            return list;
        });
        tabs.clear();
        // Only pages already in the map are kept, each at its index in tabOrder. The positions can
        // have gaps, but sortedValues still orders them.
        tabOrder.stream()
                .filter(page -> existingPages.contains(page))
                .forEach(p -> tabs.put(p, tabOrder.indexOf(p)));
        actionTab.ifPresent(page -> tabs.put(page, Integer.MAX_VALUE));
    }
    
    /**
     * Non-action pages in row order.
     */
    List<NiceTabPage> getTabs() {
        return tabs.sortedValues(Integer::compare).map(i -> tabs.getInverse(i).orElse(null))
                .filter(p -> p != null && !NiceTabContainer.isActionComponent(p))
                .collect(Collectors.toList()); 
    }
    
    /**
     * All pages, the action page included, in the map's own iteration order.
     */
    List<NiceTabPage> rawTabs() {
        return tabs.map((p, i) -> p).collect(Collectors.toList());
    }
    
    int getAttachedTabAreaWidth() {
        return attachedTabCount() * ATTACHED_TAB_WIDTH;
    }
    
    boolean needsLayout() {
        return removalWidth != null;
    }
    
    void clearLayoutNeed() {
        removalWidth = null;
    }

    /**
     * Places tabs left to right from the left inset and returns the x after the last one. The
     * skipXY tab keeps its current location and only gets resized, but x still advances past it.
     */
    int layoutTabs(NiceTabContainer tabContainer, List<Component> tabs, Component skipXY) {  // return new preferred x
        Insets ins = tabContainer.getInsets();
        int x = ins.left;
        int y = ins.top;
        double error;
        // error is the leftover of the total width that whole-pixel tabs would lose. Each
        // non-attached tab adds one pixel while error is positive, then lowers it by one.
        double w = getEvenlySpreadTabWidth(tabContainer);
        if (removalWidth != null) {
            // For example, removalWidth 110.5 with 4 tabs gives 442 % 4 = 2 and w 110, so the tabs
            // get 111, 111, 110 and 110, which sum to 442.
            error = (removalWidth * nonAttachedTabCount(tabContainer)) % nonAttachedTabCount(tabContainer);
            w = Math.floor(removalWidth);
        } else {
            // Here w is truncated by the cast instead of floor. For example, 102.5 with 4 tabs
            // gives 410 % 4 = 2, so the tabs get 103, 103, 102 and 102.
            error = (w * nonAttachedTabCount(tabContainer)) % nonAttachedTabCount(tabContainer);
        }
        // The cap also applies to a stored removal width.
        w = Math.min(w, MAX_TAB_WIDTH);
        for (Component tab : tabs) {
           int errorCorrection = error > 0.0 ? 1 : 0;
           int width;
           if (NiceTabContainer.isAttached(tab))
               width = ATTACHED_TAB_WIDTH;
           else
               width = (int)w + errorCorrection;
            if (skipXY == tab) {
                tab.setBounds(tab.getX(), tab.getY(), width, TAB_HEIGHT);
            } else {
                tab.setBounds(x, y, width, TAB_HEIGHT);
            }
            x += width;
            if (!NiceTabContainer.isAttached(tab))
                --error;
        }
        return x;
    }

    /**
     * The order is read from the field before pages is cleared, and both refer to the same map.
     * Earlier pages keep their positions, the new page takes index, and later pages move up one.
     * For example, inserting at 1 into A, B, C gives A=0, new=1, B=2, C=3. index must not exceed
     * the number of stored pages, or sorted.get fails.
     */
    private void insertPage(BiMap<NiceTabPage, Integer> pages, NiceTabPage newPage, int index) {
        List<NiceTabPage> sorted = tabs.sortedValues(Integer::compare)
                .map(i -> tabs.getInverse(i).orElse(null))
                .filter(p -> p != null)
                .collect(Collectors.toList());
        pages.clear();

        for (int i = 0; i < index; i++) {
            if (NiceTabContainer.isActionComponent(sorted.get(i)))
                pages.put(sorted.get(i), Integer.MAX_VALUE);
            else
                pages.put(sorted.get(i), i);
        }
        pages.put(newPage, index);
        for (int i = index; i < sorted.size(); i++) {
            if (NiceTabContainer.isActionComponent(sorted.get(i)))
                pages.put(sorted.get(i), Integer.MAX_VALUE);
            else
                pages.put(sorted.get(i), i + 1);
        }
    }

    /**
     * Copies each non-action page's current pane index into the page. When removed is not -1,
     * indexes above it are lowered by one.
     */
    private void updatePages(BiMap<NiceTabPage, Integer> pages, int removed) {
        pages.forEach((p, i) -> {
            if (NiceTabContainer.isActionComponent(p))
                return; // the action tab is positioned manually in the layout manager
            Component tabComponent = p.tab();
            int index = tabPane.indexOfTabComponent(tabComponent);
            if (index >= removed && removed != -1) {
                if (index > removed) {
                    p.setIndex(index - 1);
                } else {
                    System.out.println("this surely will never happen?");
                }
            } else {
                p.setIndex(index);
            }
        });
    }

    /**
     * Takes the larger of the inner width and the minimum width, then subtracts the action tab and
     * the attached tabs. For example, a 500-wide container with zero insets, an action tab and 2
     * attached tabs leaves 500 − 32 − 64 = 404.
     */
    private int getNonAttachedTabAreaWidth(NiceTabContainer tabContainer) {
        Dimension size = tabContainer.getSize();
        Dimension min = tabContainer.getMinimumSize();
        int insW = tabContainer.getInsets().left + tabContainer.getInsets().right;
        // tabs width is either the min width or the width of the container, choose biggest..
        int width = Math.max(size.width - insW, min.width) - (tabContainer.getActionTab().isPresent() ? ACTION_TAB_WIDTH : 0);
        return width - getAttachedTabAreaWidth();
    }

    /**
     * For example, 404 over 4 tabs gives 101. The result is clamped to 32..200, and with no tabs
     * it is 32.
     */
    private double getEvenlySpreadTabWidth(NiceTabContainer tabContainer) {
        double w = getNonAttachedTabAreaWidth(tabContainer);
        int tabCount = nonAttachedTabCount(tabContainer);
        return tabCount == 0 ? MIN_TAB_WIDTH : Math.max(Math.min(w / tabCount, MAX_TAB_WIDTH), MIN_TAB_WIDTH);
    }

    /**
     * Counts the container's current children rather than the map.
     */
    private int nonAttachedTabCount(NiceTabContainer tabContainer) {
        return (int) Stream.of(tabContainer.getComponents())
            .filter(p -> !NiceTabContainer.isAttached(p))    
            .filter(p -> !(p instanceof DefaultActionTab))
            .count();
    }
    
    private boolean hasActionComponent() {
        return rawTabs().stream().filter(p -> NiceTabContainer.isActionComponent(p)).findAny().isPresent();
    }
    
    /**
     * Counted from the map, with action pages excluded.
     */
    int attachedTabCount() {
        return (int)tabs.map((p, i) -> p)
                .filter(p -> NiceTabContainer.isAttached(p.tab()) && !NiceTabContainer.isActionComponent(p))
                .count();
    }
};
