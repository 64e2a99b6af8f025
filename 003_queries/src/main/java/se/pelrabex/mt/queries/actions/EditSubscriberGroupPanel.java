/*
 * Swing panel that lets the user name a subscriber group and choose its members, then writes the
 * result to the server. The constructors build the form and a checklist whose data source queries
 * the store's current workspace for users and external subscribers, caching each subscriber it
 * loads. saveChanges reads the name on the calling thread. It then runs a SwingWorker that creates
 * the group or renames the existing one, removes members that are no longer checked, adds newly
 * checked ones and saves. When the worker finishes, the group is handed to the caller's callback.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.store.query.MTSubscriberQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.checklist.MultiSelector;
import se.pelrabex.mt.ui.checklist.UIChecklist;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Panel that is used for creating and editing subscriber groups.
 */
public class EditSubscriberGroupPanel extends JPanel
{
    private final MTStore store;
    private final MTServer server;
    private final boolean newGroup;
    private SubscriberDataSource dataSource;
    private UIChecklist<Long, MTSubscriber> subscriberSelector;
    /**
     * Null until saveChanges creates the group when the panel was opened for a new group; that
     * newly created group is what the callback receives.
     */
    private MTSubscriber group;
    private Set<Long> removedSubscribers;

    /**
     * Creates panel for editing an existing group.
     * 
     * @param group the group that will be changed if user accepts
     * @param store the current store
     */
    public EditSubscriberGroupPanel(MTSubscriber group, MTStore store)
    {        
        // Rejects plain subscribers before any field is set, so an editing panel always wraps a
        // real group.
        if (!group.isGroup())
        {
            throw new IllegalStateException("Subscriber is not a group.");
        }
        
        removedSubscribers = new HashSet<>();
        this.store = store;
        server = store.getServer();
        this.group = group;
        
        this.newGroup = false;
        initComponents();
        Font heading = new Font("SansSerif", Font.BOLD, 15);
        jLabel1.setFont(heading);
        
        // Only the full name is shown, because saveChanges stores the whole name as the first name
        // and clears the last name.
        tfName.setText(group.getFullName().orElse(""));
        
        // Must follow initComponents, since the selector is added to subscribersPanel, which
        // initComponents creates.
        setupSubscriberSelector();
    }

    /**
     * Creates a new panel for creating a new group.
     * 
     * @param store the current store
     */
    public EditSubscriberGroupPanel(MTStore store)
    {        
        this.removedSubscribers = new HashSet<>();
        this.store = store;
        server = store.getServer();
        this.group = null;
        
        this.newGroup = true;
        initComponents();
        // The checklist's selected IDs come from loadSelectedIDs, which returns an empty set while
        // group is null, so a new group starts with no members.
        setupSubscriberSelector();
    }
    
    /**
     * Returns true if data is valid, else false
     */
    public boolean isInputValid()
    {
        return true;
    }
    
    /**
     * Saves changes.
     */
    public void saveChanges(Shell shell, Consumer<MTSubscriber> onUpdate)
    {
        // The text field is read here, on the calling thread, rather than inside doInBackground,
        // where Swing components should not be touched.
        String name = tfName.getText().trim();
        
        // Start progress dialog here and run current code from doInBackground().
        SwingWorker worker = new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                if (newGroup)
                {
                    // The server creates the group immediately; members are added to this returned
                    // object and persisted by the save below.
                    group = server.createSubscriberGroup(name);
                }
                else
                {
                    group.setFirstName(name);
                    // Clearing the last name keeps the full name equal to what was typed, for
                    // example "Sales" rather than "Sales Smith".
                    group.setLastName("");
                }
                
                List<MTSubscriber> selectedSubscribers = subscriberSelector.getSelectedItems().get();

                if (!newGroup)
                {
                    // A member is removed only if its ID matches no selected subscriber and it is
                    // present in the data source cache. A member ID that loadItemsFromIDs never
                    // loaded maps to null, is filtered out, and therefore stays in the group.
                    group.getMembers()
                            .stream()
                            .filter(id -> !(selectedSubscribers
                                    .stream()
                                    .anyMatch(subscriber -> subscriber.getId() == id)))
                            .map(id -> dataSource.getSubscriber(id).orElse(null))
                            .filter(subscriber -> subscriber != null)
                            .forEach(group::removeMember);
                }
                
                // Add all from subscriberSelector that is new (and therefore not present).
                selectedSubscribers
                        .stream()
                        .filter(subscriber -> newGroup || !group.getMembers().contains(subscriber.getId()))                        
                        .forEach(group::addMember);
                
                // Creation, renaming and member changes are all written in this single call, so
                // any failure surfaces in done() through get().
                group.save();
                
                return null;
            }
            
