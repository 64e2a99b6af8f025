/*
 * Shows a list inside a panel of title bar, scroller and bottom bar, and forwards user requests to
 * the caller's add and remove functions. The list changes only when their futures complete, and
 * that update then runs on the event dispatch thread. Colours come from one mutable colour map:
 * applyColors pushes it onto the panel's components, while the list and the scroll bar painters
 * read the field through lambdas each time, so setColorMap reaches all of them. The action menu
 * button appears with the first added action.
 */
package se.pelrabex.mt.ui.list;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicScrollBarUI;

import se.pelrabex.mt.ui.internal.DashboardScrollBarSkin;
import se.pelrabex.mt.ui.internal.ScrollBarOrientation;
import se.pelrabex.mt.ui.internal.ScrollBarSkin;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Dashboard-like list with a title bar and a menu of actions, a UIDashboardList in a slim
 * scroller, and a bottom bar to add an element (from typed text or not) and to remove the
 * selected ones. Adding and removing go through the given functions, whose futures decide what
 * the list shows. Built by UIDashboardEditableListBuilder.
 */
public class UIDashboardEditableList<T> extends JPanel {

    /**
     * The parts whose colour the colour map gives.
     */
    public enum ColorArea {
        TITLE_BG, TITLE_FG, BASE_BG, ACTION_BG, ACTION_FG, ADD_BG, ADD_FG, REMOVE_BG, INPUT_BORDER, SCROLL_THUMB,
        HOVER_ROW_BG, HOVER_ROW_FG, SELECTED_ROW_BG, SELECTED_ROW_FG, EVEN_ROW_BG, EVEN_ROW_FG, ODD_ROW_BG,
        ODD_ROW_FG, DISABLED_TEXT_FG
    }

    /**
     * Six areas fall to the default text colour: the title and action foregrounds and all four row
     * foregrounds.
     */
    private static final Function<ColorArea, Color> DEFAULT_COLORS = area -> {
        switch (area) {
            case TITLE_BG:
            case ACTION_BG:
                return UIColorScheme.PELRABEX_GRAY_LIGHT;
            case ADD_BG:
            case REMOVE_BG:
            case SCROLL_THUMB:
                return UIColorScheme.PELRABEX_GRAY_MEDIUM;
            case HOVER_ROW_BG:
                return UIColorScheme.PELRABEX_ITEM_HOVER;
            case SELECTED_ROW_BG:
                return UIColorScheme.PELRABEX_SELECTION;
            case INPUT_BORDER:
                return UIColorScheme.PELRABEX_BORDER_COLOR;
            case ADD_FG:
                return Color.WHITE;
            case DISABLED_TEXT_FG:
                return UIColorScheme.PELRABEX_GRAY_MEDIUM;
            case BASE_BG:
            case EVEN_ROW_BG:
            case ODD_ROW_BG:
                return UIColorScheme.PELRABEX_BACKGROUND;
            default:
                return UIColorScheme.PELRABEX_TEXT_COLOR;
        }
    };

    private final UIDashboardList<T> list;
    /**
     * Gets the trimmed input text, or an empty string when there is no text field; its future
     * gives the new element or completes exceptionally.
     */
    private final Function<String, CompletableFuture<T>> adder;
    /**
     * Only a future completing with TRUE removes the element from the list.
     */
    private final Function<T, CompletableFuture<Boolean>> remover;
    /**
     * When false, the element from the add future is not put into the list here.
     */
    private final boolean adderReturnsResult;
    private final JPanel titleBar = new JPanel(new BorderLayout());
    private final UIDashboardLabel titleLabel = new UIDashboardLabel();
    private final JButton actionButton = new JButton("\u2026");
    private final JPopupMenu actionMenu = new JPopupMenu();
    private final JScrollPane scroller;
    private final JPanel bottomBar = new JPanel(new BorderLayout(4, 0));
    private final JTextField input;
    private final JButton addButton;
    private final JButton removeButton;
    /**
     * Read on every paint by the list and scroll bar lambdas, not only by applyColors.
     */
    private Function<ColorArea, Color> colorMap = DEFAULT_COLORS;

