/*
 * Shows Swing actions as a vertical bar of selectable rows built on a JList. The inner model keeps
 * every added action plus a set of hidden ones and exposes only the visible ones, in add order.
 * Selecting a row runs its action through the custom selection model, which refuses disabled
 * actions and runs each newly selected action once. The renderer draws each action's name and
 * icon, and the mouse adapter's hoverIndex field tells it which row to highlight. Buttons are
 * found by their ACTION_COMMAND_KEY value.
 */
package se.pelrabex.mt.ui.buttons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class UIButtonBar extends JList {
    public static final String FONT_SIZE_KEY = "buttonFontSize";
    /**
     * Action value holding an icon name; when set, the renderer loads the icon from it and ignores
     * the action's SMALL_ICON.
     */
    public static final String ICON_NAME_KEY = "iconName";
    public static final String SELECTED_ICON_KEY = "selectedIcon";
    
    private final int TOP_MARGIN = 7;
    private ButtonBarModel model = new ButtonBarModel();
    /**
     * Row under the mouse pointer, or -1 when none; written by the mouse adapter and read by the
     * renderer.
     */
    private int hoverIndex = -1;
    
    public UIButtonBar() {
        super();

        setModel(model);
        
        setSelectionModel(new DefaultListSelectionModel() {
            
            @Override
            public void setSelectionInterval(int index0, int index1) {
                // Disabled actions cannot be selected; in single selection mode both indexes are
                // the same row.
                if (model.getAction(index1).isEnabled())
                    super.setSelectionInterval(index0, index1);
            }
            
            @Override
            public void setSelectionMode(int selectionMode) {
                // Only single selection is accepted, which is why the constructor sets
                // SINGLE_SELECTION after installing this model.
                if (selectionMode != ListSelectionModel.SINGLE_SELECTION)
                    throw new IllegalArgumentException();
                super.setSelectionMode(selectionMode);
            }
            
            // Last action that was run, so a repeated event for the same selection does not run it
            // again.
            private Action performed;
            
            @Override
            protected void fireValueChanged(int firstIndex, int lastIndex, boolean isAdjusting) {
                // This is the list's selected value. The action runs before list selection
                // listeners are told, once per change: adjusting events (a mouse press before its
                // release) are left out, and so are index shifts that keep the same action selected.
                // The event source is the selection model, not the list.
                final Action selected = (Action) getSelectedValue();
                if (!isAdjusting) {
                    // Example: selecting A runs A; clearing the selection sets performed to null,
                    // so selecting A again runs it a second time, while an event that still finds
                    // A selected does nothing.
                    if (selected != null && selected != performed) {
                        selected.actionPerformed(
                            new ActionEvent(this, 
                                            ActionEvent.ACTION_PERFORMED, 
                                            "clicked"));
                    }
                    performed = selected;
                }
                super.fireValueChanged(firstIndex, lastIndex, isAdjusting);
            }
        });
        
        // Leaves 7 empty pixels above the first row.
        setBorder(BorderFactory.createEmptyBorder(TOP_MARGIN, 0, 0, 0));
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new ButtonBarRenderer());
        // Each row is 40 pixels tall whatever the renderer asks for.
        setFixedCellHeight(40);
        
        
        // mouseover
        
        final MouseAdapter mouseAdapter = new MouseAdapter() {
            
            @Override
            public void mouseExited(MouseEvent e) {
                // Leaving the list clears the hover so no row stays highlighted.
                final int i = -1;
                if (i != hoverIndex) {
                    hoverIndex = i;
                    repaint();
                }
            }
            
            @Override
            public void mouseMoved(MouseEvent e) {
                // locationToIndex gives the closest row, so a pointer below the last row still
                // highlights that last row; repaint runs only when the row changes.
                final int i = locationToIndex(e.getPoint());
                if (i != hoverIndex) {
                    hoverIndex = i;
                    repaint();
                }
            }
        };
        
        // disable copying to the clipboard
        setTransferHandler(new TransferHandler() {
            
            @Override
            public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
            }
        });
        
        // The adapter must be registered twice: mouseExited arrives as a mouse event and
        // mouseMoved as a motion event.
        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);
    }
    
    @Override
    public Dimension getPreferredSize() {
        final Dimension dim = super.getPreferredSize();
        // Narrow lists get a fixed 150 width, wider ones 10 extra pixels: 100 becomes 150, 140
        // becomes 150, and 200 becomes 210.
        if (dim.width < 140)
            return new Dimension(150, dim.height);
        else
            return new Dimension(dim.width + 10, dim.height);
    }
    
    public void addButton(final Action action) {
        model.addAction(action);
        // A change of the enabled state repaints the bar so the row switches between normal and
        // disabled colors.
        action.addPropertyChangeListener(evt -> {
                if (evt.getPropertyName().equals("enabled"))
                    repaint();
            }
        );
        repaint();
    }
    
    /**
     * Keys match ACTION_COMMAND_KEY; an unknown key leaves the model unchanged.
     */
    public void hideButton(final String actionCommandKey) {
        model.hideAction(actionCommandKey);
        repaint();
    }
    
    public void showButton(final String actionCommandKey) {
        model.showAction(actionCommandKey);
        repaint();
    }
    
    public void removeButton(final String actionCommandKey) {
        model.removeAction(actionCommandKey);
        repaint();
    }
    
    public void setFirstSelected() {
        // Goes through the selection model, so the first visible action runs if it is enabled; an
        // empty list selects nothing.
        setSelectedIndex(0);
    }
    
    public void setSelected(final String actionCommandKey) {
        final int index = model.indexOf(actionCommandKey);
        // A hidden or unknown key gives -1 and leaves the selection as it is.
        if (index >= 0)
            setSelectedIndex(index);
    }
    
    /**
     * The visible list is rebuilt on each call, so indexes always count only actions that are not
     * hidden.
     */
    private class ButtonBarModel extends AbstractListModel<Action> {
        private final List<Action> actions = new ArrayList<>();
        /**
         * Hidden actions stay in the actions list so showing one puts it back in its original
         * place.
         */
        private final Set<Action> hiddenActions = new HashSet<>();

        @Override
        public int getSize() {
            return getVisibleActions().size();
        }
        
        @Override
        public Action getElementAt(int index) {
            return getVisibleActions().get(index);
        }
        
        public Action getAction(int index) {
            return getVisibleActions().get(index);
        }
        
        public void addAction(final Action action) {
            actions.add(action);
            final List<Action> visible = getVisibleActions();
            // A new action is not hidden, so it appears as the last visible row.
            fireIntervalAdded(this, visible.size() - 1, visible.size() - 1);
        }

        public void removeAction(final String key) {
            final Action action = findActionByKey(actions, key);
            if (action != null) {
                int removedIndex = -1;
                final List<Action> visible = getVisibleActions();
                // The index is taken before removal; a hidden action fires no event because the
                // list never showed it.
                if (visible.contains(action))
                    removedIndex = visible.indexOf(action);
                actions.remove(action);
                if (removedIndex >= 0)
                    fireIntervalRemoved(this, removedIndex, removedIndex);
            }
        }
        
        public void hideAction(final String key) {
            final Action action = findActionByKey(actions, key);
            if (action != null) {
                if (!hiddenActions.contains(action)) {
                    final List<Action> visible = getVisibleActions();
                    // The index must be taken before adding to the hidden set, because afterwards
                    // the action is gone from the visible list: with visible [A, B, C], hiding B
                    // removes row 1.
                    final int index = visible.indexOf(action);
                    hiddenActions.add(action);
                    fireIntervalRemoved(this, index, index);
                }
            }
        }
        
        public void showAction(final String key) {
            final Action action = findActionByKey(actions, key);
            if (action != null) {
                if (hiddenActions.contains(action)) {
                    hiddenActions.remove(action);
                    final List<Action> visible = getVisibleActions();
                    // The index is taken after unhiding so it reflects add order: with actions [A,
                    // B, C] and B hidden, showing B adds it back at row 1.
                    final int index = visible.indexOf(action);
                    fireIntervalAdded(this, index, index);
                }
            }
                    
        }
        
        public int indexOf(final String key) {
            final List<Action> visible = getVisibleActions();
            // Only visible actions are searched, so a hidden action gives -1.
            final Action action = findActionByKey(visible, key);
            return (action == null ? 
                -1 : 
                visible.indexOf(action));
        }
        
        private Action findActionByKey(final List<Action> actions, 
                                       final String key) {
            for (final Action action : actions) {
                String commandKey = (String) action.getValue(Action.ACTION_COMMAND_KEY);
                // The key must not be null; an action without a command key never matches.
                if (key.equals(commandKey))
                    return action;
            }
            return null;
        }

        private List<Action> getVisibleActions() {
            final List<Action> visible = new ArrayList<>();
            for (final Action action : actions) {
                if (!hiddenActions.contains(action))
                    visible.add(action);
            }
            
            return visible;
        }
        
    }
    
    private class ButtonBarRenderer extends UIListCellRenderer {
        /**
         * Derived once from the first rendered font as plain 16 point, then reused for all rows.
         */
        private Font defaultFont;
        
        public ButtonBarRenderer() {
        }
        
        @Override
        public Component getListCellRendererComponent(final JList list, 
                                                      final Object value, 
                                                      final int index, 
                                                      final boolean isSelected, 
                                                      final boolean cellHasFocus) {
            // The base renderer runs first; its text, icon, colors, border and font are then
            // replaced below.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            final Border defaultBorder = BorderFactory.createEmptyBorder(0, 10, 0, 0);
            
            if (defaultFont == null)
                defaultFont = getFont().deriveFont(Font.PLAIN, 16f);
            
            final Action action = (Action) value;
            setText((String) action.getValue(Action.NAME));
            
            String iconName = (String)action.getValue(UIButtonBar.ICON_NAME_KEY);
            // The named icon takes precedence over SMALL_ICON, and a new icon is built on each
            // render.
            if (iconName != null)
                setIcon(new HiDpiIcon(URLS.createURL("icon:t32/" + iconName)));
            else
                setIcon((Icon) action.getValue(Action.SMALL_ICON));
            
            setHorizontalAlignment(SwingConstants.LEFT);
            setVerticalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.RIGHT);
            setVerticalTextPosition(SwingConstants.CENTER);
            
            // Disabled actions use the label disabled color whether selected or not.
            if (action.isEnabled())
                setForeground(UIManager.getColor(isSelected ? 
                    "List.selectionForeground" : 
                    "List.foreground"));
            else
                setForeground(UIManager.getColor("Label.disabledForeground"));
            
            setBackground(Color.WHITE);
            if (!isSelected) {
                setBorder(defaultBorder);
                if (index == hoverIndex) {
                    setBackground(UIColorScheme.PELRABEX_NAVIGATION_BUTTON_HOVER);
                }

            } else {
                // The 8 pixel stripe plus 2 pixels of padding equals the 10 pixel empty border of
                // unselected rows, so text does not shift on selection.
                setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 8, 0, 0, UIColorScheme.PELRABEX_NAVIGATION_BUTTON_SELECTED_STRIPE),
                    BorderFactory.createEmptyBorder(0, 2, 0, 0)));
                setBackground(UIColorScheme.PELRABEX_NAVIGATION_BUTTON_SELECTED);
            }
            setEnabled(action.isEnabled());
            setFont(defaultFont);
            
            // The same component is returned for every row, which is why each property is set on
            // each call.
            return this;
        }
    }

    
}