            @Override
            protected void done()
            {
                // done() runs on the event dispatch thread, so the callback can safely update
                // Swing components.
                try
                {
                    get(); // Throws any exception that occurred.
                    onUpdate.accept(group);
                }
                catch (ExecutionException | InterruptedException ex)
                {
                    // A failed save is rethrown unchecked on the event dispatch thread, and
                    // onUpdate is not called.
                    throw new RuntimeException(ex);
                }
            }
        };
        // The progress dialog is attached before execute() so it is tracking the worker from the
        // moment it starts.
        shell.showProgress(worker, Babel.getInstance().getString("EditSubscriberPanel.updatingGroup"));
        worker.execute();
    }

    private void setupSubscriberSelector()
    {
        SubscriberItemViewer viewer = new SubscriberItemViewer();
        
        dataSource = new SubscriberDataSource();
        // The add dialog and the checklist share one viewer and one data source. Subscribers
        // loaded through either one therefore land in the same cache that saveChanges uses to
        // resolve removed members.
        MultiSelector<Long, MTSubscriber> multiSelector = new MultiSelector<>(                                                                                
                dataSource, 
                viewer, 
                text("SubscriberEditor.add"),
                new HiDpiIcon(URLS.createURL("icon:o24/user_earth.png"))
            );
        
        // The final predicate accepts every subscriber, so no loaded item is hidden from the
        // checklist.
        subscriberSelector = new UIChecklist<>(
                dataSource,
                viewer,
                null,
                multiSelector,
                T -> true
            );

        subscriberSelector.setShowSelected(false);
        subscriberSelector.setChecklistFilterVisible(false);
        subscriberSelector.setChecklistTitle(text("EditSubscriberGroupPanel.members"));
        subscriberSelector.setNoSelectionText(text("EditSubscriberGroupPanel.noMembers"));

        subscribersPanel.add(subscriberSelector);
    }
    
    private String text(String key, Object... params)
    {
        String s = Babel.getInstance().getString(key);
        // Formatting happens only when arguments are passed, so a translation containing a literal
        // '%' is returned unchanged when no arguments are supplied.
        return params.length == 0 ? s : String.format(s, params);
    }

    private class SubscriberItemViewer implements UIChecklistItemViewer<MTSubscriber>
    {
        @Override
        public Icon getIcon(MTSubscriber s)
        {                        
            // Users get the single-person icon; every other kind of subscriber gets the same icon
            // as the add button.
            return new HiDpiIcon(URLS.createURL("icon:o24/" + (s.isUser() ? "user.png" : "user_earth.png")));
        }

        @Override
        public String getTitle(MTSubscriber s)
        {
            String name = s.getFullName().orElse("");
            // Falls back to the email address when the name is missing or only whitespace.
            return name.isBlank() ? s.getEmail() : name;
        }

        @Override
        public String getTooltip(MTSubscriber s)
        {
            if (s.isGroup())
            {
                // For a group the tooltip shows its member count followed by a translated word,
                // for example "3 subscribers".
                return String.format("%d %s", s.getMembers().size(), Babel.getInstance().getString("EditSubscriberGroupPanel.subscribers"));
            }
            
            return s.getEmail();
        }

        @Override
        public String getDescription(MTSubscriber s)
        {
            String name = s.getFullName().orElse("");
            // The email is shown as a description only when the title is a name, so the address
            // never appears twice.
            return name.isBlank() ? "" : s.getEmail();
        }

        @Override
        public boolean isEditable(MTSubscriber s)
        {
            // Members can only be checked, unchecked or removed here, never edited in place.
            return false; 
        }

        @Override
        public boolean isRemovable(MTSubscriber s)
        {
            return true;
        }
    }
    
    private class SubscriberDataSource implements UIChecklistDataSource<Long, MTSubscriber>
    {
        /**
         * Filled only by loadItemsFromIDs and keyed by subscriber ID; getSubscriber returns empty
         * for any ID not loaded yet.
         */
        private final Map<Long, MTSubscriber> subscribers = new HashMap<>();

        public Optional<MTSubscriber> getSubscriber(long id)
        {
            return Optional.ofNullable(subscribers.get(id));
        }

        public List<Long> loadAllIDs() throws Exception
        {
            // Only the user and external types are requested, so groups are never offered as
            // members.
            MTQueryResult result = store
                    .getCurrentWorkspace()
                    .createQuery()
                    .subscribers()
                    .selectAll()
                    .withSubscriberTypes(Arrays.asList(MTSubscriberQuery.SubscriberType.USER, MTSubscriberQuery.SubscriberType.EXTERNAL))
                    .sort(MTQuery.SortColumn.TITLE_OR_EMAIL, true, store.getCurrentLanguage(), Locale.getDefault())
                    .execute();
            
            return result.getIDs(MTSubscriber.class);
        }

        public Set<Long> loadSelectedIDs() throws Exception
        {
            if (group == null)
            {
                return new HashSet<>();
            }
            
            // The set is copied from the group's member list, so the checklist's starting
            // selection is detached from it.
            return group.getMembers().stream().collect(Collectors.toSet());
        }

        public Set<Long> loadFilteredIDs(String pattern) throws Exception
        {
            // Searching is done by the server against the pattern, under the same user and
            // external type restriction as loadAllIDs.
            List<Long> ids = store.getCurrentWorkspace()
                    .createQuery()
                    .subscribers()
                    .selectAll()
                    .withSubscriberTypes(Arrays.asList(MTSubscriberQuery.SubscriberType.USER, MTSubscriberQuery.SubscriberType.EXTERNAL))
                    .withPattern(pattern, store.getCurrentLanguage(), false, true)
                    .execute()
                    .getIDs(MTSubscriber.class);
            
            return new HashSet<>(ids);
        }
        
        @Override
        public boolean filter(MTSubscriber subscriber, String pattern)
        {
            String name = subscriber.getFullName().orElse("").toLowerCase();            
            // This local filter is case-insensitive and checks the full name only. A subscriber
            // with no name therefore matches only an empty pattern, and an email address is never
            // matched.
            return name.contains(pattern.toLowerCase());
        }

        public List<MTSubscriber> loadItemsFromIDs(List<Long> ids) throws Exception
        {
            List<MTSubscriber> result = new ArrayList<>();
            // Each fetched subscriber is both cached and returned. This is what later lets
            // saveChanges turn member IDs back into subscriber objects.
            store.getCurrentWorkspace().createQuery().subscribers().select(ids).execute().getIterator(MTSubscriber.class).forEach(subscriber ->
            {
                subscribers.put(subscriber.getId(), subscriber);
                result.add(subscriber);
            });

            return result;
        }
        
        @Override
        public Long getIDFromItem(MTSubscriber subscriber)
        {
            return subscriber.getId();
        }
    }

    private void initComponents() {

        jLabel1 = new JLabel();
        tfName = new JTextField();
        subscribersPanel = new JPanel();

        jLabel1.setText(Babel.getInstance().getString("EditSubscriberPanel.name"));

        tfName.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); // NOI18N

        // BorderLayout makes the checklist added in setupSubscriberSelector fill this panel.
        subscribersPanel.setLayout(new java.awt.BorderLayout());

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The label, the name field and the member panel share one column, with the member panel
        // stretching horizontally to fill the dialog.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tfName)
                    .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 424, Short.MAX_VALUE)
                    .addComponent(subscribersPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The label and the name field keep their preferred heights, while the member panel,
        // starting at 432 pixels, absorbs any extra vertical space.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tfName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(subscribersPanel, GroupLayout.DEFAULT_SIZE, 432, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    // Variables declaration - do not modify
    private JLabel jLabel1;
    private JPanel subscribersPanel;
    private JTextField tfName;
    // End of variables declaration
}