    public UIDashboardEditableList(List<T> initial, Comparator<T> comparator,
            Function<String, CompletableFuture<T>> adder, Function<T, CompletableFuture<Boolean>> remover,
            Consumer<T> action, Function<T, String> stringer, Function<T, Icon> iconer,
            Optional<Function<T, Icon>> rightIconer, Function<T, String> tooltipper, HiDpiIcon removeIcon,
            boolean adderWantsString, boolean adderReturnsResult) {
        super(new BorderLayout());
        this.adder = adder;
        this.remover = remover;
        this.adderReturnsResult = adderReturnsResult;
        list = new UIDashboardList<>(initial, comparator, stringer, iconer, rightIconer, tooltipper,
                area -> colorMap.apply(area));
        list.setVisibleRowCount(6);

        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
        titleBar.add(titleLabel, BorderLayout.CENTER);
        makeFlat(actionButton);
        actionButton.setVisible(false);
        // The menu opens just below the button, aligned with its left edge.
        actionButton.addActionListener(e -> actionMenu.show(actionButton, 0, actionButton.getHeight()));
        titleBar.add(actionButton, BorderLayout.EAST);
        add(titleBar, BorderLayout.NORTH);

        scroller = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        scroller.getVerticalScrollBar().setUI(new SkinnedScrollBarUI(new DashboardScrollBarSkin(
                (g, c, w, h) -> {
                    g.setColor(colorMap.apply(ColorArea.SCROLL_THUMB));
                    // The thumb is drawn 2 pixels in from each side, w - 4 wide, with corner arcs
                    // of the same size so its ends are round; a bar 10 wide gives a 6-wide thumb.
                    g.fillRoundRect(2, 0, w - 4, h, w - 4, w - 4);
                },
                (g, c, w, h) -> {
                    g.setColor(colorMap.apply(ColorArea.BASE_BG));
                    g.fillRect(0, 0, w, h);
                })));
        add(scroller, BorderLayout.CENTER);

        // Without a text field, add() passes an empty string and adds on every click.
        input = adderWantsString ? new JTextField(12) : null;
        addButton = new JButton(new AbstractAction("+") {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                add();
            }
        });
        makeFlat(addButton);
        addButton.setVisible(adder != null);
        if (input != null) {
            input.addActionListener(e -> add());
            bottomBar.add(input, BorderLayout.CENTER);
        }
        bottomBar.add(addButton, BorderLayout.EAST);
        removeButton = new JButton(removeIcon);
        makeFlat(removeButton);
        // Enabled only while something is selected, through the selection listener below.
        removeButton.setEnabled(false);
        removeButton.setVisible(remover != null);
        removeButton.addActionListener(e -> remove(list.getSelectedValuesList()));
        bottomBar.add(removeButton, BorderLayout.WEST);
        bottomBar.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // The bottom bar is left out when there is neither an add nor a remove function.
        if (adder != null || remover != null) {
            add(bottomBar, BorderLayout.SOUTH);
        }

