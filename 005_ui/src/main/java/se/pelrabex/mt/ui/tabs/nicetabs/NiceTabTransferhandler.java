/*
 * Moves tabs by drag and drop. Export opens a new frame holding a fresh tab pane with
 * NiceTabbedPaneUI, places it under the mouse, and returns a transferable whose data is the
 * exported tab data aimed at that pane's container. During a drag over a container, canImport
 * selects the tab under the mouse. importData always returns false.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

class NiceTabTransferhandler extends TransferHandler {

    /**
     * Unwraps the tab data, rethrowing flavor or I/O failures as unchecked exceptions.
     */
    private TabData getData(Transferable t) {
        try {
            return (TabData) t.getTransferData(TabData.TAB_FLAVOR);
        } catch (UnsupportedFlavorException | IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    //import data is called on drop, but still in same tab pane
    @Override
    public boolean importData(TransferHandler.TransferSupport support) {
        Optional<DataFlavor> dataFlavor = Stream.of(support.getDataFlavors()).filter(d -> d.match(TabData.TAB_FLAVOR)).findAny();
        if (dataFlavor.isPresent()) {
            // drop at the same tab container is ignored, the container itself updates the tabs already
            getData(support.getTransferable());
        }
        return false;
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        // canImport is called repeatedly while dragging, so the tab under the mouse becomes
        // selected as the pointer moves.
        updateActiveTab(support);
        Optional<DataFlavor> dataFlavor = Stream.of(support.getDataFlavors()).filter(d -> d.match(TabData.TAB_FLAVOR)).findAny();
        if (dataFlavor.isPresent()) {
            return true;
        }
        return false;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        TabData exportData = ((NiceTabContainer)c).getExportedTabData();
        JFrame f = new JFrame();
        f.setLayout(new BorderLayout());
        NiceTabbedPaneUI newUI = new NiceTabbedPaneUI();
        JTabbedPane newTabbedPane = new JTabbedPane();
        newTabbedPane.setName("Child");
        newTabbedPane.setUI(newUI);
        f.add(newTabbedPane);
        f.setSize(800, 640);
        // The frame is shown before it is positioned, because getLocationOnScreen below needs the
        // pane to be showing.
        f.setVisible(true);
        
        // place the new frame so the dragged tab stays under the mouse
        int totalMovementX = exportData.pressPoint.x - exportData.relativeMousePoint.x;
        int newX = exportData.tabLocationOnDragStart.x - totalMovementX;
        int pressY = exportData.pressPoint.y;
        Point evtOnScreen = exportData.absoluteMousePoint;
        // Converting the pane's screen location into frame coordinates gives its offset inside the
        // frame. Subtracting that offset and the press y lines the pane's tab row up with the
        // mouse.
        Point peerLocation = newTabbedPane.getLocationOnScreen();
        SwingUtilities.convertPointFromScreen(peerLocation, f);
        f.setLocation(evtOnScreen.x - ( exportData.relativeMousePoint.x - newX ), evtOnScreen.y - peerLocation.y - pressY);
        
        return new Transferable() {

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{TabData.TAB_FLAVOR};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.match(TabData.TAB_FLAVOR);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                if (flavor.match(TabData.TAB_FLAVOR)) {
                    // The data is built when it is requested and aimed at the new pane's
                    // container. get() relies on the UI having created that container.
                    return exportData.targetContainer(NiceTabbedPaneUI.getTabContainer(newTabbedPane).get());
                }
                throw new UnsupportedFlavorException(flavor);
            }
        };

    }

    @Override
    public int getSourceActions(JComponent c) {
        return TransferHandler.MOVE;
    }
    
    private void updateActiveTab(TransferHandler.TransferSupport support) {
        Component source = support.getComponent();
        if (source instanceof NiceTabContainer) {
            // The mouse position relative to the container. When it is null, the selection is left
            // unchanged.
            Point p = getMousePosition(source);
            if (p != null) {
                JTabbedPane tabPane = ((NiceTabContainer) source).getTabPane();
                NiceTabbedPaneUI ui = (NiceTabbedPaneUI) tabPane.getUI();
                ui.pageForCoordinate(tabPane, p.x, p.y)
                    .ifPresent(pageUnderMouse -> tabPane.setSelectedIndex(pageUnderMouse.tabPaneIndex()));
            }
        }
    }

    /**
     * A NullPointerException from getMousePosition is logged as a warning and treated as no
     * position.
     */
    private Point getMousePosition(Component c) {
        try {
            return c.getMousePosition();
        } catch (NullPointerException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            return null;
        }
    }
}
