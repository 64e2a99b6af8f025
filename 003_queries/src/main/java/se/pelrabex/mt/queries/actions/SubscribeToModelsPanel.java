/*
 * Lets the user edit which models in the current workspace one or more subscribers are subscribed
 * to. The checklist is fed by ModelDataSource. It loads every workspace model ID sorted by title,
 * then marks the models the subscribers already hold as selected. When there are several
 * subscribers, models held by only some of them go into partiallySelected, and ModelItemViewer
 * draws those as partially selected. saveChanges works out a new model set for each subscriber on
 * a SwingWorker. It sends the changed sets to the store in one call and hands the changed
 * subscribers to a callback.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.checklist.MultiSelector;
import se.pelrabex.mt.ui.checklist.UIChecklist;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SubscribeToModelsPanel extends JPanel {
    private final MTStore store;
    private final List<MTSubscriber> subscribers;
    /**
     * IDs of models held by some but not all of the subscribers. loadSelectedIDs only adds to this
     * set, and deselecting an item is the only thing that removes from it. Both save paths treat
     * these models as left as they are rather than as chosen.
     */
    private final Set<Long> partiallySelected = new HashSet<>();

    private ModelDataSource dataSource;
    private UIChecklist<Long, MTModelHeader> modelSelector;
    private JPanel subscribersPanel;

    /**
     * initComponents has to run first, because setupModelSelector adds the checklist to
     * subscribersPanel, which initComponents creates.
     */
    public SubscribeToModelsPanel(MTStore store, List<MTSubscriber> subscribers) {
        this.store = store;
        this.subscribers = subscribers;
        initComponents();
        setupModelSelector();
    }

    /**
     * Always accepts, since the panel has nothing to validate.
     */
    public boolean isInputValid() {
        return true;
    }

    /**
     * The background task changes the subscriber objects and the store. done() then passes the
     * changed subscribers to onUpdate, and that list can be empty. A failure in the background
     * surfaces from done() as a RuntimeException.
     */
    public void saveChanges(Shell shell, Consumer<List<Object>> onUpdate) {
        SwingWorker worker = new SwingWorker<List<Object>, Void>() {
            @Override
            protected List<Object> doInBackground() throws Exception {
                // Partially selected items that are still checked are left out here, so they are
                // not applied to every subscriber.
                Set<Long> selected = modelSelector.getSelectedItems().get()
                                             .stream()
                                             .filter(s -> !partiallySelected.contains(s.getID()))
                                             .map(MTModelHeader::getID)
                                             .collect(Collectors.toSet());
                List<Object> updatedEntities = new ArrayList<>();
                Map<Long, Set<Long>> updateMap = new HashMap<>();

                // Keeps subscriptions outside the workspace. Example: the subscriber holds
                // {1,2,9}, the workspace holds {1,2,3} and the user selects {2,3}. inWorkspace is
                // then {1,2}, and the new set is {9} plus {2,3}, which gives {2,3,9}. With one
                // subscriber, partiallySelected stays empty.
                if (isSingleSubscriber()) {
                    MTSubscriber subscriber = subscribers.get(0);
                    Set<Long> inWorkspace = dataSource.getSubscriptionsInWorkspace(subscriber);
                    if (!selected.equals(inWorkspace)) {
                        // keep subscriptions outside the current workspace
                        Set<Long> newModels = new HashSet<>(subscriber.getModels());
                        newModels.removeAll(inWorkspace);
                        newModels.addAll(selected);
                        updateMap.put(subscriber.getId(), newModels);
                        // The subscriber object is updated locally as well as through the store
                        // call below.
                        subscriber.setModels(newModels);
                        updatedEntities.add(subscriber);
                    }
                } else {
                    // Example: A holds {1,2} and B holds {1}, so model 2 is partial. The user
                    // keeps 1 and 2 checked and adds 3, so selected is {1,3}. A becomes
                    // {2}+{1,3}={1,2,3}, and B becomes {}+{1,3}={1,3}.
                    for (MTSubscriber subscriber : subscribers) {
                        Set<Long> currentModels = dataSource.getSubscriptionsInWorkspace(subscriber);
                        // keep partially selected models untouched, then add the fully selected ones
                        Set<Long> newModels = currentModels.stream()
                                                      .filter(s -> partiallySelected.contains(s))
                                                      .collect(Collectors.toSet());
                        newModels.addAll(selected);
                        // Only subscribers whose set actually changes are written and reported.
                        if (!newModels.equals(currentModels)) {
                            updateMap.put(subscriber.getId(), newModels);
                            subscriber.setModels(newModels);
                            updatedEntities.add(subscriber);
                        }
                    }
                }
                // Makes a single store call for all subscribers and skips it when nothing changed.
                if (!updateMap.isEmpty()) {
                    store.getModelStore().updateSubscriptions(updateMap);
                }
                return updatedEntities;
            }

            @Override
            protected void done() {
                try {
                    onUpdate.accept(get());
                } catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        // The progress display is registered before execute() starts the worker.
        shell.showProgress(worker, Babel.getInstance().getString("ModelSubscribersPanel.updating"));
        worker.execute();
    }

    private boolean isSingleSubscriber() {
        return subscribers.size() == 1;
    }

    private void setupModelSelector() {
        dataSource = new ModelDataSource();
        ModelItemViewer viewer = new ModelItemViewer();
        MultiSelector<Long, MTModelHeader> multiSelector =
                new MultiSelector<>(dataSource, viewer,
                        text("SubscribeToModelsPanel.addModels"),
                        new HiDpiIcon(getClass().getResource("/icons/model.png")));
        this.modelSelector = new UIChecklist<>(dataSource, viewer, null, multiSelector, T -> true);
        modelSelector.setSelectedTitle(Babel.getInstance().getString("SubscribeToModelsPanel.subscriptions"));
        modelSelector.setSelectedFilterHint(Babel.getInstance().getString("SubscribeToModelsPanel.filterSubscribers"));
        modelSelector.setNoSelectionText(Babel.getInstance().getString("SubscribeToModelsPanel.emptySelection"));
        modelSelector.setChecklistTitle(Babel.getInstance().getString("SubscribeToModelsPanel.subscriptions"));
        modelSelector.setDisposeOnRemove(false);
        modelSelector.setChecklistFilterVisible(false);
        subscribersPanel.add(modelSelector);
        // Once a partial model is deselected it stops being partial. If the user checks it again,
        // it counts as fully selected and is applied to every subscriber.
        modelSelector.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.DESELECTED) {
                partiallySelected.remove(((MTModelHeader) evt.getItem()).getID());
            }
        });
    }

    private void initComponents() {
        subscribersPanel = new JPanel();
        subscribersPanel.setLayout(new BorderLayout());
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(subscribersPanel, GroupLayout.DEFAULT_SIZE, 545, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(subscribersPanel, GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE));
    }

    /**
     * String.format runs only when params are given, so a text with no params is returned
     * unformatted.
     */
    private String text(String key, Object... params) {
        String s = Babel.getInstance().getString(key);
        return params.length == 0 ? s : String.format(s, params);
    }

    /**
     * Supplies IDs and headers to the checklist. Filtering is done both by a store query
     * (loadFilteredIDs) and locally on titles (filter).
     */
    private class ModelDataSource implements UIChecklistDataSource<Long, MTModelHeader> {
        /**
         * Null until loadAllIDs runs. getSubscriptionsInWorkspace dereferences it, so loadAllIDs
         * must be called first.
         */
        private List<Long> workspaceIds;

        /**
         * Returns the subscriber's model IDs that are also in the loaded workspace list. The
         * result is a new set on each call.
         */
        public Set<Long> getSubscriptionsInWorkspace(MTSubscriber subscriber) {
            return subscriber.getModels()
                           .stream()
                           .filter(workspaceIds::contains)
                           .collect(Collectors.toSet());
        }

        /**
         * Sorts ascending by title in the store's current language and the default locale, and
         * caches the IDs in workspaceIds.
         */
        public List<Long> loadAllIDs() throws Exception {
            MTQueryResult result = store.getCurrentWorkspace()
                                           .createQuery()
                                           .models().selectAll()
                                           .sort(MTQuery.SortColumn.TITLE, true,
                                                   store.getCurrentLanguage(), Locale.getDefault())
                                           .execute();
            return workspaceIds = result.getIDs(MTModel.class);
        }

        /**
         * Example: A holds {1,2} and B holds {1}. The union is {1,2}, and model 2 is missing from
         * B, so it goes into partiallySelected. The workspace subset is recomputed for each
         * subscriber and each model.
         */
        public Set<Long> loadSelectedIDs() throws Exception {
            if (isSingleSubscriber()) {
                return getSubscriptionsInWorkspace(subscribers.get(0));
            }
            Set<Long> selected = subscribers.stream()
                                         .flatMap(m -> getSubscriptionsInWorkspace(m).stream())
                                         .collect(Collectors.toSet());
            // models subscribed by only some of the subscribers are shown as partially selected
            for (long model : selected) {
                if (!subscribers.stream()
                                .allMatch(s -> getSubscriptionsInWorkspace(s).contains(model))) {
                    partiallySelected.add(model);
                }
            }
            return selected;
        }

        /**
         * Matches the pattern through a store query in the current language and ignores the order
         * of the result.
         */
        public Set<Long> loadFilteredIDs(String pattern) throws Exception {
            List<Long> ids = store.getCurrentWorkspace()
                                     .createQuery()
                                     .models().selectAll()
                                     .withPattern(pattern, store.getCurrentLanguage(), false, true)
                                     .execute()
                                     .getIDs(MTModel.class);
            return new HashSet<>(ids);
        }

        @Override
        public boolean filter(MTModelHeader model, String pattern) {
            String title = model.getTitle().toLowerCase();
            return title.contains(pattern.toLowerCase());
        }

        /**
         * The headers come in the order the query's header iterator yields them.
         */
        public List<MTModelHeader> loadItemsFromIDs(List<Long> ids) throws Exception {
            List<MTModelHeader> result = new ArrayList<>();
            store.getCurrentWorkspace()
                    .createQuery()
                    .models()
                    .select(ids)
                    .execute()
                    .getHeaderIterator(MTModel.class)
                    .forEach(result::add);
            return result;
        }

        @Override
        public Long getIDFromItem(MTModelHeader model) {
            return model.getID();
        }
    }

    private class ModelItemViewer implements UIChecklistItemViewer<MTModelHeader> {
        @Override
        public Icon getIcon(MTModelHeader model) {
            // The icon is chosen by the model's type ID.
            return new HiDpiIcon(URLS.createURL("icon:model/24/" + model.getTypeID()));
        }

        @Override
        public String getTitle(MTModelHeader model) {
            return model.getTitle();
        }

        @Override
        public String getTooltip(MTModelHeader model) {
            return getDescription(model);
        }

        @Override
        public String getDescription(MTModelHeader model) {
            // Always empty, so getTooltip is empty too.
            return "";
        }

        @Override
        public boolean isEditable(MTModelHeader model) {
            return false;
        }

        @Override
        public boolean isRemovable(MTModelHeader model) {
            return true;
        }

        @Override
        public boolean isPartiallySelected(MTModelHeader model) {
            // Reads the shared partiallySelected set, so the display follows what loadSelectedIDs
            // and the deselect listener recorded.
            return partiallySelected.contains(model.getID());
        }
    }
}