        list.addSelectionListener(selected -> removeButton.setEnabled(!selected.isEmpty()));
        if (action != null) {
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    int idx = list.locationToIndex(e.getPoint());
                    // locationToIndex returns the nearest row even for a click below the last one,
                    // so the cell bounds check makes sure a row was actually hit.
                    if (e.getClickCount() == 2 && idx >= 0 && list.getCellBounds(idx, idx).contains(e.getPoint())) {
                        action.accept(list.getElementAt(idx));
                    }
                }
            });
            // Enter runs the action once for each selected element, in list order.
            list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "dashboardAction");
            list.getActionMap().put("dashboardAction", new AbstractAction() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    list.getSelectedValuesList().forEach(action);
                }
            });
        }
        // Delete is bound even without a remove function; the action then does nothing.
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "dashboardRemove");
        list.getActionMap().put("dashboardRemove", new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (remover != null) {
                    remove(list.getSelectedValuesList());
                }
            }
        });
        // Runs last, once every coloured component exists.
        applyColors();
    }

    private static void makeFlat(JButton button) {
        // The buttons lose their look-and-feel border and keyboard focus, keeping 4 by 8 pixels of
        // padding.
        button.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        button.setFocusable(false);
        button.setOpaque(true);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
    }

    /**
     * Hands the typed text (or nothing) to the add function; the element its future gives is
     * added unless the function adds by itself.
     */
    private void add() {
        // With a text field, blank or all-space text adds nothing.
        String text = input == null ? "" : input.getText().trim();
        if (input != null && text.isEmpty()) {
            return;
        }
        // The button stays disabled until the future completes, so a click on it cannot start a
        // second request in the meantime.
        addButton.setEnabled(false);
        // whenComplete may run on any thread, so the UI work is moved to the event dispatch
        // thread.
        adder.apply(text).whenComplete((element, ex) -> SwingUtilities.invokeLater(() -> {
            addButton.setEnabled(true);
            // On failure the typed text stays in the field and nothing is added; the button is
            // enabled again either way.
            if (ex != null) {
                Logger.getLogger(UIDashboardEditableList.class.getName()).log(Level.WARNING, "Adding failed", ex);
                return;
            }
            if (input != null) {
                input.setText("");
            }
            // A null element is not added even when results are expected; its index is looked up
            // after adding instead of being taken as the last.
            if (adderReturnsResult && element != null) {
                list.addElement(element);
                int idx = list.indexOf(element);
                list.ensureIndexIsVisible(idx);
            }
        }));
    }

    private void remove(List<T> elements) {
        // Each element gets its own request and its own result, so some may be removed while
        // others stay.
        for (T element : elements) {
            remover.apply(element).whenComplete((removed, ex) -> SwingUtilities.invokeLater(() -> {
                if (ex != null) {
                    Logger.getLogger(UIDashboardEditableList.class.getName()).log(Level.WARNING, "Removing failed", ex);
                } else if (Boolean.TRUE.equals(removed)) {
                    list.removeElement(element);
                }
            }));
        }
    }

    private void applyColors() {
        // Every colour area goes onto its component except the thumb and row colours, which are
        // read through the lambdas given to the scroll bar and the list.
        setBackground(colorMap.apply(ColorArea.BASE_BG));
        titleBar.setBackground(colorMap.apply(ColorArea.TITLE_BG));
        titleLabel.setForeground(colorMap.apply(ColorArea.TITLE_FG));
        titleLabel.setDisabledForeground(colorMap.apply(ColorArea.DISABLED_TEXT_FG));
        actionButton.setBackground(colorMap.apply(ColorArea.ACTION_BG));
        actionButton.setForeground(colorMap.apply(ColorArea.ACTION_FG));
        list.setBackground(colorMap.apply(ColorArea.BASE_BG));
        scroller.getViewport().setBackground(colorMap.apply(ColorArea.BASE_BG));
        bottomBar.setBackground(colorMap.apply(ColorArea.BASE_BG));
        addButton.setBackground(colorMap.apply(ColorArea.ADD_BG));
        addButton.setForeground(colorMap.apply(ColorArea.ADD_FG));
        removeButton.setBackground(colorMap.apply(ColorArea.REMOVE_BG));
        if (input != null) {
            // The input border is rebuilt each time as a line in the input-border colour plus 2 by
            // 4 pixels of padding.
            input.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(colorMap.apply(ColorArea.INPUT_BORDER)),
                    BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        }
        // Repainting the panel also lets the lambda-painted parts pick up a new map.
        repaint();
    }

    /**
     * @param colorMap gives the colour of each area
     */
    public void setColorMap(Function<ColorArea, Color> colorMap) {
        this.colorMap = colorMap;
        applyColors();
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void setAddText(String text) {
        addButton.setText(text);
    }

    /**
     * Adds an entry to the actions menu that gets the selected elements, or all elements when
     * none is selected.
     */
    public void addAction(Consumer<List<T>> action, String name) {
        addAction(() -> {
            List<T> selected = list.getSelectedValuesList();
            // The selection is copied, and with nothing selected the action gets every element of
            // the list instead.
            action.accept(selected.isEmpty() ? list.getElements() : new ArrayList<>(selected));
        }, name);
    }

    public void addAction(Runnable action, String name) {
        JMenuItem item = new JMenuItem(name);
        item.addActionListener(e -> action.run());
        actionMenu.add(item);
        // The first added entry reveals the menu button, which starts hidden.
        actionButton.setVisible(true);
    }

    /**
     * Scroll bar UI whose looks come from a skin: no buttons, the skin's components for track and
     * thumb, and the thumb bounds handed to the skin whenever they change.
     */
    private static class SkinnedScrollBarUI extends BasicScrollBarUI {

        /**
         * Owns the components that paint track and thumb; this UI only computes geometry and
         * passes it on.
         */
        private final ScrollBarSkin skin;

        SkinnedScrollBarUI(ScrollBarSkin skin) {
            this.skin = skin;
        }

        /**
         * A zero-size, hidden, unfocusable button takes no room, so the basic layout gives the
         * track the whole length of the bar.
         */
        private static JButton noButton() {
            JButton button = new JButton();
            button.setPreferredSize(new Dimension(0, 0));
            button.setFocusable(false);
            button.setVisible(false);
            return button;
        }

        @Override
        protected JButton createDecreaseButton(int orientation) {
            return noButton();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return noButton();
        }

        @Override
        protected void installComponents() {
            // The base UI creates its empty buttons first, then the skin adds its components to
            // the scroll bar.
            super.installComponents();
            skin.installComponents(scrollbar);
        }

        @Override
        public Dimension getPreferredSize(JComponent c) {
            return skin.getPreferredSize();
        }

        @Override
        protected Dimension getMinimumThumbSize() {
            return skin.getMinimumThumbSize();
        }

        @Override
        public void layoutContainer(Container c) {
            super.layoutContainer(c);
            ScrollBarOrientation orientation = scrollbar.getOrientation() == JScrollBar.HORIZONTAL
                    ? ScrollBarOrientation.HORIZONTAL : ScrollBarOrientation.VERTICAL;
            // After the base layout, an empty thumb rectangle means there is no thumb to show, so
            // the skin lays out its track alone and gets no thumb bounds.
            if (thumbRect.isEmpty()) {
                skin.layoutTrackOnly(scrollbar, orientation);
            } else {
                skin.layoutEverything(scrollbar, orientation);
                passThumbBounds();
            }
        }

        @Override
        protected void setThumbBounds(int x, int y, int width, int height) {
            // The base UI also sets thumb bounds outside of layout, for example while the thumb is
            // dragged, so the skin is told here as well.
            super.setThumbBounds(x, y, width, height);
            passThumbBounds();
        }

        private void passThumbBounds() {
            Rectangle track = skin.getTrackBounds();
            // The skin wants the thumb relative to the track: a thumb at y 40 in a track starting
            // at y 10 is passed on as y 30.
            skin.setScrollThumbBounds(new Rectangle(thumbRect.x - track.x, thumbRect.y - track.y,
                    thumbRect.width, thumbRect.height));
        }

        /**
         * Left empty so the basic UI paints nothing over the skin's components.
         */
        @Override
        protected void paintTrack(java.awt.Graphics g, JComponent c, Rectangle trackBounds) {
            // the skin's components paint
        }

        @Override
        protected void paintThumb(java.awt.Graphics g, JComponent c, Rectangle thumbBounds) {
            // the skin's components paint
        }
    }
}
