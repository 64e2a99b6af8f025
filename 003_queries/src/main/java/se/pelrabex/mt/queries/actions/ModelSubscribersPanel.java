/*
 * A Swing panel for editing which subscribers belong to one or more models, using a checklist
 * backed by a data source that queries the current workspace. When several models are edited
 * together, a subscriber found in some but not all of them is tracked as partially selected and
 * kept as it was in each model unless the user checks or unchecks it. saveChanges builds the new
 * subscriber set for each model on a background SwingWorker, sends every changed model to the
 * model store in one call, then hands the changed models to a callback. The checklist, its editor
 * and the item viewer all read the same shared set of partially selected IDs.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.apache.commons.validator.routines.EmailValidator;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.checklist.BrowserWorkflowChecklist;
import se.pelrabex.mt.ui.checklist.MultiSelector;
import se.pelrabex.mt.ui.checklist.UIChecklistBasicEditor;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistEditor;
import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ModelSubscribersPanel extends JPanel {

    private final MTStore store;
    private final List<MTModel> models;
    /**
     * IDs of subscribers present in at least one edited model but not in all of them.
     * loadSelectedIDs fills it, and the item listener removes an ID once the user checks or
     * unchecks that subscriber, so that subscriber is then applied the same way to every model.
     */
    private final Set<Long> partiallySelected = new HashSet<>();

    private SubscriberDataSource dataSource;
    private BrowserWorkflowChecklist<Long, MTSubscriber> subscriberSelector;
    private JPanel subscribersPanel;

    /**
     * Creates new form ModelSubscribersPanel
     *
     * @param store store,
     * @param models models to edit its subscribers.
     */
    public ModelSubscribersPanel(MTStore store, List<MTModel> models) {
        this.store = store;
        this.models = models;
        // Must run before setupSubscriberSelector, which adds the checklist to subscribersPanel,
        // and that panel is created here.
        initComponents();
        setupSubscriberSelector();
    }

    /**
     * Gets whether user input is valid.
     *
     * @return true if user input is valid.
     */
    public boolean isInputValid() {
        // The panel checks nothing itself; e-mail input is validated inside the subscriber editor
        // fields.
        return true;
    }

    /**
     * Saves changes made.
     *
     * @param shell the shell to show progress.
     * @param onUpdate action to execute when changes saved successfully. The
     * action receives list of updated entities.
     */
    public void saveChanges(Shell shell, Consumer<List<Object>> onUpdate) {
        SwingWorker<List<Object>, Void> worker = new SwingWorker<List<Object>, Void>() {

            @Override
            protected List<Object> doInBackground() throws Exception {
                // Partially selected subscribers are left out so they keep their per-model state.
                // For example, with models A {x,y} and B {x}, y is partial. Left untouched, the
                // selection is {x}, so A becomes {y}+{x}, which is unchanged. If y is unchecked,
                // it leaves the partial set, so A becomes {x}. If y is checked, the selection is
                // {x,y} and B gains y.
                Set<MTSubscriber> selectedSubscribers = subscriberSelector.getSelectedItems().get().stream()
                        .filter(s -> !partiallySelected.contains(s.getId()))
                        .collect(Collectors.toSet());
                List<Object> updatedEntities = new ArrayList<>();
                Map<MTModelHeader, Set<MTSubscriber>> updateMap = new HashMap<>();                
                if (isSingleModel()) {                                        
                    MTModel model = models.get(0);
                    // Compared as sets, so order does not matter and an unchanged model is neither
                    // stored nor reported. In this branch partiallySelected stays empty, because
                    // loadSelectedIDs returns before filling it.
                    if (!selectedSubscribers.equals(new HashSet<>(model.getSubscribers()))) {
                        updateMap.put(model, selectedSubscribers);
                        // The in-memory model is updated too, so the entities passed to onUpdate
                        // carry the new subscribers.
                        model.setSubscribers(selectedSubscribers);
                        updatedEntities.add(model);
                    }
                } else {
                    for (MTModel model : models) {
                        Set<MTSubscriber> currentModelSubscribers = new HashSet<>(model.getSubscribers());
                        // Starts from the partial subscribers this model already has, then adds
                        // the uniform selection on the next line.
                        Set<MTSubscriber> newModelSubscribers = model.getSubscribers().stream()
                                .filter(s -> partiallySelected.contains(s.getId()))
                                .collect(Collectors.toSet());
                        newModelSubscribers.addAll(selectedSubscribers);
                        if (!newModelSubscribers.equals(currentModelSubscribers)) {
                            updateMap.put(model, newModelSubscribers);
                            model.setSubscribers(newModelSubscribers);
                            updatedEntities.add(model);
                        }
                    }
                }
                // All changed models go to the store in one call, which is skipped when nothing
                // changed. onUpdate still runs then, with an empty list.
                if (!updateMap.isEmpty()) {
                    store.getModelStore().setSubscribers(updateMap);
                }
                return updatedEntities;
            }                        

            @Override
            protected void done() {
                try {
                    // This will throw an exception if the job's execution failed.
                    onUpdate.accept(get());
                } catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        // The worker is registered with the shell's progress display before it starts.
        shell.showProgress(worker, Babel.getInstance().getString("ModelSubscribersPanel.updating"));
        worker.execute();
    }

    private boolean isSingleModel() {
        return models.size() == 1;
    }

    private void setupSubscriberSelector() {
        dataSource = new SubscriberDataSource();
        SubscriberItemViewer viewer = new SubscriberItemViewer();
        // The multi-selector shares the data source and viewer with the checklist, so both read
        // partial state from the same set.
        MultiSelector<Long, MTSubscriber> multiSelector = new MultiSelector<>(dataSource, viewer,
                text("ModelSubscribersPanel.addSubscribersMultiple"), new HiDpiIcon(getClass().getResource("/icons/user.png")));
        subscriberSelector = new BrowserWorkflowChecklist<>(dataSource, viewer, createSubscriberEditor(), multiSelector, T -> true);
        subscriberSelector.setChecklistTitle(text("ModelSubscribersPanel.ChecklistTitle"));
        subscriberSelector.setSelectedFilterHint(text("ModelSubscribersPanel.filterSubscribers"));
        subscriberSelector.setDisposeOnRemove(false);                              
        subscriberSelector.setChecklistFilterHint(text("ModelSubscribersPanel.filterSubscribersAll"));
        subscriberSelector.setNoSelectionText(text("ModelSubscribersPanel.emptySelection"));                
        subscriberSelector.setChecklistFilterVisible(false);        
        subscriberSelector.putClientProperty("changed", false);        
        subscribersPanel.add(subscriberSelector);
        // Both branches do the same thing. Any explicit check or uncheck ends the subscriber's
        // partial state, and the multi-selector is reloaded so its display matches the new state.
        subscriberSelector.addItemListener(evt -> {                                         
            if (evt.getStateChange() == ItemEvent.DESELECTED) {
                partiallySelected.remove(((MTSubscriber) evt.getItem()).getId());
                multiSelector.load();
            }
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                partiallySelected.remove(((MTSubscriber) evt.getItem()).getId());
                multiSelector.load();
            }
        });
    }

    private UIChecklistEditor<MTSubscriber> createSubscriberEditor() {
        return new UIChecklistBasicEditor<MTSubscriber>() {
            @Override
            public List<Field<MTSubscriber>> getFields(Optional<MTSubscriber> value) {
                return Arrays.asList(
                        new Field<>("email", text("SubscriberEditor.email"), 
                                value.map(MTSubscriber::getEmail).orElse(""), 
                                (subscriber, email) -> subscriber.setEmail(email), 
                                email -> isEmailValid(email)),
                        new Field<>("firstName", text("SubscriberEditor.firstName"), 
                                value.flatMap(MTSubscriber::getFirstName).orElse(""), 
                                (subscriber, firstName) -> subscriber.setFirstName(firstName), 
                                name -> true),
                        new Field<>("lastName", text("SubscriberEditor.lastName"), 
                                value.flatMap(MTSubscriber::getLastName).orElse(""), 
                                (subscriber, lastName) -> subscriber.setLastName(lastName), 
                                name -> true)
                        );
            }

            @Override
            public Optional<Future<MTSubscriber>> onOk() {
                // Edits the current entity if there is one; otherwise a new subscriber with an
                // empty e-mail is created and then filled from the fields.
                MTSubscriber subscriber = getEntity().orElse(store.getServer().createSubscriber(""));                
                // When updateValues returns false, nothing is saved and an empty Optional is
                // returned. Otherwise the save runs off the event thread and the returned future
                // yields the saved subscriber.
                if (updateValues(subscriber)) {
                    SwingWorker<MTSubscriber, Void> worker = new SwingWorker<MTSubscriber, Void>() {
                        @Override
                        protected MTSubscriber doInBackground() throws Exception {
                            subscriber.save();
                            return subscriber;
                        }
                    };
                    worker.execute();
                    return Optional.of(worker);
                }
                return Optional.empty();
            }

            private boolean isEmailValid(String email) {
                // The flags disallow local addresses such as user@localhost and addresses that end
                // in a bare top-level domain.
                EmailValidator validator = EmailValidator.getInstance(false, false);
                return validator.isValid(email);
            }

            @Override
            public boolean isCreatable() {            
                return true;
            }

            @Override
            public String getCreateText() {            
                return text("SubscriberEditor.create");
            }        
        };
    }

    private Predicate<MTSubscriber> createRemover() {
        // Asks for confirmation using group or subscriber texts, formatted with the full name. On
        // yes, the removal starts in the background and true is returned at once, before the
        // removal has finished.
        return subscriber -> {
            int result = JOptionPane.showConfirmDialog(
                    this,
                    text(subscriber.isGroup() 
                            ? "GroupEditor.removeMsg" : "SubscriberEditor.removeMsg", subscriber.getFullName().get()),
                    text(subscriber.isGroup() ? "GroupEditor.removeTitle" : "SubscriberEditor.removeTitle"),     
                    JOptionPane.YES_NO_OPTION);            
            if (result == JOptionPane.YES_OPTION) {
                SwingWorker<Void, Void> worker = new SwingWorker<Void,Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        subscriber.remove();
                        return null;
                    }               
                };
                worker.execute();                
                return true;                
            }
            return false;
        };
    }

    /**
     * Feeds the checklist: all subscriber IDs, the IDs preselected from the models, filtered IDs
     * and item lookups, all from queries on the current workspace.
     */
    private class SubscriberDataSource implements UIChecklistDataSource<Long, MTSubscriber> {

        @Override
        public List<Long> loadAllIDs() throws Exception {        
            // Every subscriber in the workspace, sorted by title or e-mail using the current store
            // language and the default locale.
            MTQueryResult result = store.getCurrentWorkspace().createQuery().subscribers()
                        .selectAll().sort(MTQuery.SortColumn.TITLE_OR_EMAIL, 
                                true, store.getCurrentLanguage(), Locale.getDefault()).execute();        
            return result.getIDs(MTSubscriber.class);
        }     

        @Override
        public Set<Long> loadSelectedIDs() throws Exception {            
            if (isSingleModel()) {            
                // Sorted by full name, ignoring case, when both subscribers have one; otherwise by
                // e-mail. The LinkedHashSet keeps that order for display.
                return models.get(0).getSubscribers().stream()
                        .sorted((o1,o2) -> {
                            if (o1.getFullName().isPresent() && o2.getFullName().isPresent()) {
                                return o1.getFullName().get().compareToIgnoreCase(o2.getFullName().get());
                            } 
                            return o1.getEmail().compareToIgnoreCase(o2.getEmail());                        
                        })
                        .map(MTSubscriber::getId)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            }            
            // With several models, the preselection is the union of all their subscribers. A
            // subscriber missing from any model, such as y in A {x,y} and B {x}, is added to
            // partiallySelected.
            Set<MTSubscriber> selected = models.stream()
                    .flatMap(m -> m.getSubscribers()
                            .stream()).collect(Collectors.toSet());            
            for(MTSubscriber subscriber : selected) {
                if (!models.stream().allMatch(m -> m.getSubscribers().contains(subscriber))) {
                    partiallySelected.add(subscriber.getId());
                }
            }
            // Loads the partial subscribers as items so the checklist can draw them in the partial
            // state.
            subscriberSelector.setPartiallySelected(dataSource.loadItemsFromIDs(new ArrayList<>(partiallySelected)));
            return selected.stream()
                    .sorted((o1,o2) -> {
                        if (o1.getFullName().isPresent() && o2.getFullName().isPresent()) {
                            return o1.getFullName().get().compareToIgnoreCase(o2.getFullName().get());
                        } 
                        return o1.getEmail().compareToIgnoreCase(o2.getEmail());
                    })
                    .map(MTSubscriber::getId)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        @Override
        public Set<Long> loadFilteredIDs(String pattern) throws Exception {        
            // Pattern matching done by the workspace query, as opposed to the in-memory filter
            // below.
            List<Long> ids = store.getCurrentWorkspace().createQuery().subscribers().selectAll().withPattern(
                pattern, store.getCurrentLanguage(), false, true).execute().getIDs(MTSubscriber.class);
            return new HashSet<>(ids);
        }    

        @Override
        public boolean filter(MTSubscriber subscriber, String pattern) {   
            String nameAndEmail = subscriber.getFullName().orElse("").toLowerCase();
            if (!subscriber.isGroup()) {
                nameAndEmail += subscriber.getEmail().toLowerCase();
            }
            return nameAndEmail.contains(pattern.toLowerCase());     
        }

        @Override
        public List<MTSubscriber> loadItemsFromIDs(List<Long> ids) throws Exception {
            List<MTSubscriber> result = new ArrayList<>();
            // Fetches the subscribers for the given IDs in one query; the result follows the
            // query's iteration order.
            store.getCurrentWorkspace().createQuery().subscribers().select(ids).execute().getIterator(MTSubscriber.class)
                    .forEach(result::add);
            return result;
        }
        
        @Override
        public Long getIDFromItem(MTSubscriber subscriber) {
            return subscriber.getId();
        }

        @Override
        public boolean isPartiallySelected(Long id) {
            return partiallySelected.contains(id);
        }
    }

    private class SubscriberItemViewer implements UIChecklistItemViewer<MTSubscriber> {

        @Override
        public Icon getIcon(MTSubscriber s) {
            // Groups, users and all other subscribers each get their own icon.
            if (s.isGroup()) {                
                return new HiDpiIcon(URLS.createURL("icon:o24/users_relation.png"));                
            } else if (s.isUser()) {
                return new HiDpiIcon(URLS.createURL("icon:o24/user.png"));                
            }
            return new HiDpiIcon(URLS.createURL("icon:o24/user_earth.png"));                            
        }

        @Override
        public String getTitle(MTSubscriber s) {
            // Groups show their name, or an empty string. Others show their name, or the e-mail
            // when the name is blank.
            if (s.isGroup()) {                
                return s.getFullName().orElse("");
            } 
            String name = s.getFullName().orElse("");
            return name.isBlank() ? s.getEmail() : name;                                    
        }

        @Override
        public String getTooltip(MTSubscriber s) {
            if (s.isGroup()) {
                // For a group, the member count followed by the localized word, e.g. "3
                // subscribers".
                return String.format("%d %s", s.getMembers().size(), Babel.getInstance().getString("ModelSubscribersPanel.subscribers"));
            }
            return s.getEmail();
        }

        @Override
        public String getDescription(MTSubscriber s) {
            if (s.isGroup()) {
                return "";
            }
            String name = s.getFullName().orElse("");
            // The e-mail appears as a description only when the name is the title, so a nameless
            // subscriber does not show its e-mail twice.
            return name.isBlank() ? "" : s.getEmail();
        }

        @Override
        public boolean isEditable(MTSubscriber s) {            
            // Only subscribers that are not users can be edited.
            return !s.isUser();
        }

        @Override
        public boolean isRemovable(MTSubscriber s) {
            return true;
        }

        @Override
        public boolean isPartiallySelected(MTSubscriber item) {
            return partiallySelected.contains(item.getId());
        }
    }

    private String text(String key, Object... params) {
        String s = Babel.getInstance().getString(key);
        // Without parameters the localized string is returned unformatted, so a '%' in it is not
        // treated as a format specifier.
        return params.length == 0 ? s : String.format(s, params);        
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        subscribersPanel = new JPanel();

        // BorderLayout lets the single checklist added in setupSubscriberSelector fill the whole
        // panel.
        subscribersPanel.setLayout(new BorderLayout());

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The inner panel stretches without limit in both directions, with a preferred size of 545
        // by 498.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(subscribersPanel, GroupLayout.DEFAULT_SIZE, 545, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(subscribersPanel, GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents
}
