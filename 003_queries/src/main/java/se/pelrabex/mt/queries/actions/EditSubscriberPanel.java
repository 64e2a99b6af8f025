/*
 * Swing form that creates a subscriber or edits an existing one that is not a group, with email,
 * first name and last name fields and a checklist of group memberships backed by workspace
 * queries. The constructors build the components, attach the email listener and then set up the
 * group selector, in that order, because each later step uses fields created by the earlier ones.
 * isInputValid marks a bad email in red, and saveChanges does not call it itself. saveChanges
 * writes the subscriber and its group changes on a SwingWorker and hands the saved subscriber to a
 * callback. The inner GroupDataSource caches every group it loads, and saveChanges looks groups up
 * in that cache when it removes memberships.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.validator.routines.EmailValidator;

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
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class EditSubscriberPanel
   extends javax.swing.JPanel {

   private final MTStore store;
   private final MTServer server;
   /**
    * True only when built by the store-only constructor. In saveChanges it decides whether a
    * subscriber is created and whether memberships are removed.
    */
   private final boolean newSubscriber;
   /**
    * Assigned in setupGroupSelector and kept so saveChanges can look up loaded groups by id
    * through getGroup.
    */
   private GroupDataSource dataSource;
   private UIChecklist<Long,MTSubscriber> groupSelector;

   /**
    * Null for a new subscriber until the background save creates one. done() then passes that
    * object to the callback.
    */
   private MTSubscriber subscriber;
   /**
    * Set false by a failed email check and set back to true by the next edit of the email field.
    */
   private boolean inputValid = true;
   private Set<Long> removedGroups = new HashSet<>();

   /**
    * Fields start empty with their default fonts. No groups start selected, because
    * loadSelectedIDs returns an empty set while subscriber is null.
    */
   public EditSubscriberPanel(MTStore store) {
      this.store = store;
      this.server = store.getServer();
      this.subscriber = null;
      this.newSubscriber = true;
      initComponents();
      initListeners();
      setupGroupSelector();
   }
   
   public EditSubscriberPanel(MTSubscriber subscriber, MTStore store) {
      // A group throws here before any component is built.
      if (subscriber.isGroup())
         throw new IllegalStateException("Subscriber is a group.");
      this.store = store;
      this.server = store.getServer();
      this.subscriber = subscriber;
      this.newSubscriber = false;
      initComponents();

      // Only the edit form gets bold 15-point labels.
      Font font = new Font("SansSerif", Font.BOLD, 15);
      jLabel1.setFont(font);
      jLabel2.setFont(font);
      jLabel3.setFont(font);
      
      tfEmail.setText(subscriber.getEmail());
      tfFirstName.setText(subscriber.getFirstName().orElse(""));
      tfLastName.setText(subscriber.getLastName().orElse(""));
      // For a user the three fields are read-only, but group memberships can still be changed.
      if (subscriber.isUser()) {
         tfEmail.setEnabled(false);
         tfFirstName.setEnabled(false);
         tfLastName.setEnabled(false);
      }
      initListeners();
      setupGroupSelector();
   }
   
   public boolean isInputValid() {
      // The trimmed text is checked, which is the same value saveChanges stores. On failure the
      // label gets an error note and the field turns red and takes focus. The flag then stays
      // false until the email is edited.
      var emailValidator = EmailValidator.getInstance(false,false);
      if (!emailValidator.isValid(tfEmail.getText().trim())) {
         jLabel1.setText(String.format("<html>%s <i><b>(%s)</b></i>",
         Babel.getInstance().getString("EditSubscriberPanel.email"),
         Babel.getInstance().getString("EditSubscriberPanel.emailValidationError")
         ));
         tfEmail.setBackground(UIColorScheme.PELRABEX_RED_LIGHT);
         tfEmail.requestFocus();
         this.inputValid =false;
      }
      // When the email passes, the flag is returned as it was last left. That is true unless an
      // earlier failure has not yet been cleared by an edit.
      return this.inputValid;
   }
   
   public void saveChanges(Shell shell, Consumer<MTSubscriber> onUpdate) {   
      // Text is read on the calling thread before the worker runs. The email is trimmed but the
      // names are not, so a name of only spaces is stored as null below, while other names keep
      // their spaces.
      String email = tfEmail.getText().trim();
      String firstName = tfFirstName.getText();
      String lastName = tfLastName.getText();
      
      SwingWorker worker = new SwingWorker<Integer,Void>() {

         // DUPLICATE stops the save before anything is written. CREATED and UPDATED both lead to
         // the callback.
         static final int CREATED = 0;
         static final int DUPLICATE = 1;
         static final int UPDATED = 2;
         
         @Override
         protected Integer doInBackground() throws Exception {
            // Email and names are written only when creating or when the existing subscriber is
            // external. For any other existing subscriber only its group memberships change.
            if (subscriber == null || subscriber.isExternal()) {
               // For a new subscriber, any existing match on the email blocks the save. For an
               // existing one, only a match with a different id blocks it, so saving with an
               // unchanged email passes.
               MTSubscriber duplicate = server.findSubscriber(email);
               if ((newSubscriber && duplicate != null) ||
                  (!newSubscriber && duplicate != null && 
                     duplicate.getId()!=subscriber.getId()))
                  return DUPLICATE;

               // The subscriber is created only after the duplicate check has passed, then filled
               // in and saved once.
               if (newSubscriber)
                  subscriber = server.createSubscriber(email);
               subscriber.setEmail(email);
               subscriber.setFirstName(firstName.isBlank()? null : firstName);
               subscriber.setLastName(lastName.isBlank()? null : lastName);
               subscriber.save();
            }
            
            List<MTSubscriber> selectedGroups = groupSelector.getSelectedItems().get();
            // Removal pass, skipped for new subscribers. Each current group that is no longer
            // selected loses the member, and groups missing from the data source cache are
            // skipped. Example: the subscriber is in groups 3 and 7 and only 7 is selected, so
            // group 3 drops the member and is saved.
            if (!newSubscriber) {
               subscriber.getGroups().stream()
                  .map(Map.Entry::getKey)
                  .filter(id -> selectedGroups.stream()
                     .noneMatch(group -> group.getId()==id))
                  .map(id -> dataSource.getGroup(id).orElse(null))
                  .filter(group -> group != null)
                  .forEach(group -> {
                        group.removeMember(subscriber);
                        group.save();
                  });
            }
            
            // A new subscriber is added to every selected group. An existing one is added only
            // to groups it does not already belong to.
            selectedGroups.stream()
               .filter(group -> newSubscriber || !subscriber.isMemberOfGroup(group))
               .forEach(group -> {
                  // Each group is saved right after its change, so a failure partway through
                  // leaves the earlier groups already saved.
                  group.addMember(subscriber);
                  group.save();
               });
            return newSubscriber? CREATED : UPDATED;
         }

         @Override
         protected void done() {
            // Runs on the event thread after the background work. A duplicate shows an error
            // dialog and skips the callback. Any exception from the background work is rethrown
            // wrapped in a RuntimeException, and the callback is not called.
            try {
               int result = get();
               if (result == DUPLICATE) {
                  JOptionPane.showMessageDialog(EditSubscriberPanel.this,
                     Babel.getInstance().getString("EditSubscriberPanel.duplicateMessage"),
                     Babel.getInstance().getString("EditSubscriberPanel.duplicateTitle"), 
                     JOptionPane.ERROR_MESSAGE);
               } else {
                  onUpdate.accept(subscriber);
               }
            } catch (ExecutionException | InterruptedException ex) {
               throw new RuntimeException(ex);
            }
         }
         
      };
      
      shell.showProgress(worker, 
         Babel.getInstance().getString("EditSubscriberPanel.updating"));
      worker.execute();
   }
   
   private void initListeners() {
      // Every kind of document change leads to update(). Because of the flag guard, the error
      // markup from isInputValid is undone only once per failure.
      tfEmail.getDocument().addDocumentListener(new DocumentListener() {
         @Override
         public void changedUpdate(DocumentEvent e) {
            update();
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            update();
         }

         @Override
         public void insertUpdate(DocumentEvent e) {
            update();
         }
         
         public void update() {
            if (!EditSubscriberPanel.this.inputValid) {
               jLabel1.setText(
               Babel.getInstance().getString("EditSubscriberPanel.email"));
               // The background is reset to plain white, not to the look and feel's default.
               tfEmail.setBackground(Color.WHITE);
               EditSubscriberPanel.this.inputValid = true;
            }
         }
      });
   }
   
   private void setupGroupSelector() {
      // One data source and one viewer are shared by the MultiSelector and the checklist, so both
      // fill the same group cache that saveChanges reads.
      var viewer = new GroupItemViewer();
      dataSource = new GroupDataSource();
      MultiSelector<Long,MTSubscriber> multiSelector =  new MultiSelector<>(
         dataSource, viewer,
         text("GroupEditor.add"),
         new HiDpiIcon(URLS.createURL("icon:o24/users_relation.png")));
      
      groupSelector = new UIChecklist<>(dataSource, viewer, null,
         multiSelector, t->true);
      groupSelector.setShowSelected(false);
      groupSelector.setSelectedTitle(
         Babel.getInstance().getString("EditSubscriberPanel.groups"));
      groupSelector.setSelectedFilterHint(
         Babel.getInstance().getString("EditSubscriberPanel.filterGroups"));
      groupSelector.setChecklistTitle(
         Babel.getInstance().getString("EditSubscriberPanel.addToGroups"));
      groupSelector.setChecklistFilterVisible(false);
      groupSelector.setChecklistFilterHint(
         Babel.getInstance().getString("EditSubscriberPanel.filterGroupsAll"));

      groupSelector.setNoSelectionText(
         Babel.getInstance().getString("EditSubscriberPanel.noGroups"));
      // groupsPanel was given a BorderLayout in initComponents.
      groupsPanel.add(groupSelector);
   }

   private String text(String key, Object... params) {
      // The text is formatted only when arguments are given, so a key used without arguments comes
      // back unchanged even if it contains % signs. With a text "%d groups" and the argument 4,
      // the result is "4 groups".
      String s = Babel.getInstance().getString(key);
      return (params.length == 0) ? s : String.format(s, params);
   }

   /**
    * This method is called from within the constructor to initialize the form.
    */
   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      // The labels take localized texts and the fields a fixed 14-point font. groupsPanel stays
      // empty here until setupGroupSelector fills it.
      jLabel1 = new javax.swing.JLabel();
      tfEmail = new javax.swing.JTextField();
      jLabel2 = new javax.swing.JLabel();
      tfFirstName = new javax.swing.JTextField();
      jLabel3 = new javax.swing.JLabel();
      tfLastName = new javax.swing.JTextField();
      groupsPanel = new javax.swing.JPanel();

      jLabel1.setText(Babel.getInstance().getString("EditSubscriberPanel.email"));

      tfEmail.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));

      jLabel2.setText(Babel.getInstance().getString("EditSubscriberPanel.firstName"));

      tfFirstName.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));

      jLabel3.setText(Babel.getInstance().getString("EditSubscriberPanel.lastName"));

      tfLastName.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));

      groupsPanel.setLayout(new java.awt.BorderLayout());

      javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
      this.setLayout(layout);
      // Horizontally every component shares one column between container gaps. The email label
      // prefers a width of 425 and can stretch without limit.
      layout.setHorizontalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
               .addComponent(tfEmail)
               .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, 425, Short.MAX_VALUE)
               .addComponent(tfFirstName)
               .addComponent(tfLastName, javax.swing.GroupLayout.Alignment.TRAILING)
               .addGroup(layout.createSequentialGroup()
                  .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                     .addComponent(jLabel2)
                     .addComponent(jLabel3))
                  .addGap(0, 0, Short.MAX_VALUE))
               .addComponent(groupsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addContainerGap())
      );
      // Vertically the label and field pairs stack with 18-pixel gaps between them. groupsPanel
      // prefers 295 pixels and takes any extra height.
      layout.setVerticalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(jLabel1)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(tfEmail, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)
            .addComponent(jLabel2)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(tfFirstName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)
            .addComponent(jLabel3)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(tfLastName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)
            .addComponent(groupsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE)
            .addContainerGap())
      );
   }// </editor-fold>//GEN-END:initComponents


   /**
    * Checklist data source that lists the groups of the current workspace and caches each group it
    * loads by id.
    */
   private class GroupDataSource
      implements UIChecklistDataSource<Long, MTSubscriber> {
      
      /**
       * Filled by loadAllIDs and read by loadSelectedIDs, so when a subscriber is being edited,
       * loadAllIDs must run first.
       */
      private List<Long> allIds;
      /**
       * Grows with each loadItemsFromIDs call and is never cleared. saveChanges reads it through
       * getGroup.
       */
      private final Map<Long,MTSubscriber> groups = new HashMap<>();
      
      public Optional<MTSubscriber> getGroup(long id) {
         // Empty for an id whose group has not been loaded through loadItemsFromIDs.
         return Optional.ofNullable(groups.get(id));
      }
      
      @Override
      public List<Long> loadAllIDs()
         throws Exception {
         // Only groups are selected, sorted by title in the store's current language with the
         // default locale.
         MTQueryResult result = store.getCurrentWorkspace()
            .createQuery()
            .subscribers()
               .selectAll()
               .withSubscriberTypes(Arrays.asList(
                  MTSubscriberQuery.SubscriberType.GROUP))
            .sort(MTQuery.SortColumn.TITLE, true,
               store.getCurrentLanguage(), Locale.getDefault())
            .execute();
         allIds = result.getIDs(MTSubscriber.class);
         return allIds; 
      }

      @Override
      public Set<Long> loadSelectedIDs()
         throws Exception {
         // Nothing is selected for a new subscriber. Otherwise the selection is the subscriber's
         // current groups, limited to ids that are in allIds, with each entry's value treated as a
         // String.
         return subscriber == null? 
            new HashSet<>() : subscriber.getGroups().stream()
            .sorted( (a, b) -> ((String)a.getValue()).compareToIgnoreCase(
                  (String)b.getValue()) )
            .map(Map.Entry::getKey)
            .filter(id -> allIds.contains(id))
            .collect(Collectors.toSet());
      }
      
      @Override
      public Set<Long> loadFilteredIDs(String pattern)
         throws Exception {
         // Pattern searches run as a workspace query over groups, separate from the in-memory
         // filter method below.
         List<Long> ids = store.getCurrentWorkspace().createQuery()
            .subscribers().selectAll()
               .withSubscriberTypes(Arrays.asList(
                  MTSubscriberQuery.SubscriberType.GROUP))
               .withPattern(pattern, store.getCurrentLanguage(), false, true)
            .execute()
            .getIDs(MTSubscriber.class);
         return new HashSet<>(ids);
      }
      
      @Override
      public boolean filter(MTSubscriber subscriber, String pattern) {
         String nameAndEmail = subscriber.getFullName().orElse("").toLowerCase() +
            subscriber.getEmail().toLowerCase();
         return nameAndEmail.contains(pattern.toLowerCase());
      }
      
      @Override
      public List<MTSubscriber> loadItemsFromIDs(List<Long> ids)
         throws Exception {
         List<MTSubscriber> result = new ArrayList<>();
         // Each returned group is cached and then added to the result, in the order the query
         // yields them.
         store.getCurrentWorkspace().createQuery().subscribers()
            .select(ids)
            .execute()
            .getIterator(MTSubscriber.class)
            .forEach(group -> {
               groups.put(group.getId(), group);
               result.add(group);
            });
         return result;
      }

      @Override
      public Long getIDFromItem(MTSubscriber subscriber) {
         return subscriber.getId();
      }
   
   }
   
   private class GroupItemViewer
      implements UIChecklistItemViewer<MTSubscriber> {
      
      @Override
      public Icon getIcon(MTSubscriber s) {
         // A new icon is built on each call.
         return new HiDpiIcon(URLS.createURL("icon:o24/users_relation.png"));
      }

      @Override
      public String getTitle(MTSubscriber subscriber) {
         return subscriber.getFullName().orElse("");
      }

      @Override
      public String getTooltip(MTSubscriber subscriber) {
         // A group shows its member count, so 12 members give "12" followed by the localized word.
         // Any other subscriber shows its email.
         return subscriber.isGroup()? 
            String.format("%d %s", subscriber.getMembers().size(),
               Babel.getInstance().getString("EditSubscriberPanel.subscribers")) :
            subscriber.getEmail();
      }

      @Override
      public String getDescription(MTSubscriber subscriber) {
         return "";
      }

      @Override
      public boolean isEditable(MTSubscriber subscriber) {
         // Items cannot be edited in the checklist, though isRemovable lets them be removed.
         return false;
      }

      @Override
      public boolean isRemovable(MTSubscriber s) {
         return true;
      }
      
   }
  
   // Variables declaration - do not modify//GEN-BEGIN:variables
   private javax.swing.JPanel groupsPanel;
   /**
    * jLabel1 labels the email field and also shows its validation error.
    */
   private javax.swing.JLabel jLabel1;
   private javax.swing.JLabel jLabel2;
   private javax.swing.JLabel jLabel3;
   private javax.swing.JTextField tfEmail;
   private javax.swing.JTextField tfFirstName;
   private javax.swing.JTextField tfLastName;
   // End of variables declaration//GEN-END:variables
}
