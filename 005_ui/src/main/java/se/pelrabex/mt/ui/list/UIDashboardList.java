/*
 * Shows items as dashboard rows. One shared label-and-icon panel is reconfigured for each row by
 * the cell renderer, which takes its colours from a function keyed by ColorArea according to the
 * row's hover, selection, parity and enabled state. Mouse motion tracks a hovered row, which takes
 * precedence over selection in the colours and drives a per-row tooltip. Selection changes go to
 * listeners registered under string keys, with the lead element moved to the front. Elements live
 * in an inner model that keeps them sorted when a comparator is given and fires interval events so
 * the JList repaints.
 */
package se.pelrabex.mt.ui.list;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;

public final class UIDashboardList<T> extends JList<T>  {
    private final JLabel rendererLabel;
    private final JPanel rendererPanel;
    private final JLabel rightIconLabel;
    /**
     * Kept with its own type so add, remove and clear are reachable. setModel installs this same
     * instance.
     */
    private final UIDashboardList<T>.DashboardListModel listModel;
    /**
     * Keyed by the strings returned from addSelectionListener. A HashMap gives no guaranteed
     * notification order.
     */
    private final Map<String, Consumer<List<T>>> selectionListeners = new HashMap<>();
    /**
     * ToolTipManager is shared by the whole application, so its delay is captured once here and
     * restored when the mouse leaves the list.
     */
    private final int defaultTooltipDelay;
    private Function<UIDashboardEditableList.ColorArea, Color> colorMap;
    /**
     * -1 means no row is hovered. It is read by the renderer and changed only through
     * setHoverIndex.
     */
    private int hoverIndex = -1;

