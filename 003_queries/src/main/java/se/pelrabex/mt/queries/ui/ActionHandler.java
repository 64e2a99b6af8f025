/*
 * Builds the query result toolbar and the action popup from the QueryActions that providers offer
 * for the current result and selection. A supplier created once in the constructor asks the
 * providers afresh on every call, applies the result panel's optional priority filter and inserts
 * a rename action; both showActions and updateActions read from it. updateActions clears the
 * toolbar and the panel's shortcut maps, then adds high, normal and low priority toolbar buttons
 * in that order and binds each action's shortcut in the panel. Button presses and popup choices
 * all end in QueryAction.performAction, with an error handler for the clicked point.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.Priority;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.QueryAction;
import se.pelrabex.mt.queries.actions.ActionPopup;
import se.pelrabex.mt.queries.actions.CreateAction;
import se.pelrabex.mt.queries.actions.CustomPriorityQueryAction;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ActionHandler {

    /**
     * Used only to check whether the current workspace is locked before the rename action is
     * offered.
     */
    private final MTStore store;

    private final QueryResultPanel resultPanel;

    private final UIToolBar toolbar;

    private final Supplier<List<List<QueryAction>>> actionSupplier;

    /**
     * The normal and low priority toolbar actions from the last updateActions call; each call
     * replaces the list rather than adding to it.
     */
    private List<QueryAction> lowPrioActions = new ArrayList<>();

    public ActionHandler(MTStore store, QueryResultPanel resultPanel, UIToolBar toolbar,
            Supplier<List<MTQueryActionProvider>> actionProviders) {
        this.store = store;
        this.resultPanel = resultPanel;
        this.toolbar = toolbar;
        this.actionSupplier = createActionSupplier(actionProviders);
    }

    public void showActions(JComponent invoker, Point p) {
        // The chosen action runs at the popup's point, with the panel's error handler for that
        // point.
        new ActionPopup(actionSupplier, resultPanel.getErrorHandler(invoker, p), query -> {
            performAction(query, invoker, p);
        }).show(invoker, p, true);
    }

    public static void addActionsToToolbar(UIToolBar tb, List<QueryAction> actions, JPanel panel) {
        // Buttons added here get a null error handler. Shortcuts are bound only when panel is not
        // null.
        actions.forEach(a -> addButtonLeft(tb, a, (invoker, p) -> null, panel));
    }

    public void updateActions() {
        // Clearing both maps first drops the shortcuts of actions that are no longer offered;
        // addButtonLeft then binds again, by name, those that are still present.
        toolbar.removeAll();
        resultPanel.getActionMap().clear();
        resultPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).clear();
        // Asking the supplier here reflects the current selection, so this must be called again
        // whenever the selection or the providers change. Lazy actions never get a toolbar button.
        List<List<QueryAction>> allActions = actionSupplier.get();
        //high
        allActions.stream().flatMap(group -> group.stream()).filter(QueryAction::isToolbarAction)
                .filter(action -> action.getPriority() == Priority.HIGH && !action.isLazy())
                .forEach(action -> addButtonLeft(toolbar, action, resultPanel));
        //normal and low
        lowPrioActions = Stream.concat(allActions.stream().flatMap(group -> group.stream())
                .filter(action -> action.getPriority() == Priority.NORMAL && !action.isLazy()),
                allActions.stream().flatMap(group -> group.stream())
                        .filter(action -> action.getPriority() == Priority.LOW && !action.isLazy()))
                .filter(QueryAction::isToolbarAction)
                .collect(Collectors.toList());
        // Normal actions come before low ones, and each keeps provider and group order; for
        // example [low A, normal B] gives B, then A.
        if (!lowPrioActions.isEmpty()) {
            lowPrioActions.forEach(action -> addButtonLeft(toolbar, action, resultPanel));
        }
        // The components changed after layout, so revalidate and repaint are needed for the
        // toolbar to show the new buttons.
        toolbar.revalidate();
        toolbar.repaint();
    }
    
    public static int getDefaultWidth(UIToolBar toolbar) {
        // Sums the preferred widths of components whose "hiddenByDefault" client property is not
        // TRUE, then adds the left and right insets. For example, buttons of 24, 24 and a hidden
        // 30 with insets 2 and 2 give 52. Every component must be a JComponent for the cast.
        return Stream.of(toolbar.getComponents())
                .filter(comp -> {
                    Boolean hidden = (Boolean) ((JComponent) comp).getClientProperty("hiddenByDefault");
                    return hidden == null || !hidden;
                })
                .reduce(0, (prev, comp) -> comp.getPreferredSize().width + prev, (f, s) -> f)
                + toolbar.getInsets().left + toolbar.getInsets().right;
    }

    private JButton addButtonLeft(UIToolBar tb, QueryAction action, JPanel panel) {
        return addButtonLeft(tb, action, (invoker, p) -> resultPanel.getErrorHandler(invoker, p), panel);
    }

    private static JButton addButtonLeft(UIToolBar tb, QueryAction action,
            BiFunction<Component, Point, MTRemoteChangeHandler> errorHandlerFunction, JPanel panel) {
        Action a = createSwingAction(action, errorHandlerFunction);
        // The button is stored on the Action as "invoker" so that actionPerformed can place the
        // action at that button, even when the shortcut key triggers it.
        JButton button = tb.addLeft(a);
        a.putValue("invoker", button);
        if (action.getShortCut() != null && panel != null) {
            // The action's name is the ActionMap key, so two actions with the same name share one
            // binding and the later one wins.
            panel.getActionMap().put(action.getName(), a);
            panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .put(action.getShortCut(), action.getName());
        }
        return button;
    }

    private static Action createSwingAction(QueryAction action, BiFunction<Component, Point,
            MTRemoteChangeHandler> errorHandlerFunction) {
        // The button shows only the icon, with the name as tooltip. isEnabled is read once here,
        // so the enabled state changes only when updateActions rebuilds the buttons.
        return new AbstractAction("", action.getIcon()) {

            {
                boolean enabled = action.isEnabled();
                setEnabled(enabled);
                putValue(AbstractAction.SHORT_DESCRIPTION, action.getName());
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                JButton button = (JButton) getValue("invoker");
                // The point is the button's bottom centre, e.g. (12, 24) for a 24 by 24 button, so
                // anything the action shows opens just below it.
                Point p = new Point(button.getWidth() / 2, button.getHeight());
                performAction(action, errorHandlerFunction.apply(button, p), button, p);
            }
        };
    }

    private void performAction(QueryAction action, Component invoker, Point p) {
        performAction(action, resultPanel.getErrorHandler(invoker, p), invoker, p);
    }

    private static void performAction(QueryAction action, MTRemoteChangeHandler errorHandler,
            Component invoker, Point p) {
        action.performAction(invoker, p, errorHandler);
    }

    private Supplier<List<List<QueryAction>>> createActionSupplier(Supplier<List<MTQueryActionProvider>> actionProviders) {
        return () -> {
            // Providers are sorted by natural order and each returns groups of actions. Empty
            // results are dropped, and the remaining groups are appended whole.
            List<List<QueryAction>> result = new ArrayList<>();
            // Only a QueryResultModel gets actions; any other model yields an empty list, which
            // leaves no buttons and an empty popup.
            if (resultPanel.getModel() instanceof QueryResultModel) {
                //alter priority
                actionProviders.get().stream().sorted()
                        .map(provider -> provider.getActions(resultPanel.createSupport(), resultPanel.getSelectedValues()))
                        .filter(actions -> !actions.isEmpty())
                        .map(providerActions -> resultPanel.getPriorityFilter()
                                .map(filter -> {
                                    // Each action is wrapped in a CustomPriorityQueryAction that
                                    // carries the filter's priority, and the group structure is
                                    // kept. Without a filter, the provider's groups are used as
                                    // they are.
                                    List<List<QueryAction>> filtered = new ArrayList<>();
                                    providerActions.stream()
                                            .forEach(actions -> filtered.add(actions.stream()
                                                    .map(action -> new CustomPriorityQueryAction(action, filter.getPriority(action)))
                                                    .collect(Collectors.toList())));
                                    return filtered;
                                }).orElse(providerActions))
                        .forEach(result::addAll);
                //add rename action after the leading create actions
                if (!store.getCurrentWorkspace().isLocked()
                        && ((QueryResultModel) resultPanel.getModel()).isTitleEditable(Optional.empty())) {
                    if (result.isEmpty()) {
                        // With no groups at all, rename forms a group on its own. Arrays.asList
                        // gives a fixed-size list.
                        result.add(Arrays.asList(createRenameAction()));
                    } else {
                        int index = 0;
                        List<QueryAction> addTo = result.get(0);
                        // Skips the leading CreateAction entries; for example [Create, Create,
                        // Delete] gives index 2 and yields [Create, Create, Rename, Delete]. The
                        // first group must accept add, otherwise UnsupportedOperationException is
                        // thrown.
                        for (; addTo.size() > index && addTo.get(index) instanceof CreateAction; index++);
                        addTo.add(index, createRenameAction());
                    }
                }
                return result;
            }
            return new ArrayList<>();
        };
    }

    private QueryAction<Object> createRenameAction() {
        return new QueryAction<Object>() {

            @Override
            public String getName() {
                return Babel.getInstance().getString("ActionHandler.editTitle");
            }

            @Override
            public Icon getIcon() {
                return new HiDpiIcon(URLS.createURL("icon:t24/font_edit.png"));
            }

            @Override
            public KeyStroke getShortCut() {
                return KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
            }

            @Override
            public boolean isEnabled() {
                // Enabled only when a single value is selected and the model allows editing its
                // title.
                return resultPanel.getSelectedValues().size() == 1
                        && resultPanel.getModel() instanceof QueryResultModel
                        && ((QueryResultModel) resultPanel.getModel())
                                .isTitleEditable(Optional.of(resultPanel.getSelectedValues().get(0)));
            }

            @Override
            public void performAction(Component c, Point p, MTRemoteChangeHandler errorHandler) {
                // The point and error handler are unused; the panel handles the title edit itself.
                resultPanel.editTitle();
            }

            @Override
            public Priority getPriority() {
                // HIGH puts it among the first toolbar buttons when it is a toolbar action.
                return Priority.HIGH;
            }
        };
    }
}
