/*
 * Provides a Swing panel for editing one workflow role's members across one or more models, driven
 * by an Adapter that supplies the role's getters, setters, save call and strings. On construction
 * it builds a checklist of all workspace users, sorted by title, and pre-checks the users who
 * currently hold the role. With several models it marks users who hold the role in only some of
 * them as partially selected. saveChanges runs on a SwingWorker and computes each model's new
 * member set. It keeps partially selected users only where they already were, updates the models,
 * batch-saves them through the adapter, and then hands the changed models to a callback. The
 * partiallySelected set is shared by the data source, the item viewer, the item listener and the
 * save logic.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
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
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.ui.checklist.BrowserWorkflowChecklist;
import se.pelrabex.mt.ui.checklist.MultiSelector;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Holds the shared edit state for one popup; the models list and the adapter are fixed for the
 * panel's lifetime.
 */
public class WorkflowRolePanel extends JPanel {

  /**
   * Role type keys returned by Adapter.getUsersType and matched in createMultiSelector.
   */
  public static final String MAINTAINER = "maintainer";
  public static final String APPROVER = "approver";
  public static final String REVIEWER = "reviewer";

  private final MTStore store;
  private final List<? extends MTModel> models;
  private final Adapter adapter;

  /**
   * User IDs that hold the role in some but not all models. It is filled by loadSelectedIDs, and
   * an ID is removed as soon as that user is checked or unchecked.
   */
  private final Set<String> partiallySelected = new HashSet<>();

  private UserDataSource dataSource;
  private BrowserWorkflowChecklist<String, MTUserHeader> userSelector;
  private MultiSelector<String,MTUserHeader> multiSelector;
  private JPanel usersPanel;