    public UIDashboardList(List<T> initial, 
                            Comparator<T> comparator,
                            Function<T, String> stringer, 
                            Function<T, Icon> iconer, 
                            Optional<Function<T, Icon>> rightIconer, 
                            Function<T, String> tooltipper,
                            Function<UIDashboardEditableList.ColorArea, Color> cm) {
        this.colorMap = cm;
        // Create the label that displays the name of the item
        this.rendererLabel = createCellRenderer();
        // Remember the default tooltip delay to restore it later
        this.defaultTooltipDelay = ToolTipManager.sharedInstance().getInitialDelay();

        // Every row returns this same panel: the text label in the centre, the right icon at the
        // east, and 10 pixels of horizontal padding.
        rendererPanel = new JPanel(new BorderLayout());
        rendererPanel.setOpaque(false);
        rendererPanel.add(this.rendererLabel, BorderLayout.CENTER);
        rendererPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        rightIconLabel = new JLabel("");
        rendererPanel.add(rightIconLabel, BorderLayout.EAST);
        // In the wrapping layout orientations a count of zero or less lets cells wrap to the
        // available space. In VERTICAL it only feeds the preferred scrollable viewport size.
        setVisibleRowCount(0);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        setCellRenderer((JList<? extends T> t,
                                T value,
                                int index,
                                boolean isSelected,
                                boolean hasFocus) -> {
                            String text = stringer.apply(value);
                            // A label with empty text has no text height, so a single space keeps
                            // an empty item's row as tall as the others.
                            this.rendererLabel.setText(text.isEmpty() ? " " : text);

                            // Without an icon function setIcon is never called, so the shared
                            // label keeps no icon.
                            if (iconer != null) {
                                Icon icon = iconer.apply(value);
                                this.rendererLabel.setIcon(icon);
                            }
                            String tooltip = tooltipper.apply(value);
                            // This sets the tooltip on the list itself, not on the row. mouseMoved
                            // later overwrites it with the hovered row's text.
                            this.setToolTipText(tooltip);

                            Color background;
                            Color foreground;
                            // When hovering over an item
                            if (hoverIndex == index && isEnabled()) {
                                background = this.colorMap.apply(UIDashboardEditableList.ColorArea.HOVER_ROW_BG);
                                foreground = this.colorMap.apply(UIDashboardEditableList.ColorArea.HOVER_ROW_FG);
                            } else if (isSelected) {
                                background = this.colorMap.apply(UIDashboardEditableList.ColorArea.SELECTED_ROW_BG);
                                foreground = this.colorMap.apply(UIDashboardEditableList.ColorArea.SELECTED_ROW_FG);
                            } else {
                                // Parity comes from the view index. Row 0 uses the EVEN colours,
                                // row 1 the ODD colours, and so on.
                                background = this.colorMap.apply(index % 2 == 0
                                                                         ? UIDashboardEditableList.ColorArea.EVEN_ROW_BG
                                                                         : UIDashboardEditableList.ColorArea.ODD_ROW_BG);
                                foreground = this.colorMap.apply(index % 2 == 0
                                                                         ? UIDashboardEditableList.ColorArea.EVEN_ROW_FG
                                                                         : UIDashboardEditableList.ColorArea.ODD_ROW_FG);
                            }
                            // The background only shows because the renderer label reports itself
                            // opaque.
                            this.rendererLabel.setBackground(background);
                            if (isEnabled()) {
                                this.rendererLabel.setForeground(foreground);
                            } else {
                                // A disabled list paints every row's text with DISABLED_TEXT_FG,
                                // while the background still follows the selection and stripe
                                // rules.
                                this.rendererLabel.setForeground(this.colorMap.apply(UIDashboardEditableList.ColorArea.DISABLED_TEXT_FG));
                            }
                            
                            // Because the label is shared, it must be reset for every row. Without
                            // a right-icon function it gets null, so an icon from the previous row
                            // does not carry over.
                            this.rightIconLabel.setIcon(rightIconer.map((f) -> f.apply(value)).orElse(null));

                            // In VERTICAL layout the panel is stretched to the list's current
                            // width, so the east icon sits at the right edge. The height comes
                            // from the text label. Other orientations keep the natural size.
                            if (getLayoutOrientation() == JList.VERTICAL) {
                                Dimension max = this.rendererLabel.getPreferredSize();
                                max.width = getWidth();
                                this.rendererPanel.setPreferredSize(max);
                            }

                            return this.rendererPanel;
                        });

        getSelectionModel().addListSelectionListener((ListSelectionEvent event) -> {
            // Notifications are skipped while the selection is still adjusting, as during a drag,
            // so listeners get one call per settled change.
            if (!event.getValueIsAdjusting()) {
                // take a copy of the selected values at this time
                List<T> ts = new ArrayList<>(getSelectedValuesList());
                int lead = getLeadSelectionIndex();
                // If the lead element is among the selected ones, put it in front.
                if (lead >= 0 && lead < getModel().getSize()) {
                    T leadElement = getModel().getElementAt(lead);

                    // The lead moves to the front only if it is still selected. For example, a
                    // selection [A, B, C] with lead C becomes [C, A, B]. A lead just deselected by
                    // a ctrl-click is left out.
                    if (ts.contains(leadElement)) {
                        ts.remove(leadElement);
                        ts.add(0, leadElement);
                    }
                }

                this.selectionListeners.values().forEach(c -> c.accept(ts));
            }
        });

        addMouseMotionListener(new MouseMotionListener() {

            @Override
            public void mouseDragged(MouseEvent e) {
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                Point p = e.getPoint();
                // locationToIndex returns the nearest cell even for a point below the last row, so
                // the cell bounds are checked before treating the row as hovered.
                int idx = locationToIndex(p);

                if (idx != -1) {

                    Rectangle bounds = getCellBounds(idx, idx);

                    if (bounds.contains(p)) {
                        setHoverIndex(idx);

                        T element = getElementAt(idx);
                        String tooltipText = tooltipper.apply(element);

                        // An empty tooltip becomes null so no tooltip is shown for that row.
                        tooltipText = tooltipText != null && tooltipText.isEmpty() ? null : tooltipText;

                        setToolTipText(tooltipText);
                    } else {
                        setHoverIndex(-1);
                        setToolTipText(null);
                    }
                } else {
                    setHoverIndex(-1);
                    setToolTipText(null);
                }
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // While the pointer is over the list the shared initial delay is 500 ms. Any other
                // component shows tooltips with that delay until mouseExited restores it.
                ToolTipManager.sharedInstance().setInitialDelay(500);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setHoverIndex(-1); // clear hover if mouse leaves
                ToolTipManager.sharedInstance().setInitialDelay(defaultTooltipDelay);
            }
        });

        // The model is installed last, and the initial elements go in one at a time so the
        // comparator sorts them. initial must not be null.
        listModel = new DashboardListModel(comparator);
        setModel(listModel);
        initial.forEach(t -> listModel.addElement(t));
    }

