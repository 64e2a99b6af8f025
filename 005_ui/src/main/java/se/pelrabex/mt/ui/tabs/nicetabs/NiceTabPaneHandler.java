/*
 * Forwards tab pane changes to the container that NiceTabbedPaneUI finds for the pane, and each
 * branch does nothing when there is none. The constructor registers for property events only.
 * Selection events reach stateChanged only after a "model" event adds this handler to the new
 * selection model.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;
import javax.swing.SingleSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens for property changes on the tab pane's accessible context and for
 * selection changes, and keeps the tab container in sync.
 */
class NiceTabPaneHandler implements PropertyChangeListener, ChangeListener {

    private final JTabbedPane tabs;

    public NiceTabPaneHandler(JTabbedPane tabs) {
        this.tabs = tabs;
        tabs.getAccessibleContext().addPropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A tab component was set at an index. Stale tabs are cleaned first, then the component is
        // added to the container, which passes it to the layout. A new tab at the selected index
        // is marked selected at once.
        if (evt.getPropertyName().equals("indexForTabComponent")) {
            NiceTabbedPaneUI.getTabContainer(tabs).ifPresent(NiceTabContainer::cleanUpTabs);
            int newIndex = (int) evt.getNewValue();
            Component tabComponent = tabs.getTabComponentAt(newIndex);
            if (tabComponent != null) {
                NiceTabbedPaneUI.getTabContainer(tabs).ifPresent(c -> c.add(tabComponent));
            }
            if (newIndex == tabs.getSelectedIndex() && tabComponent instanceof DefaultTabComponent) {
                ((DefaultTabComponent) tabComponent).setSelected(true);
            }
        } else if (evt.getPropertyName().equals("model")) {
            // Moves this listener from the old selection model to the new one, so stateChanged
            // keeps following the selection.
            SingleSelectionModel old = (SingleSelectionModel) evt.getOldValue();
            SingleSelectionModel aNew = (SingleSelectionModel) evt.getNewValue();
            if (old != null)
                old.removeChangeListener(this);
            if (aNew != null)
                aNew.addChangeListener(this);
        } else if (evt.getPropertyName().equals("AccessibleVisibleData")) {
            // Copies the title, tooltip and icon from the pane into each tab whose class is
            // exactly DefaultTabComponent, using the page's stored pane index. Subclasses fail the
            // class check and are skipped.
            NiceTabbedPaneUI.getTabContainer(tabs).ifPresent(container -> {
                container.getTabs().stream().forEach(page -> {
                    if (page.tab().getClass() == DefaultTabComponent.class) {
                        ((DefaultTabComponent) page.tab()).setTitle(tabs.getTitleAt(page.tabPaneIndex()));
                        ((DefaultTabComponent) page.tab()).setToolTipText(tabs.getToolTipTextAt(page.tabPaneIndex()));
                        ((DefaultTabComponent) page.tab()).setIcon(tabs.getIconAt(page.tabPaneIndex()));
                    }
                });
            });
        } else if (evt.getPropertyName().equals("__action_tab_component__")) {
            // The new action tab is read from the client property, and values of any other type
            // are ignored.
            Object actionTab = tabs.getClientProperty("__action_tab_component__");
            if (!(actionTab instanceof DefaultActionTab))
                return;
            NiceTabbedPaneUI.getTabContainer(tabs).ifPresent(c -> {
                c.setActionTab((DefaultActionTab)actionTab);
            });
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Clears the selected state on every default tab, then marks the tab at the selected
        // index. -1 means nothing is selected.
        NiceTabbedPaneUI.getTabContainer(tabs).ifPresent(container -> {
            container.getTabs().forEach(p -> {
                if (p.tab() instanceof DefaultTabComponent)
                    ((DefaultTabComponent) p.tab()).setSelected(false);
            });
            int index = tabs.getSelectedIndex();
            if (index != -1) {
                Component c = tabs.getTabComponentAt(index);
                if (c instanceof DefaultTabComponent) {
                    ((DefaultTabComponent) c).setSelected(true);
                }
            }
        });
    }
}
