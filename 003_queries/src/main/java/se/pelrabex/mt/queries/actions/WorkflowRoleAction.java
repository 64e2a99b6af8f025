/*
 * Builds the three workflow-role query actions (maintainers, reviewers, approvers) offered for a
 * model query against a remote store, and opens a role editor for the selected models.
 * getCompatible creates one action per role. Each one keeps only the selected models that the user
 * can write. When performed, an action hands those models and its role-specific adapter to a
 * WorkflowRolePanel shown in a popup. Saving writes the changed memberships and reports the
 * updated models back through the query support. The nested subclasses differ only in the model
 * getters and setters, the store call, the localized strings and the icon they supply.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Base for the role actions; subclasses supply the panel adapter and the tooltip description,
 * while this class owns enablement, tooltip choice and popup handling.
 */
public abstract class WorkflowRoleAction extends AbstractQueryAction<MTModel> {

  /**
   * Kept so that subclass adapters can reach the model store through getStore() when saving.
   */
  private final MTStore store;

  /**
   * Returns an empty list unless the store is remote and the query's result type is present and
   * equal to MODEL. In that case it returns the three role actions in the order maintainers,
   * reviewers, approvers. Other result types match no switch case and add nothing.
   */
  public static List<WorkflowRoleAction> getCompatible( MTStore store, Shell shell, WidgetFactory widgetFactory, MTQueryActionProvider.Support support, List values ) {
    List<WorkflowRoleAction> result = new ArrayList<>();

    if ( store.isRemote() ) {
      getResultType( support.getQuery() ).ifPresent( type -> {
        switch ( type ) {
          case MODEL -> {
            result.add( new Maintainers( store, shell, support, values ) );
            result.add( new Reviewers( store, shell, support, values ) );
            result.add( new Approvers( store, shell, support, values ) );
          }
        }
      } );
    }

    return result;
  }

  /**
   * Private, so only the nested role classes in this file can subclass it.
   */
  private WorkflowRoleAction( MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTModel> values, String title, Icon icon ) {
    // Only models for which canUserWrite() is true become this action's values. For example,
    // selecting three models where one is read-only leaves two values, and selecting only
    // read-only models leaves none, which disables the action.
    super( shell, title, icon, support, values.stream().filter( m -> m.canUserWrite() ).collect( Collectors.toList() ) );
    this.store = store;
  }

  MTStore getStore() {
    return store;
  }

  /**
   * Called on each performAction, so every popup gets a fresh adapter bound to this action's
   * store.
   */
  abstract WorkflowRolePanel.Adapter createAdapter();

  abstract Optional<String> getDescription();

  @Override
  public MTQueryActionProvider.Priority getPriority() {
    return MTQueryActionProvider.Priority.LOW;
  }

  @Override
  public Optional<String> getToolTip() {
    // An empty value list means nothing writable was selected, so the generic no-selection text
    // replaces the role description.
    if ( getValues().isEmpty() ) {
      return Optional.of( Babel.getInstance().getString( "AbstractQueryAction.noSelection" ) );
    } else {
      return getDescription();
    }
  }

  @Override
  public boolean isEnabled() {
    // Both checks must hold: at least one writable model and a MODEL result type. A missing result
    // type yields false.
    return getResultType( getSupport().getQuery() ).map( type -> !getValues().isEmpty() && type == QueryBuilderFactory.QueryType.MODEL ).orElse( false );
  }

  @Override
  public void performAction( Component invoker, Point p, MTRemoteChangeHandler errorHandler ) {
    // The panel receives the already filtered writable models, so edits never touch the read-only
    // models in the selection.
    WorkflowRolePanel editor = new WorkflowRolePanel( store, getValues(), createAdapter() );
    // The third argument runs the asynchronous save and passes the updated models to
    // valuesUpdated. The fourth is a no-op, and the fifth defers to the panel's validity check.
    getSupport().showPopup(
        editor,
        Optional.empty(),
        () -> editor.saveChanges( getShell(), models -> getSupport().valuesUpdated( models ) ),
        () -> { },
        () -> editor.isInputValid(),
        invoker,
        p,
        false,
        false
    );
  }

  /**
   * Edits the maintainers role; its adapter reads and writes model maintainers and saves them
   * through the model store's setMaintainers.
   */
  private static class Maintainers extends WorkflowRoleAction {

    Maintainers( MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTModel> values ) {
      super( store, shell, support, values, Babel.getInstance().getString( "ModelerAction.title" ), new HiDpiIcon( URLS.createURL( "icon:t24/pencil.png" ) ) );
    }

    @Override
    WorkflowRolePanel.Adapter createAdapter() {
      // Each method maps one panel need to maintainer data or to a "WorkflowAction.maintainers.*"
      // string key.
      return new WorkflowRolePanel.Adapter() {

        @Override
        public Collection<MTUserHeader> getRoleMembers( MTModel model ) {
          return model.getMaintainers();
        }

        @Override
        public void updateRoleMembers( MTModel model, Set<MTUserHeader> members ) {
          // Updates the in-memory model; persisting happens separately in saveRoleMembers, which
          // the panel calls once with all changed models.
          model.setMaintainers( members );
        }

        @Override
        public void saveRoleMembers( Map<? extends MTModelHeader, Set<? extends MTUserHeader>> members ) {
          // Receives the changed models at once, so one store call covers the whole selection.
          getStore().getModelStore().setMaintainers( members );
        }

        @Override
        public String getMembersTitle() {
          return Babel.getInstance().getString( "WorkflowAction.maintainers.members" );
        }

        @Override
        public String getMembersFilterHint() {
          return Babel.getInstance().getString( "WorkflowAction.maintainers.membersHint" );
        }

        @Override
        public String getUsersTitleSingleModel() {
          return Babel.getInstance().getString( "WorkflowAction.maintainers.usersSingle" );
        }

        @Override
        public String getUsersTitleMultipleModels() {
          return Babel.getInstance().getString( "WorkflowAction.maintainers.usersMultiple" );
        }

        @Override
        public String getUsersFilterHint() {
          return Babel.getInstance().getString( "WorkflowAction.maintainers.usersHint" );
        }

        @Override
        public String getUsersType() {
          // The panel's createMultiSelector switches on this value to pick its title key.
          return WorkflowRolePanel.MAINTAINER;
        }

        @Override
        public String getNoSelectionText() {
          return Babel.getInstance().getString( "WorkflowAction.maintainers.emptySelection" );
        }
      };
    }

