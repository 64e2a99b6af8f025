/*
 * Builds and shows a context popup of query actions, reading fresh groups of actions from the
 * supplier each time it is shown. Actions are filtered by the context flag and by priority.
 * High-priority actions are optional, normal ones go straight into the menu, and low ones are
 * listed inline or folded into a "more actions" submenu. Choosing an item passes its action to the
 * onAction consumer. Lazy actions become submenus that load their children on a SwingWorker the
 * first time they are opened, with an animated icon shown meanwhile.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.Priority;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.QueryAction;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

public class ActionPopup {
    private final Supplier<List<List<QueryAction>>> supplier;
    private final MTRemoteChangeHandler errorHandler;
    private final Consumer<QueryAction> onAction;

    public ActionPopup(Supplier<List<List<QueryAction>>> supplier, MTRemoteChangeHandler errorHandler, Consumer<QueryAction> onAction) {
        this.supplier = supplier;
        this.errorHandler = errorHandler;
        this.onAction = onAction;
    }

    public void show(JComponent component, Point location, boolean showHighPrio) {
        // create the popup menu
        JPopupMenu menu = new JPopupMenu();
        JMenu lowPrioMenu = new JMenu(Babel.getInstance().getString("ActionPopup.moreActions"));
        lowPrioMenu.setFont(QueryBuilderImpl.CONTROL_FONT);

        // read and sort actions into their own menus
        List<List<QueryAction>> actionGroups = supplier.get();
        // Each addToMenu call tracks separators on its own, so no separator is placed between the
        // high and the normal block.
        if (showHighPrio) {
            addToMenu(actionGroups, action -> action.isContextAction() && action.getPriority() == Priority.HIGH, menu::add, menu::addSeparator);
        }
        addToMenu(actionGroups, action -> action.isContextAction() && action.getPriority() == Priority.NORMAL, menu::add, menu::addSeparator);
        List<JMenuItem> lowPrioItems = new ArrayList<>();
        addToMenu(actionGroups, action -> action.isContextAction() && action.getPriority() == Priority.LOW, item -> {
            lowPrioMenu.add(item);
            lowPrioItems.add(item);
        }, lowPrioMenu::addSeparator);

        // fold low prio actions into a sub menu
        if (lowPrioItems.size() > 2 && menu.getComponentCount() > 0) {
            // Low items fold into a submenu only when there are more than two and the menu already
            // holds something. For example, three low items below two normal items become a
            // submenu, while two low items, or any number in an empty menu, stay inline.
            menu.addSeparator();
            menu.add(lowPrioMenu);
        } else if (!lowPrioItems.isEmpty()) {
            if (menu.getComponentCount() > 0) {
                menu.addSeparator();
            }
            // Adding each item to the main menu takes it out of lowPrioMenu, because a Swing
            // component has one parent. The group separators stay behind in the unused submenu.
            lowPrioItems.stream().forEach(menu::add);
        }

        // display
        menu.show(component, location.x, location.y);
    }

    /**
     * Walks the groups in order and adds every action that passes the filter. A separator runs
     * only before the first matching action of a group, and only if something was already added in
     * this call, so no separator leads, trails or doubles up. For example, groups [A,B], [], [C]
     * give A, B, separator, C.
     */
    private void addToMenu(List<List<QueryAction>> actionGroups, Predicate<QueryAction> actionFilter, Consumer<JMenuItem> adder, Runnable separator){
        // Single-element arrays let the lambda change flags, since lambdas may only capture
        // effectively final locals. A true value means nothing has been added yet or a separator
        // was just placed.
        boolean[] isSeparator = {true};
        for(int i = 0; i < actionGroups.size(); i++){
            // Reset for each group, so only the group's first match can trigger a separator.
            boolean[] addedToGroup = new boolean[1];
            actionGroups.get(i).stream()
                .filter(actionFilter)
               .forEach(action -> {
                if (!isSeparator[0] && !addedToGroup[0]) {
                    separator.run();
                    isSeparator[0] = true;
                }
                if(action.isLazy()){
                    // The factory is kept so the submenu can build Swing actions for the children
                    // it loads later.
                    adder.accept(new LazyLoadedMenu(action, this::createSwingAction));
                    addedToGroup[0] = true;
                    isSeparator[0] = false;
                }else {
                    JMenuItem item = new JMenuItem(createSwingAction(action));
                    item.setFont(QueryBuilderImpl.CONTROL_FONT);
                    adder.accept(item);
                    addedToGroup[0] = true;
                    isSeparator[0] = false;
                }
            });
        }
    }

    /**
     * Copies the name, icon, enabled state and tooltip once, when the menu is built. Later changes
     * to the query action are not reflected in the Swing action.
     */
    private Action createSwingAction(QueryAction action){
        return new AbstractAction(action.getName(), action.getIcon()) {
            {
                setEnabled(action.isEnabled());
                action.getToolTip().ifPresent(toolTip -> putValue(Action.SHORT_DESCRIPTION, toolTip));
            }
            @Override
            public void actionPerformed(ActionEvent e) {
                onAction.accept(action);
            }
        };
    }

    /**
     * A submenu whose entries come from loadLazyActions. needsLoad allows a single load per
     * instance, isLoading is set while the worker runs, and isActive keeps the latest requested
     * visibility so the finished load opens the popup only if it is still wanted.
     */
    private static class LazyLoadedMenu extends JMenu {
        private final UIBarsLoadIcon loadIcon = new UIBarsLoadIcon(new Dimension(24, 24), 3);
        private final QueryAction lazyAction;
        private final Function<QueryAction, Action> f;
        private boolean isLoading = false;
        private boolean needsLoad = true;
        private boolean isActive = false;

        public LazyLoadedMenu(QueryAction<?> lazyAction, Function<QueryAction, Action> f) {
            super(lazyAction.getName());
            setIcon(lazyAction.getIcon());
            lazyAction.getToolTip().ifPresent(tooltip -> setToolTipText(tooltip));
            this.lazyAction = lazyAction;
            this.f = f;
            setEnabled(lazyAction.isEnabled());
            setFont(QueryBuilderImpl.CONTROL_FONT);
            // Items flow top to bottom with no gaps and wrap to a new column after 25 rows.
            getPopupMenu().setLayout(new MigLayout("fill, flowy, wrap 25, insets 0, gap 0! 0!", "[]", "[]"));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            // While loading, a translucent grey layer (alpha 60 of 255) is painted over the entry.
            // A copied Graphics is used so the colour change does not leak to other painting.
            if(isLoading){
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(new Color(127, 127, 127, 60));
                g2.fillRect(  0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        }

        @Override
        public void setPopupMenuVisible(boolean b) {
            isActive = b;
            // The first open request of an enabled menu is swallowed. Super is not called, so the
            // popup stays hidden until done() calls this method again with needsLoad already
            // false.
            if(b && isEnabled() && needsLoad && !isLoading) {
                isLoading = true;
                needsLoad = false;
                UIAnimatedIcon ai = new UIAnimatedIcon(loadIcon);
                setIcon(ai);
                // The animated icon is set as the disabled icon too, so it shows even if the menu
                // is disabled during the load.
                setDisabledIcon(ai);
                loadIcon.start(this);
                new LoadWorker(this, lazyAction, f).execute();
            }else {
                super.setPopupMenuVisible(b);
            }
        }

        private final int MAX_ROWS = 25;

        private void updateLayout(int itemCount){
        }

        /**
         * Runs loadLazyActions off the event thread, and done() runs on the event thread. This is
         * an inner class, so setEnabled and setPopupMenuVisible in done() act on the enclosing
         * menu.
         */
        private class LoadWorker extends SwingWorker<List<QueryAction>, Void> {
            private final QueryAction lazyAction;
            private final JMenu parent;
            private final Function<QueryAction, Action> f;

            public LoadWorker(JMenu parent, QueryAction lazyAction, Function<QueryAction, Action> f) {
                this.lazyAction = lazyAction;
                this.parent = parent;
                this.f = f;
            }

            @Override
            protected List<QueryAction> doInBackground() throws Exception {
                return lazyAction.loadLazyActions();
            }

            @Override
            protected void done() {
                try {
                    List<QueryAction> actions = get();
                    // An empty result disables the menu, and because needsLoad is already false
                    // the load is never retried.
                    if(actions.isEmpty()) {
                        setEnabled(false);
                    } else {
                        actions.forEach(a -> {
                            if (a.isLazy()) {
                                // Nested lazy actions become nested lazy menus that share the same
                                // action factory.
                                parent.add(new LazyLoadedMenu(a, f));
                            } else {
                                JMenuItem item = new JMenuItem(f.apply(a));
                                item.setFont(QueryBuilderImpl.CONTROL_FONT);
                                parent.add(item);
                            }
                        });
                        // If the user has moved away, isActive is false and the call just passes
                        // false on to super.
                        setPopupMenuVisible(isActive);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // The failure is rethrown on the event thread, but the finally block still
                    // clears the overlay and restores the icon.
                    setEnabled(false);
                    throw new RuntimeException(ex);
                }finally {
                    isLoading = false;
                    // Stops the load animation, and its callback puts the action's own icon back
                    // in both icon slots.
                    loadIcon.stop(300, e1 -> {
                        setIcon(lazyAction.getIcon());
                        setDisabledIcon(lazyAction.getIcon());
                    });
                }
            }
        }
    }
}
