/*
 * Listens to mouse events and handles those coming from inside the tab pane, turning them into
 * hover updates, tab selection, drag-to-reorder and dragging a tab out into a new window. Each
 * event is first converted into tab-container coordinates and then routed to a private handler
 * chosen by its event ID. A left press on a movable tab records the page, the press point and the
 * tab's starting location. Drags use those three fields to compute a new x position, and a release
 * clears them, so a press must come before any drag or release has an effect. When the UI allows
 * it, dragging past the container's bounds opens a frame with its own tabbed pane and moves the
 * page there.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

class MouseHandler implements AWTEventListener {
    private final JTabbedPane tabPane;
    private final NiceTabContainer tabContainer;
    /**
     * Whether the previous event from the tab pane fell inside the container, so exit handling
     * runs only on the change from inside to outside.
     */
    private boolean wasContaining;
    /**
     * Page grabbed by the current left-button press, or null when no drag of a movable tab is in
     * progress.
     */
    private NiceTabPage pressed;
    /**
     * Press position in container coordinates; every drag offset is measured from it.
     */
    private Point pressPoint;
    /**
     * Tab location at press time; during a drag the new x is this x minus (pressPoint.x minus the
     * current mouse x).
     */
    private Point pressLocation= null;
    
    MouseHandler(JTabbedPane tabPane, NiceTabContainer tabContainer) {
        this.tabPane= tabPane;
        this.tabContainer= tabContainer;
    }
    @Override
    public void eventDispatched(AWTEvent ae) {
        // The cast requires that only mouse events reach this listener; events from outside the
        // tab pane are ignored entirely.
        MouseEvent evt= (MouseEvent)ae;
        Component source= evt.getComponent();
        if (SwingUtilities.isDescendingFrom(source, tabPane)) {
            MouseEvent converted= SwingUtilities.convertMouseEvent(source, evt, tabContainer);

           // An exit is acted on only if the previous event was inside the container and this
           // point is now outside it.
           if (ae.getID() == MouseEvent.MOUSE_EXITED  && wasContaining && !tabContainer.contains(converted.getPoint())) {
               mouseExited(converted);
           }
            if (ae.getID() == MouseEvent.MOUSE_MOVED) {
                if (!tabContainer.contains(converted.getPoint()) && wasContaining) {
                    mouseExited(converted);
                } else if (tabContainer.contains(converted.getPoint())) {
                    mouseMoved(converted);
                }
            }
            if (ae.getID() == MouseEvent.MOUSE_PRESSED) {
                Point inTabPaneCoords= SwingUtilities.convertPoint(tabContainer, converted.getPoint(), tabPane);
                // An index of -1 means the point is over no tab, and such presses are neither
                // handled nor consumed.
                int index = ((NiceTabbedPaneUI)tabPane.getUI()).tabForCoordinate(tabPane, inTabPaneCoords.x, inTabPaneCoords.y);
                if (index != -1) {
                    Component tabComponent= tabPane.getTabComponentAt(index);
                    // Presses on a hovered close control, or on a child of a custom tab component,
                    // are left to that component rather than starting a selection or drag.
                    if (tabComponent instanceof DefaultTabComponent && ((DefaultTabComponent)tabComponent).isHoveringClose()) {
                        return;
                    }
                    if (SwingUtilities.isDescendingFrom(source, tabComponent) && source!=tabComponent) {
                        return;
                    }
                    mousePressed(converted);
                    evt.consume();
                }
            }
            // Release and drag are handled only while a press is recorded, and events from
            // children of the pressed tab component are passed through untouched.
            if (ae.getID() == MouseEvent.MOUSE_RELEASED ) {
                if (pressed!=null) {
                    Component tabComponent= pressed.tab();
                    if (SwingUtilities.isDescendingFrom(source, tabComponent) && source!=tabComponent) {
                        return;
                    }
                    mouseReleased(converted);
                    evt.consume();                    
                }
            }
            if (ae.getID() == MouseEvent.MOUSE_DRAGGED ) {
                if (pressed!=null) {
                    if (pressed!=null && SwingUtilities.isDescendingFrom(source, pressed.tab()) && source!=pressed.tab()) {
                        return;
                    }
                    mouseDragged(converted);
                    evt.consume();                    
                } 
            }
            // Updated after every event from the pane so that the next event can detect the mouse
            // leaving the container.
            wasContaining= tabContainer.contains(converted.getPoint());
        }
    }
    
    /**
     * Applies a layout that was deferred while the mouse was over the tabs, clearing the flag
     * before revalidating and repainting.
     */
    private void mouseExited(MouseEvent e) {
        if (tabContainer.needsLayout()) {
            tabContainer.clearLayoutNeed();
            tabContainer.revalidate();
            tabContainer.repaint();
        }
    }

    /**
     * Passes the container's current tabs to setFirstAndLast on every move inside the container.
     */
    private void mouseMoved(MouseEvent e) {
        tabContainer.setFirstAndLast(tabContainer.getTabs());
    }

    private void mousePressed(MouseEvent e) {
        Point p= SwingUtilities.convertPoint(tabContainer, e.getPoint(), tabPane);
        if (e.getButton()==MouseEvent.BUTTON1) {
            NiceTabbedPaneUI ui= ((NiceTabbedPaneUI)tabPane.getUI());
            // Move ordering is reset on each left press and refilled only when a drag can actually
            // start.
            tabContainer.clearMoveOrdering();
            ui.pageForCoordinate(tabPane, p.x, p.y).ifPresent(pageUnderMouse -> {
                if (tabPane.isEnabledAt(pageUnderMouse.tabPaneIndex())) {
                    
                    tabPane.setSelectedIndex(pageUnderMouse.tabPaneIndex());
                    tabContainer.setFirstAndLast(tabContainer.getTabs());
                    // A tab for which isAttached is true is selected but not made draggable, so
                    // pressed stays null and later drags do nothing.
                    if (NiceTabContainer.isAttached(pageUnderMouse.tab())) {
                        pressed= null;
                    } else {
                        pressed= pageUnderMouse;
                        tabContainer.addAllToMoveOrdering();
                        pressPoint= e.getPoint();
                        pressLocation= new Point(pressed.tab().getLocation());
                    }
                }
            });
        }
    }
    
    
    /**
     * After a drag, a left release commits the new tab order and reselects the dragged page, whose
     * tab-pane index may have changed; every left release clears the drag state and the exported
     * tab data.
     */
    public void mouseReleased(MouseEvent e) {
        if (e.getButton()==MouseEvent.BUTTON1) {
            if (pressed!=null) {
                tabContainer.rebuildTabOrder();
                tabPane.setSelectedIndex(pressed.tabPaneIndex());
                tabContainer.setFirstAndLast(tabContainer.getTabs());
                tabContainer.revalidate();
                tabContainer.repaint();
            }
            pressed= null;
            pressPoint= null;
            pressLocation= null;
            tabContainer.setExportedTabData(null);
        }
    }
    
    public void mouseDragged(MouseEvent e) {
        NiceTabbedPaneUI ui= ((NiceTabbedPaneUI)tabPane.getUI());
        if (pressed!=null && ui.canMoveTabs()) {
            // The converted event's component is the tab container, so this cast holds for events
            // routed through eventDispatched.
            JTabbedPane pane= ((NiceTabContainer)e.getComponent()).getTabPane();
            // Leaving the container in either axis switches from in-place reordering to transfer
            // into a window, but only if the UI allows it.
            if (ui.canTransferToWindow() && (e.getY() < 0 || e.getY() > e.getComponent().getHeight() ||  e.getX() < 0 || e.getX() > e.getComponent().getWidth())) {
                    String title= pane.getTitleAt(pane.indexOfComponent(pressed.content()));
                    Icon icon= pane.getIconAt(pane.indexOfComponent(pressed.content()));
                    String toolTip= pane.getToolTipTextAt(pane.indexOfComponent(pressed.content()));
                    TabData exportData= tabContainer.getExportedTabData();
                    // Export data is built only when the container holds none, and it is then
                    // given a drop frame.
                    if (exportData==null) {
                        exportData= TabData.createBuilder(tabContainer)
                            .absoluteMousePoint(e.getLocationOnScreen())
                                .exportedPage(pressed)
                                .pressPoint(pressPoint)
                                .pageTitle(title)
                                .pageTooltip(toolTip)
                                .pageIcon(icon)
                                .tabLocationOnDragStart(pressLocation)
                                .build();
                        exportData= createDropFrame(exportData);
                    }
                    int totalMovementX= exportData.pressPoint.x-exportData.relativeMousePoint.x;
                    int newX= (exportData.tabLocationOnDragStart.x-totalMovementX);
                    Window w=SwingUtilities.windowForComponent(exportData.targetContainer);
                    // If the target container is in a window and has no tabs yet, the page is
                    // removed from the source pane and inserted as the target's first tab.
                    if (w!=null && exportData.targetContainer.getTabs().isEmpty()) {
                        exportData.sourceContainer.getTabPane().removeTabAt(pressed.tabPaneIndex());
                        exportData.targetContainer.getTabPane().insertTab(exportData.pageTitle,
                                                                          exportData.pageIcon, 
                                                                          exportData.exportedPage.content(), 
                                                                          exportData.pageTooltip, 
                                                                          0);
                    } else if (w!=null && tabContainer.getTabs().size()==1) {
                    }
            }
            else  {
                // Example: a press at x=120 on a tab located at x=100, with the mouse now at
                // x=150, gives totalMovementX -30 and newX 130, so the tab follows the mouse by 30
                // pixels.
                int totalMovementX= pressPoint.x-e.getX();
                int newX= (pressLocation.x-totalMovementX);
                tabContainer.movePageToXpos(newX, pressed);
            }
        }
    }

    /**
     * If there is no target container yet, opens an 800x640 frame holding a new tabbed pane with a
     * NiceTabbedPaneUI and returns the export data with that pane's container as its target;
     * otherwise it returns the data unchanged.
     */
    private TabData createDropFrame(TabData exportData) {
        if (exportData.targetContainer==null) {
            JFrame frame= new JFrame();
            frame.setLayout(new BorderLayout());
            NiceTabbedPaneUI newUI= new NiceTabbedPaneUI();
            JTabbedPane newTabbedPane= new JTabbedPane();
            newTabbedPane.setName("Child");
            newTabbedPane.setUI(newUI);
            frame.add(newTabbedPane);
            frame.setSize(800, 640);
            frame.setVisible(true);
            int totalMovementX= exportData.pressPoint.x-exportData.relativeMousePoint.x;
            int newX= (exportData.tabLocationOnDragStart.x-totalMovementX);
            int pressY= exportData.pressPoint.y;
            Point evtOnScreen= exportData.absoluteMousePoint;
            Point peerLocation= newTabbedPane.getLocationOnScreen();
            // peerLocation becomes the new pane's offset inside the frame, which is used for the
            // frame's vertical placement.
            SwingUtilities.convertPointFromScreen(peerLocation, frame);
            
            Optional<NiceTabContainer> newContainerOp= NiceTabbedPaneUI.getTabContainer(newTabbedPane);
            // release and press the mouse again so the drag continues in the new frame
            SwingUtilities.invokeLater(()-> {
                try {
                    // The drag state is cleared before the synthetic release so this handler stops
                    // moving the old tab, and the new press happens at the screen point recorded
                    // when the drag started.
                    pressed= null;
                    pressPoint= null;
                    pressLocation= null;
                    Robot robot = new Robot();
                    robot.mouseRelease(MouseEvent.BUTTON1_DOWN_MASK);
                    robot.mouseMove(evtOnScreen.x, evtOnScreen.y);
                    robot.mousePress(MouseEvent.BUTTON1_DOWN_MASK);
                } catch(AWTException e) {
                }
            });
            if (newContainerOp.isPresent()) {
                // Positions the frame so the new pane sits under the mouse: x is shifted by the
                // mouse's offset from the computed tab x, and y by the pane's offset in the frame
                // plus the press y.
                frame.setLocation(evtOnScreen.x-(exportData.relativeMousePoint.x-newX), evtOnScreen.y-peerLocation.y-pressY);
                return exportData.targetContainer(newContainerOp.get());
            }
        }
        return exportData;
    }
    
}