    @Override
    Optional<String> getDescription() {
      return Optional.of( Babel.getInstance().getString( "ModelerAction.description" ) );
    }
  }

  /**
   * Edits the reviewers role, mirroring Maintainers with the reviewer getters and setters, the
   * "WorkflowAction.reviewers.*" keys and the REVIEWER type.
   */
  private static class Reviewers extends WorkflowRoleAction {

    Reviewers( MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTModel> values ) {
      super( store, shell, support, values, Babel.getInstance().getString( "ReviewerAction.title" ), new HiDpiIcon( URLS.createURL( "icon:t24/eyeglasses.png" ) ) );
    }

    @Override
    WorkflowRolePanel.Adapter createAdapter() {
      return new WorkflowRolePanel.Adapter() {

        @Override
        public Collection<MTUserHeader> getRoleMembers( MTModel model ) {
          return model.getReviewers();
        }

        @Override
        public void updateRoleMembers( MTModel model, Set<MTUserHeader> members ) {
          model.setReviewers( members );
        }

        @Override
        public void saveRoleMembers( Map<? extends MTModelHeader, Set<? extends MTUserHeader>> members ) {
          // Batch-persists every changed model's reviewer set in one store call.
          getStore().getModelStore().setReviewers( members );
        }

        @Override
        public String getMembersTitle() {
          return Babel.getInstance().getString( "WorkflowAction.reviewers.members" );
        }

        @Override
        public String getMembersFilterHint() {
          return Babel.getInstance().getString( "WorkflowAction.reviewers.membersHint" );
        }

        @Override
        public String getUsersTitleSingleModel() {
          return Babel.getInstance().getString( "WorkflowAction.reviewers.usersSingle" );
        }

        @Override
        public String getUsersTitleMultipleModels() {
          return Babel.getInstance().getString( "WorkflowAction.reviewers.usersMultiple" );
        }

        @Override
        public String getUsersFilterHint() {
          return Babel.getInstance().getString( "WorkflowAction.reviewers.usersHint" );
        }

        @Override
        public String getUsersType() {
          return WorkflowRolePanel.REVIEWER;
        }

        @Override
        public String getNoSelectionText() {
          return Babel.getInstance().getString( "WorkflowAction.reviewers.emptySelection" );
        }
      };
    }

    @Override
    Optional<String> getDescription() {
      return Optional.of( Babel.getInstance().getString( "ReviewerAction.description" ) );
    }
  }

  /**
   * Edits the approvers role, mirroring Maintainers with the approver getters and setters, the
   * "WorkflowAction.approvers.*" keys and the APPROVER type.
   */
  private static class Approvers extends WorkflowRoleAction {

    Approvers( MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTModel> values ) {
      super( store, shell, support, values, Babel.getInstance().getString( "ApproverAction.title" ), new HiDpiIcon( URLS.createURL( "icon:t24/hand_thumb_up.png" ) ) );
    }

    @Override
    WorkflowRolePanel.Adapter createAdapter() {
      return new WorkflowRolePanel.Adapter() {

        @Override
        public Collection<MTUserHeader> getRoleMembers( MTModel model ) {
          return model.getApprovers();
        }

        @Override
        public void updateRoleMembers( MTModel model, Set<MTUserHeader> members ) {
          model.setApprovers( members );
        }

        @Override
        public void saveRoleMembers( Map<? extends MTModelHeader, Set<? extends MTUserHeader>> members ) {
          // Batch-persists every changed model's approver set in one store call.
          getStore().getModelStore().setApprovers( members );
        }

        @Override
        public String getMembersTitle() {
          return Babel.getInstance().getString( "WorkflowAction.approvers.members" );
        }

        @Override
        public String getMembersFilterHint() {
          return Babel.getInstance().getString( "WorkflowAction.approvers.membersHint" );
        }

        @Override
        public String getUsersTitleSingleModel() {
          return Babel.getInstance().getString( "WorkflowAction.approvers.usersSingle" );
        }

        @Override
        public String getUsersTitleMultipleModels() {
          return Babel.getInstance().getString( "WorkflowAction.approvers.usersMultiple" );
        }

        @Override
        public String getUsersFilterHint() {
          return Babel.getInstance().getString( "WorkflowAction.approvers.usersHint" );
        }

        @Override
        public String getUsersType() {
          return WorkflowRolePanel.APPROVER;
        }

        @Override
        public String getNoSelectionText() {
          return Babel.getInstance().getString( "WorkflowAction.approvers.emptySelection" );
        }
      };
    }

    @Override
    Optional<String> getDescription() {
      return Optional.of( Babel.getInstance().getString( "ApproverAction.description" ) );
    }
  }
}
