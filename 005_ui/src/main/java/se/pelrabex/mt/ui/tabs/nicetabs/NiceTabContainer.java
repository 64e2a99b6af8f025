package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;

/**
 * The row of tab components inside a tab pane with NiceTabbedPaneUI. It is laid out by a
 * NiceTabContainerLayout, which keeps the order of the tabs apart from their order in the pane,
 * and it listens to all mouse events of the pane to select, reorder and drag out tabs. As a
 * UIResource it is added to the pane as a plain child, not as a tab.
 */
class NiceTabContainer extends JPanel implements UIResource {

    private final JTabbedPane tabPane;
    private final NiceTabContainerLayout layout;
    private final MouseHandler mouseHandler;
    /**
     * The tabs in the order they have while a tab is dragged; empty when no drag is going on.
     */
    private final List<NiceTabPage> moveOrdering = new ArrayList<>();
    private DefaultActionTab actionTab;
    private TabData exportedTabData;

    NiceTabContainer(JTabbedPane tabPane) {
        this(tabPane, null);
    }

    NiceTabContainer(JTabbedPane tabPane, DefaultActionTab actionTab) {
        this.tabPane = tabPane;
        this.layout = new NiceTabContainerLayout(tabPane);
        setLayout(layout);
        setOpaque(true);
        Color bg = UIManager.getColor(NiceTabbedPaneUI.TAB_CONTAINER_BG_COLOR);
        setBackground(bg == null ? tabPane.getBackground() : bg);
        mouseHandler = new MouseHandler(tabPane, this);
        Toolkit.getDefaultToolkit().addAWTEventListener(mouseHandler,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        if (actionTab != null) {
            setActionTab(actionTab);
        }
    }

    JTabbedPane getTabPane() {
        return tabPane;
    }

    /**
     * @return the pages in the order they are shown, without the action tab
     */
    List<NiceTabPage> getTabs() {
        return layout.getTabs();
    }

    Optional<DefaultActionTab> getActionTab() {
        return Optional.ofNullable(actionTab);
    }

    void setActionTab(DefaultActionTab actionTab) {
        if (this.actionTab != null) {
            remove(this.actionTab);
        }
        this.actionTab = actionTab;
        add(actionTab);
        setFirstAndLast(getTabs());
        revalidate();
        repaint();
    }

    /**
     * Gives the tabs their edges: a left edge on all but the first one (unless the pane asks for
     * it, in its own colour), and a right edge on the last one when no action tab follows.
     */
    void setFirstAndLast(List<NiceTabPage> pages) {
        boolean drawFirstLeft = Boolean.TRUE.equals(tabPane.getClientProperty(NiceTabbedPaneUI.DRAW_FIRST_TAB_LEFT))
                || UIManager.getBoolean(NiceTabbedPaneUI.DRAW_FIRST_TAB_LEFT);
        Object firstColor = tabPane.getClientProperty(NiceTabbedPaneUI.FIRST_TAB_BORDER_COLOR);
        Color firstTabBorderColor = firstColor instanceof Color ? (Color) firstColor
                : UIManager.getColor(NiceTabbedPaneUI.FIRST_TAB_BORDER_COLOR);
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).tab() instanceof DefaultTabComponent) {
                DefaultTabComponent tab = (DefaultTabComponent) pages.get(i).tab();
                tab.drawLeftBorder(i > 0 || drawFirstLeft);
                tab.setLeftBorderColor(i == 0 ? firstTabBorderColor : null);
                tab.drawRightBorder(i == pages.size() - 1 && actionTab == null);
            }
        }
        repaint();
    }

    boolean needsLayout() {
        return layout.needsLayout();
    }

    void clearLayoutNeed() {
        layout.clearLayoutNeed();
    }

    void clearMoveOrdering() {
        moveOrdering.clear();
    }

    void addAllToMoveOrdering() {
        moveOrdering.clear();
        moveOrdering.addAll(getTabs());
    }

    /**
     * Moves the dragged page to x, within the row and after the attached tabs, and lets the other
     * tabs make room where its middle now is.
     */
    void movePageToXpos(int x, NiceTabPage page) {
        if (!moveOrdering.contains(page)) {
            return;
        }
        Component dragged = page.tab();
        Insets ins = getInsets();
        int attached = layout.attachedTabCount();
        int minX = ins.left + layout.getAttachedTabAreaWidth();
        int maxX = moveOrdering.stream().map(NiceTabPage::tab).mapToInt(c -> c.getX() + c.getWidth()).max().orElse(minX)
                - dragged.getWidth();
        dragged.setLocation(Math.max(minX, Math.min(maxX, x)), dragged.getY());
        int middle = dragged.getX() + dragged.getWidth() / 2;
        moveOrdering.remove(page);
        // The slot the middle is in, with the other tabs side by side from minX.
        int position = attached;
        int slotEnd = minX;
        for (int i = attached; i < moveOrdering.size(); i++) {
            slotEnd += moveOrdering.get(i).tab().getWidth();
            if (slotEnd <= middle) {
                position = i + 1;
            }
        }
        moveOrdering.add(position, page);
        layout.layoutTabs(this, moveOrdering.stream().map(NiceTabPage::tab).collect(Collectors.toList()), dragged);
        repaint();
    }

    /**
     * Makes the order of the last drag the order of the tabs, and tells the pane's listeners
     * through the property TAB_ORDER_CHANGED_PROPERTY when it changed.
     */
    void rebuildTabOrder() {
        if (moveOrdering.isEmpty()) {
            return;
        }
        List<NiceTabPage> before = getTabs();
        layout.rebuildTabOrder(new ArrayList<>(moveOrdering));
        moveOrdering.clear();
        List<NiceTabPage> after = getTabs();
        if (!before.equals(after)) {
            tabPane.putClientProperty(NiceTabbedPaneUI.TAB_ORDER_CHANGED_PROPERTY, after);
        }
    }

    TabData getExportedTabData() {
        return exportedTabData;
    }

    void setExportedTabData(TabData exportedTabData) {
        this.exportedTabData = exportedTabData;
    }

    /**
     * Removes the components that are no longer tab components of the pane.
     */
    void cleanUpTabs() {
        for (Component c : getComponents()) {
            if (c != actionTab && tabPane.indexOfTabComponent(c) == -1) {
                remove(c);
            }
        }
        revalidate();
        repaint();
    }

    void dispose() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(mouseHandler);
    }

    static boolean isAttached(Component tab) {
        return tab instanceof DefaultTabComponent && ((DefaultTabComponent) tab).isAttached();
    }

    static boolean isActionComponent(NiceTabPage page) {
        return page.tab() instanceof DefaultActionTab;
    }
}
