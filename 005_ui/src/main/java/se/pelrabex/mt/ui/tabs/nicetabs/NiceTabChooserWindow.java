/*
 * Shows a popup window listing tab pages for switching between tabs from the keyboard. The list
 * model reads directly from the given pages. Each cell shows the title and icon from the tab
 * component when it is exactly a DefaultTabComponent, and otherwise from the tab pane. When the
 * window gains focus, the list takes focus and selects the page after the pane's selected tab.
 * next and previous then step the selection with wraparound, and getSelected returns the current
 * choice.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;

/**
 * Tab Chooser Window.
 *
 */
class NiceTabChooserWindow extends JWindow {

    /**
     * Single-selection list whose positions follow the order of the pages list, not tab-pane
     * indices.
     */
    private final JList   tabList;
    /**
     * Create the NiceTabChooserWindow.
     *
     * @param pages Tabs to be displayed in the chooser..
     * @param pane  Parent TabPane.
     */
    public NiceTabChooserWindow(List<NiceTabPage> pages, JTabbedPane pane) {
        super((Window)pane.getTopLevelAncestor());
        // Captured once at construction, so focus handling uses the selection as it was when the
        // chooser was created.
        final int selected= pane.getSelectedIndex();
        tabList= new JList(new AbstractListModel() {
            public Object getElementAt(int index) {
                return pages.get(index);
            }
            public int getSize() {
                return pages.size();
            }
        });
        tabList.setCellRenderer(new DefaultListCellRenderer() { 
            @Override               
            public Component getListCellRendererComponent(JList list,
                                                          Object value, int index,boolean isSelected,boolean cellHasFocus) {
                super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
                NiceTabPage p= (NiceTabPage)value;
                Component tab= p.tab();
                int i= p.tabPaneIndex();
                Icon icon;
                String title;
                // Because this is an exact class check, subclasses of DefaultTabComponent fall
                // back to the pane's title and icon.
                if (tab.getClass() == DefaultTabComponent.class) {
                    DefaultTabComponent t= (DefaultTabComponent)tab;
                    icon= t.getIcon();
                    title= t.getTitle();
                } else {
                        icon= pane.getIconAt(i);
                    title= pane.getTitleAt(i);
                }
                setIcon(icon);
                setText(title);
                return this;
            }  
        });
        tabList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                tabList.requestFocusInWindow();
                int i= 0;
                // Finds the list position of the selected tab; if no page matches, i ends at
                // pages.size() and the modulo wraps to 0. Example: with 4 pages and the selected
                // one at position 3, nextTab is 0. pages must be non-empty here, since the modulo
                // divides by its size.
                while(i < pages.size() && pages.get(i).tabPaneIndex() != selected) {
                    i++;
                }
                int nextTab= (i + 1)%pages.size();
                tabList.setSelectedIndex(nextTab);
                tabList.scrollRectToVisible(tabList.getCellBounds(nextTab, nextTab));                
            }
        });
        JScrollPane scrollPane= new JScrollPane(tabList);
        setMinimumSize(new Dimension(300, 0)); // hard coded
        // Lets the JWindow receive focus, which the focus listener depends on.
        setFocusableWindowState(true);
        setFocusTraversalPolicy(new ContainerOrderFocusTraversalPolicy());
        JComponent c= (JComponent)getContentPane();
        c.setLayout(new BorderLayout());
        c.add(scrollPane, BorderLayout.CENTER);
    }
    NiceTabPage getSelected() {
        return (NiceTabPage)tabList.getSelectedValue();
    }
    /**
     * Moves down one entry and wraps from last to first, then scrolls it into view; with no
     * selection (index -1) it moves to entry 0.
     */
    void next() {
        int next= (tabList.getSelectedIndex()+1)%tabList.getModel().getSize();
        tabList.setSelectedIndex(next);
        tabList.scrollRectToVisible(tabList.getCellBounds(next, next));
    }
    /**
     * Moves up one entry and wraps from first to last; from no selection (index -1) the result is
     * -2, so it also goes to the last entry.
     */
    void previous() {
        int previous= tabList.getSelectedIndex()-1;
        previous=previous<0?tabList.getModel().getSize() -1:previous;
        tabList.setSelectedIndex(previous);
        tabList.scrollRectToVisible(tabList.getCellBounds(previous, previous));
    }
}
