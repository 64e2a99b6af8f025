/*
 * Presents subscribers from a store query as table rows with name, e-mail and group columns, and
 * keeps those rows in step with the store. The constructor registers a subscriber listener that
 * adds, removes and refreshes rows, and detach unregisters it. Group membership is shown as a
 * case-insensitively sorted, comma-joined list of group names, and expands to one entry per group.
 * Editing opens a popup holding either a group editor or a subscriber editor. Confirming a group
 * edit reloads all data, while confirming a subscriber edit refreshes only that subscriber's row.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.event.MTSubscriberListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.actions.EditSubscriberGroupPanel;
import se.pelrabex.mt.queries.actions.EditSubscriberPanel;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SubscriberResult extends QueryResultModel<MTSubscriber, Long>
{
  /**
   * The same instance must be passed to removeSubscriberListener in detach, so it is kept rather
   * than recreated.
   */
  private final MTSubscriberListener updateListener;

  public SubscriberResult( MTStore store, RepositoryConfiguration configuration, Shell shell,
    MTQuery query, boolean showAll, AttributeHelper attributes )
  {
    super( MTSubscriber.class, query, showAll, store, configuration, shell, attributes );

    setColumnFilter( column -> Optional.of( Arrays.asList( Column.TITLE.getId(), Column.E_MAIL.getId(),
      Column.SUBSCRIBER_GROUPS.getId() ).indexOf( column ) )
      .flatMap( i -> i.intValue() < 0 ? Optional.empty() : Optional.of( i ) ) );
    // Registration happens during construction, so store events can reach this model straight
    // away. Unless detach is called when the model is dropped, the listener stays registered with
    // the store.
    store.addSubscriberListener( updateListener = createUpdateListener() );
  }

  @Override
  public void detach()
  {
    super.detach();
    // The superclass detaches first, then this model's own listener is removed.
    getStore().removeSubscriberListener( updateListener );
  }

  @Override
  protected Optional<PreparedAttribute> getPresentablePreparedAttribute( MTSubscriber result,
    String columnId, MTLanguage language )
  {
    return Optional.empty();
  }

  @Override
  protected Optional<PreparedAttribute> getEditablePreparedAttribute( MTSubscriber result, String columnId,
    MTLanguage language )
  {
    return Optional.empty();
  }

  @Override
  public List<String> getResultColumns()
  {
    return Arrays.asList( Column.TITLE.getId(), Column.E_MAIL.getId(), Column.SUBSCRIBER_GROUPS.getId() );
  }

  @Override
  public String getResultColumnName( String columnId, MTLanguage language )
  {
    if (Column.TITLE.getId().equals( columnId ))
    {
      // The title column shows full names, so its header uses the localized "QueryResult.name"
      // text rather than the default title heading.
      return Babel.getInstance().getString( "QueryResult.name" );
    }
    else
    {
      return super.getResultColumnName( columnId, language );
    }
  }

  @Override
  public Long getResultId( MTSubscriber result )
  {
    return result.getId();
  }

  @Override
  public QueryBuilder.RowId getResultRowId( MTSubscriber result )
  {
    return new QueryBuilder.RowId()
    {
      @Override
      public Optional<String> string()
      {
        // A row is identified to the query builder by the subscriber's e-mail address.
        return Optional.of( result.getEmail() );
      }
    };
  }

  @Override
  public Object getResultValue( MTSubscriber result, String columnId, MTLanguage language )
  {
    return Column.valueOfId( columnId )
      .map( column -> {
        switch (column)
        {
          case E_MAIL:
            // Groups show "-" in place of an e-mail address. A subscriber without a full name gets
            // an empty title rather than null.
            return result.isGroup() ? "-" : result.getEmail();
          case TITLE:
            return result.getFullName().orElse( "" );
          case SUBSCRIBER_GROUPS:
            return getGroupsString( result );
        }
        return null;
      } )
      .orElse( null );
  }

  @Override
  public List<Object> getExpandedResultValue( MTSubscriber result, String columnId, MTLanguage language )
  {
    // The SUBSCRIBER_GROUPS column id expands into one entry per group name. Any other column
    // yields a single-element list.
    if (Column.SUBSCRIBER_GROUPS.getId().equals( columnId ))
    {
      // For a group subscriber, groups returns an empty stream, so the expanded value is an empty
      // list rather than a single "-" or an empty string.
      return groups( result ).collect( Collectors.toList() );
    }
    else
    {
      return Arrays.asList( getResultValue( result, columnId, language ) );
    }
  }

  @Override
  public Icon getResultIcon( MTSubscriber result, String columnId )
  {
    return Column.valueOfId( columnId )
      .map( column -> {
        switch (column)
        {
          case TITLE:
            // Users show their own 24-pixel avatar, groups a shared group icon, and any other
            // subscriber kind a third icon.
            if (result.isUser())
            {
              return result.getAvatar24();
            }
            else if (result.isGroup())
            {
              return new HiDpiIcon( URLS.createURL( "icon:t24/users_relation.png" ) );
            }
            else
            {
              return new HiDpiIcon( URLS.createURL( "icon:t24/user_earth.png" ) );
            }
        }
        return null;
      } )
      .orElse( null );
  }

  @Override
  public Icon getResultColumnIcon( String columnId )
  {
    return Column.valueOfId( columnId )
      .map( column -> {
        switch (column)
        {
          case E_MAIL:
            return new HiDpiIcon( URLS.createURL( "icon:t16/mail.png" ) );
          case TITLE:
            return new HiDpiIcon( URLS.createURL( "icon:t16/font.png" ) );
          case SUBSCRIBER_GROUPS:
            return new HiDpiIcon( URLS.createURL( "icon:t16/users_relation.png" ) );
        }
        return null;
      } )
      .orElse( null );
  }

  @Override
  protected String getDefaultSortColumn()
  {
    return Column.TITLE.getId();
  }

  @Override
  protected Comparator<MTSubscriber> getComparator( String columnId )
  {
    return Column.valueOfId( columnId )
      .map( column -> {
        switch (column)
        {
          case E_MAIL:
            return compareString( MTSubscriber::getEmail );
          case TITLE:
            // Sort keys match the displayed text. A missing name sorts as "", and the group column
            // compares the joined string, so a subscriber in "Alpha, Beta" sorts before one in
            // "Beta" only.
            return compareString( subscriber -> subscriber.getFullName().orElse( "" ) );
          case SUBSCRIBER_GROUPS:
            return compareString( this::getGroupsString );
        }
        return null;
      } )
      .orElse( super.getComparator( columnId ) );
  }

  @Override
  public Optional<Transferable> getTransferable( List<MTSubscriber> values )
  {
    return Optional.empty();
  }

  @Override
  public void editResult( MTSubscriber result, String columnId, Component invoker, Point location )
  {
    // The editor is chosen by subscriber kind, and nothing opens when getShell is empty.
    if (result.isGroup())
    {
      getShell().ifPresent( shell -> {
        EditSubscriberGroupPanel editor = new EditSubscriberGroupPanel( result, getStore() );
        UIPopup popup = new UIPopup( null, true, false )
        {
          @Override
          protected void onConfirm()
          {
            // A group save reloads the whole model, not one row, because a group's name also
            // appears in the group column of each member's row.
            editor.saveChanges( shell, group -> SubscriberResult.this.invalidateData() );
          }

          @Override
          protected void onCancel()
          {
          }

          @Override
          protected void onHide()
          {
          }

          @Override
          protected boolean isInputValid()
          {
            return editor.isInputValid();
          }
        };
        // A failed validation keeps the popup open, so the user can correct the input without
        // losing it.
        popup.setCloseOnValidationError( false );
        popup.add( editor );
        popup.setHideable( false );
        popup.pack();
        popup.setPreferredArrowDirection( ShapeTools.Direction.TOP );
        // convertPointFromScreen rewrites the caller's Point in place, turning screen coordinates
        // into coordinates relative to invoker before show uses them.
        SwingUtilities.convertPointFromScreen( location, invoker );
        popup.show( invoker, location.x, location.y );
      } );
    }
    else
    {
      getShell().ifPresent( shell -> {
        EditSubscriberPanel editor = new EditSubscriberPanel( result, getStore() );
        UIPopup popup = new UIPopup( null, true, false )
        {
          @Override
          protected void onConfirm()
          {
            // A single subscriber's save refreshes only that subscriber's row via updateValue.
            editor.saveChanges( shell, SubscriberResult.this::updateValue );
          }

          @Override
          protected void onCancel()
          {
          }

          @Override
          protected void onHide()
          {
          }

          @Override
          protected boolean isInputValid()
          {
            return editor.isInputValid();
          }
        };
        popup.setCloseOnValidationError( false );
        popup.add( editor );
        popup.setHideable( false );
        popup.pack();
        popup.setPreferredArrowDirection( ShapeTools.Direction.TOP );
        SwingUtilities.convertPointFromScreen( location, invoker );
        popup.show( invoker, location.x, location.y );
      } );
    }
  }

  @Override
  public boolean isTitleEditable( Optional<MTSubscriber> value )
  {
    // With no subscriber, which is an empty Optional, the title counts as editable. Otherwise only
    // groups that isEditable accepts can be renamed.
    return value.map( s -> isEditable( s ) && s.isGroup() ).orElse( true );
  }

  @Override
  public void setTitle( MTSubscriber value, String title )
    throws MTRemoteChangeException, MTRevisionException, MTAccessException
  {
    // The new title is stored as the first name and then saved. Any access, revision or
    // remote-change exception from save propagates to the caller.
    value.setFirstName( title );
    value.save();
  }

  private String getGroupsString( MTSubscriber subscriber )
  {
    return groups( subscriber )
      .collect( Collectors.joining( ", " ) );
  }

  private Stream<String> groups( MTSubscriber subscriber )
  {
    // Group subscribers have no memberships listed. For other subscribers the names are the values
    // of the getGroups entries. Both names are lowercased before compareToIgnoreCase, so "beta"
    // and "Beta" compare equal, and "alpha" sorts before "Beta".
    return subscriber.isGroup() ? Stream.empty() :
      subscriber.getGroups()
        .stream()
        .map( Map.Entry::getValue )
        .sorted( (a, b) -> a.toLowerCase().compareToIgnoreCase( b.toLowerCase() ) );
  }

  private MTSubscriberListener createUpdateListener()
  {
    return new MTSubscriberListener()
    {
      @Override
      public void subscriberAdded( MTSubscriber added )
      {
        addValue( added, true );
      }

      @Override
      public void subscriberRemoved( MTSubscriber removed )
      {
        // Matching rows are removed before the scan, so the row indices below refer only to the
        // remaining rows. When a group is deleted, each non-group member loses that membership in
        // memory, and its row is repainted so the group column stops listing the deleted group.
        removeValues( removed::equals );
        if (removed.isGroup())
        {
          for (int row = 0; row < getRowCount(); row++)
          {
            MTSubscriber s = getValueAt( row );
            if (!s.isGroup() && s.isMemberOfGroup( removed ))
            {
              s.removeFromGroup( removed );
              fireTableRowsUpdated( row, row );
            }
          }
        }
      }

      @Override
      public void subscriberChanged( MTSubscriber subscriber )
      {
        // A changed subscriber refreshes only its own row. A group rename reported here therefore
        // does not repaint the group column of its members.
        updateValue( subscriber );
      }
    };
  }
}