    /**
     * Walks a fresh copy of the elements and compares with equals on each, so elements must be
     * non-null. It returns -1 when no element matches.
     */
    public int indexOf(T t) {
        int i = 0;
        for (T element : getElements()) {
            if (element.equals(t)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public T getElementAt(int row) {
        return this.listModel.getElementAt(row);
    }

    /**
     * Adds the listener that will be launched each time selection
     * in the list changes also with a string ID. The listener will be receiving
     * the list of selected elements, the lead selected one first.
     * @param c the selection consumer
     * @return unique ID of the added selection listener.
     */
    public final String addSelectionListener(Consumer<List<T>> c) {
        Objects.requireNonNull(c, "The selection listener cannot be null.");
        // Keys start at the map size plus one and skip any still taken. For example, with keys
        // "1", "2" and "3", removing "1" leaves size 2, so "3" is tried, found taken, and "4" is
        // returned.
        int unique = this.selectionListeners.size();
        unique++;
        // skip keys still in use after earlier removals
        while (this.selectionListeners.containsKey(Integer.toString(unique))) {
            unique++;
        }

        String key = Integer.toString(unique);
        this.selectionListeners.put(key, c);

        return key;
    }

    public final boolean removeSelectionListener(String key) {
        // True only when the key was registered.
        return this.selectionListeners.remove(key) != null;
    }

    public final void addElement(T element) {
        this.listModel.addElement(element);
    }

    public final boolean removeElement(T element) {
        // Removes only the first element equal to the argument.
        return this.listModel.removeElement(element);
    }

    public final T removeAt(int index) {
        // The index must be in range; otherwise ArrayList.remove throws before any event fires.
        return this.listModel.remove(index);
    }

    public final List<T> getElements() {
        // A new list each call, so changing it never changes the model.
        List<T> result = new ArrayList<>();
        for (int i = 0; i < this.listModel.getSize(); i++) {
            result.add(this.listModel.getElementAt(i));
        }
        return result;
    }

    public final void clear() {
        this.listModel.clear();
    }

    public final int getElementCount() {
        return this.listModel.getSize();
    }

    private void setHoverIndex(int index) {
        // Repainting only on a change avoids a repaint for every mouse move within the same row.
        if (this.hoverIndex != index) {
            this.hoverIndex = index;
            repaint();
        }
    }

    /**
     * A renderer is only stamped onto the list and never sits in a live hierarchy, so its layout,
     * repaint and property-change calls are turned into no-ops. This saves that work for every
     * painted cell.
     */
    private static JLabel createCellRenderer() {
        return new JLabel() {
            @Override
            public void invalidate() {
                // No revalidation for the renderer
            }

            @Override
            public void revalidate() {
            }

            @Override
            public boolean isOpaque() {
                // Always opaque so the row background gets painted
                return true;
            }

            @Override
            public void repaint() {
            }

            @Override
            public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
            }

            @Override
            public void firePropertyChange(String propertyName, byte oldValue, byte newValue) {
            }

            @Override
            public void firePropertyChange(String propertyName, char oldValue, char newValue) {
            }

            @Override
            public void firePropertyChange(String propertyName, double oldValue, double newValue) {
            }

            @Override
            public void firePropertyChange(String propertyName, float oldValue, float newValue) {
            }

            @Override
            public void firePropertyChange(String propertyName, int oldValue, int newValue) {
            }

            @Override
            public void firePropertyChange(String propertyName, long oldValue, long newValue) {
            }

            @Override
            public void firePropertyChange(String propertyName, short oldValue, short newValue) {
            }

            @Override
            protected void fireVetoableChange(String propertyName, Object oldValue, Object newValue) throws PropertyVetoException {
                // No creation of vetoable changes either
            }

            public void validate() {
            }

        };

    }

    /**
     * Package-private and without a repaint, so the new colours appear only on the next paint.
     */
    void setColorMap(Function<UIDashboardEditableList.ColorArea, Color> colorMap) {
        this.colorMap = colorMap;
    }

    /**
     * Raw AbstractListModel. The JList only reads it through getSize and getElementAt.
     */
    private class DashboardListModel extends AbstractListModel {
        private final ArrayList<T> model = new ArrayList<>();
        private final Comparator<T> comparator;

        public DashboardListModel(Comparator<T> comparator) {
            this.comparator = comparator;
        }

        @Override
        public int getSize() {
            return this.model.size();
        }

        @Override
        public T getElementAt(int index) {
            return this.model.get(index);
        }

        /**
         * Without a comparator the element is appended and the event reports the old size as its
         * index.
         */
        public void addElement(T element) {
            int insertionPoint = this.model.size();

            if (this.comparator != null) {
                // binarySearch on the still-sorted list gives the index that the event reports.
                // For example, adding C to [B, D] returns -2, which becomes 1, and after the add
                // and sort C sits at 1. With duplicates the search may land on any equal element.
                insertionPoint = Collections.binarySearch(this.model, element, this.comparator);

                if (insertionPoint < 0) {
                    insertionPoint = -(insertionPoint + 1);
                }
                this.model.add(element);
                // List.sort is stable, so elements that compare equal keep their insertion order.
                this.model.sort(this.comparator);
            } else {
                this.model.add(element);
            }

            fireIntervalAdded(this, insertionPoint, insertionPoint);
        }

        public void clear() {
            // The size is taken before clearing so the removed range 0 to size-1 can be reported.
            // An empty model fires nothing.
            int size = getSize();
            this.model.clear();
            if (size > 0) {
                fireIntervalRemoved(this, 0, size - 1);
            }
        }

        public T remove(int index) {
            T obj = this.model.remove(index);
            fireIntervalRemoved(this, index, index);
            return obj;
        }

        public boolean removeElement(T element) {
            // The index is found before removal, since it is lost afterwards. indexOf and remove
            // both match the first equal element, so the event names the removed row.
            int index = this.model.indexOf(element);
            boolean removed = this.model.remove(element);

            if (removed) {
                fireIntervalRemoved(this, index, index);
            }
            return removed;
        }

    }
}