  /**
   * initComponents must run first because setupUserSelector adds the checklist to usersPanel,
   * which initComponents creates.
   */
  public WorkflowRolePanel( MTStore store, List<MTModel> models, Adapter adapter ) {
    this.store = store;
    this.models = models;
    this.adapter = adapter;

    initComponents();

    // A failure here is printed and swallowed, leaving the panel without a checklist.
    try {
      setupUserSelector();
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * Imposes no constraint; every state of the checklist is accepted.
   */
  public boolean isInputValid() {
    return true;
  }

  /**
   * Models are compared and updated off the event thread; onUpdate runs in done(), which Swing
   * calls on the event dispatch thread, and it receives only the models whose membership changed.
   */
  public void saveChanges( Shell shell, Consumer<List<Object>> onUpdate ) {
    SwingWorker worker = new SwingWorker<List<Object>, Void>() {
      @Override
      protected List<Object> doInBackground() throws Exception {
        // Users still marked partial are excluded here; they are kept per model in the multi-model
        // branch below, only where they were already members.
        Set<MTUserHeader> selectedUsers = userSelector.getSelectedItems().get().stream()
                .filter( u -> !partiallySelected.contains( u.getUserId() )
                ).collect( Collectors.toSet() );

        List<Object> updatedEntities = new ArrayList<>();
        Map<MTModelHeader, Set<? extends MTUserHeader>> updateMap = new HashMap<>();

        if ( isSingleModel() ) {
          MTModel model = models.get( 0 );
          // With one model the checked set simply replaces the members, and nothing is saved when
          // the two sets are equal.
          if ( !selectedUsers.equals( new HashSet<MTUserHeader>( adapter.getRoleMembers( model ) ) ) ) {
            updateMap.put( model, selectedUsers );
            adapter.updateRoleMembers( model, selectedUsers );
            updatedEntities.add( model );
          }
        }
        else {
          // Example: A has {u1,u2} and B has {u1}, so u2 is partial. If left untouched, A stays
          // {u2}+{u1} and B stays {}+{u1}, so neither changes. Checking u2 clears its partial mark
          // and gives B {u1,u2}. Unchecking it instead gives A {u1}.
          for ( MTModel model : models ) {
            Set<MTUserHeader> currentMembers = new HashSet<>( adapter.getRoleMembers( model ) );
            // Keeps this model's own partial members, so a partial user is never added to models
            // that lacked it.
            Set<MTUserHeader> newMembers = adapter.getRoleMembers( model ).stream().filter( user -> partiallySelected.contains( user.getUserId() ) ).collect( Collectors.toSet() );
            newMembers.addAll( selectedUsers );
            if ( !newMembers.equals( currentMembers ) ) {
              updateMap.put( model, newMembers );
              adapter.updateRoleMembers( model, newMembers );
              updatedEntities.add( model );
            }
          }
        }

        // Skips the store call entirely when no model changed.
        if ( !updateMap.isEmpty() ) {
          adapter.saveRoleMembers( updateMap );
        }

        return updatedEntities;
      }

      @Override
      protected void done() {
        try {
          // get() rethrows a failure from doInBackground as an ExecutionException, which is
          // wrapped and rethrown here.
          onUpdate.accept( get() );
        }
        catch ( ExecutionException | InterruptedException ex ) {
          throw new RuntimeException( ex );
        }
      }
    };

    // Hands the worker to the shell's progress display before execute() starts it.
    shell.showProgress( worker, Babel.getInstance().getString( "MaintenanceRolePanel.update" ) );
    worker.execute();
  }

  private boolean isSingleModel() {
    return models.size() == 1;
  }

  /**
   * dataSource is assigned before the checklist is built; its loadSelectedIDs also writes to
   * userSelector, so it depends on that field being set.
   */
  private void setupUserSelector() {
    dataSource = new UserDataSource();
    UserItemViewer viewer = new UserItemViewer();
    multiSelector = createMultiSelector( adapter.getUsersType(), dataSource, viewer );

    userSelector = new BrowserWorkflowChecklist( dataSource, viewer, null, multiSelector, item -> true );
    userSelector.setDisposeOnRemove( false );
    userSelector.setSelectedTitle( "" );
    userSelector.setSelectedFilterVisible( false );
    userSelector.setSelectedFilterHint( adapter.getMembersFilterHint() );
    userSelector.setChecklistTitle( adapter.getMembersTitle() );
    userSelector.setChecklistFilterHint( adapter.getUsersFilterHint() );
    userSelector.setNoSelectionText( adapter.getNoSelectionText() );
    userSelector.setChecklistFilterVisible( false );
    userSelector.putClientProperty( "changed", false );
    usersPanel.add( userSelector );

    // Either state change drops the user's partial mark, turning it into a definite choice, and
    // reloads the multi-selector so it reflects the new state.
    userSelector.addItemListener( ( evt ) -> {
      if ( evt.getStateChange() == ItemEvent.DESELECTED ) {
        partiallySelected.remove( ( ( MTUserHeader ) evt.getItem() ).getUserId() );
        multiSelector.load();
      }
      if ( evt.getStateChange() == ItemEvent.SELECTED ) {
        partiallySelected.remove( ( ( MTUserHeader ) evt.getItem() ).getUserId() );
        multiSelector.load();
      }
    } );
    userSelector.putClientProperty( "adapter", adapter );
  }

  /**
   * Picks the "usersSingle" title key by role type; an unknown type falls to default and yields
   * null.
   */
  private MultiSelector<String, MTUserHeader> createMultiSelector(String usersType, UserDataSource dataSource, UserItemViewer viewer){
    HiDpiIcon icon = new HiDpiIcon( getClass().getResource( "/icons/user.png" ) );
    return switch ( usersType ) {
      case MAINTAINER ->
              new MultiSelector<>( dataSource, viewer, text( "WorkflowAction.maintainers.usersSingle" ), icon );
      case REVIEWER -> new MultiSelector<>( dataSource, viewer, text( "WorkflowAction.reviewers.usersSingle" ), icon );
      case APPROVER -> new MultiSelector<>( dataSource, viewer, text( "WorkflowAction.approvers.usersSingle" ), icon );
      default -> null;
    };
  }

  @SuppressWarnings( "unchecked" )
  private void initComponents() {
    this.usersPanel = new JPanel();
    this.usersPanel.setLayout( new BorderLayout() );

    GroupLayout layout = new GroupLayout( this );
    this.setLayout( layout );
    layout.setHorizontalGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING )
                                   .addComponent( this.usersPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 545, Short.MAX_VALUE ) );
    layout.setVerticalGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING )
                                 .addComponent( this.usersPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE ) );
  }

  /**
   * With no params the localized string is returned unformatted, so a literal % in it is left as
   * is.
   */
  private String text( String key, Object... params ) {
    String s = Babel.getInstance().getString( key );
    return params.length == 0 ? s : String.format( s, params );
  }

  /**
   * Role-specific bridge between the panel and model or store data; updateRoleMembers changes one
   * model in memory, while saveRoleMembers persists all changed models in one call.
   */
  public interface Adapter {

    Collection<MTUserHeader> getRoleMembers( MTModel model );

    void updateRoleMembers( MTModel model, Set<MTUserHeader> members );

    void saveRoleMembers( Map<? extends MTModelHeader, Set<? extends MTUserHeader>> members );

    String getMembersTitle();

    String getMembersFilterHint();

    String getUsersTitleSingleModel();

    String getUsersTitleMultipleModels();

    String getUsersFilterHint();

    String getUsersType();

    String getNoSelectionText();
  }

  /**
   * Checklist data source keyed by user ID; it reads the store for users and the adapter for
   * current members.
   */
  private class UserDataSource implements UIChecklistDataSource<String,MTUserHeader> {

    /**
     * Lists every user in the current workspace, sorted by title in the store's current language
     * and the default locale.
     */
    public List<String> loadAllIDs() throws Exception {
      MTQueryResult result =
              store.getCurrentWorkspace().createQuery().users().selectAll()
                      .sort( MTQuery.SortColumn.TITLE, true, store.getCurrentLanguage(), Locale.getDefault() )
                      .execute();
      return result.getIDs( MTUser.class );
    }

    public Set<String> loadSelectedIDs() throws Exception {
      // Sorts current members by full name, ignoring case, and collects them into a LinkedHashSet
      // so that order is kept.
      if ( isSingleModel() ) {
        return adapter.getRoleMembers( models.get( 0 ) ).stream()
                .sorted( ( o1, o2 ) -> o1.getFullName().compareToIgnoreCase( o2.getFullName() ) )
                .map(MTUserHeader::getUserId)
                .collect( Collectors.toCollection( LinkedHashSet::new ) );
      }
      else {
        // Takes the union of members across all models; any user missing from at least one model
        // is recorded as partial and pushed to the checklist before the union is returned.
        Set<MTUserHeader> selected = models.stream().flatMap( m -> adapter.getRoleMembers( m ).stream() ).collect( Collectors.toSet() );
        for ( MTUserHeader user : selected ) {
          if ( !models.stream().allMatch( m -> adapter.getRoleMembers( m ).contains( user ) ) ) {
            partiallySelected.add( user.getUserId() );
          }
        }
        userSelector.setPartiallySelected( dataSource.loadItemsFromIDs( new ArrayList<>( partiallySelected ) ) );
        return selected.stream()
                .sorted( ( o1, o2 ) -> o1.getFullName().compareToIgnoreCase( o2.getFullName() ) )
                .map(MTUserHeader::getUserId)
                .collect( Collectors.toCollection( LinkedHashSet::new ) );
      }
    }

    /**
     * Lets the store match the pattern against users and returns the IDs as a set, which drops the
     * store's order.
     */
    public Set<String> loadFilteredIDs( String pattern ) throws Exception {
      List<String> ids =
              store.getCurrentWorkspace().createQuery().users().selectAll()
                      .withPattern( pattern, store.getCurrentLanguage(), false, true )
                      .execute()
                      .getIDs( MTUser.class );
      return new HashSet<String>( ids );
    }

    @Override
    public boolean filter( MTUserHeader user, String pattern ) {
      // Lowercases the full name and global ID and joins them with no separator, so a pattern can
      // match across the joint; for a name "ann" and an ID "x" the text is "annx", and the pattern
      // "nx" matches.
      String nameAndEmail = (
              user.getFullName().toLowerCase() +
                      user.getGlobalID().map( String::toLowerCase ).orElse( "" ));

      return nameAndEmail.contains( pattern.toLowerCase() );
    }

    public List<MTUserHeader> loadItemsFromIDs( List<String> ids ) throws Exception {
      return store.getUserStore().findUserHeaders( ids );
    }

    @Override
    public String getIDFromItem(MTUserHeader user) {
      return user.getUserId();
    }

    /**
     * Orders users by full name ignoring case, the same ordering loadSelectedIDs uses.
     */
    public List<MTUserHeader> sorted( List<MTUserHeader> unsorted ) {
      return unsorted.stream().sorted( getComparator() ).toList();
    }

    @Override
    public boolean isPartiallySelected(String id) {
      return partiallySelected.contains(id);
    }

    public Comparator<MTUserHeader> getComparator() {
      return ( o1, o2 ) -> o1.getFullName().compareToIgnoreCase( o2.getFullName() );
    }
  }

  /**
   * Renders a user with its 24-pixel avatar and full name, and shows the global ID as both
   * description and tooltip.
   */
  private class UserItemViewer implements UIChecklistItemViewer<MTUserHeader> {

    @Override
    public Icon getIcon( MTUserHeader user ) {
      return user.getAvatar24();
    }

    @Override
    public String getTitle( MTUserHeader user ) {
      return user.getFullName();
    }

    @Override
    public String getTooltip( MTUserHeader user ) {
      return getDescription( user );
    }

    @Override
    public String getDescription( MTUserHeader user ) {
      return user.getGlobalID().orElse( "" );
    }

    @Override
    public boolean isEditable( MTUserHeader user ) {
      // Users cannot be edited here, only removed, and the partial state is read from the shared
      // set.
      return false;
    }

    @Override
    public boolean isRemovable( MTUserHeader user ) {
      return true;
    }

    @Override
    public boolean isPartiallySelected( MTUserHeader user ) {
      return partiallySelected.contains( user.getUserId() );
    }
  }
}
