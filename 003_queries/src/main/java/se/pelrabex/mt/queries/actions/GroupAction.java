/*
 * Lets a user move selected models or symbols into a permission group, and is offered only for
 * remote stores. performAction loads the available groups on a SwingWorker, then shows a
 * single-choice popup preselected with the group the selection shares. Confirming starts a second
 * worker. It applies the group to each value the user may edit and saves it, hands revision-locked
 * values to the revision handler, and reports the saved values back to the support. Subclasses
 * supply only a type's owner, group, save and lock access plus its texts.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class GroupAction<T> extends AbstractQueryAction<T>
{
	private final MTStore store;

	/**
	 * Checked against the query's result type in isEnabled; each subclass accepts only its own
	 * type.
	 */
	abstract boolean isEnabled( QueryBuilderFactory.QueryType type );

	/**
	 * Ownership is what lets a non-admin user edit a value; admins may edit any value.
	 */
	abstract boolean isOwner( T object );

	abstract String getDescription();

	abstract String getPermissionsMessage();

	abstract MTPermissionGroup getGroup( T value );

	/**
	 * Changes the group in memory only; save persists it.
	 */
	abstract void setGroup( T value, MTPermissionGroup group );

	abstract void save( T value ) throws MTRemoteChangeException;

	/**
	 * Locked values are left unchanged and handed to the revision handler instead.
	 */
	abstract boolean isRevisionLocked( T value );

	private GroupAction( MTStore store,
		Shell shell,
		MTQueryActionProvider.Support support,
		List<T> values )
	{
		super( shell,
			Babel.getInstance().getString( "GroupAction.title" ),
			new HiDpiIcon( URLS.createURL( "icon:t24/users.png" ) ),
			support, values );
		this.store = store;
	}

	MTStore getStore()
	{
		return store;
	}

	/**
	 * A local store gets no action. A remote store gets one action for a MODEL or SYMBOL result
	 * type, and any other type gives an empty list. The values list is cast unchecked to that
	 * type's element type.
	 */
	public static List<GroupAction> getCompatible( MTStore store,
		Shell shell,
		WidgetFactory widgetFactory,
		MTQueryActionProvider.Support support,
		List<?> values )
	{
		List<GroupAction> result = new ArrayList<>();
		if ( store.isRemote() )
		{
			getResultType( support.getQuery() ).ifPresent( type ->
			{
				switch ( type )
				{
					case MODEL:
						result.add( new Models( store, shell, support, (List<MTModel>) values ) );
						break;
					case SYMBOL:
						result.add( new Symbols( store, shell, support, (List<MTSymbol>) values ) );
						break;
				}
			} );
		}
		return result;
	}

	@Override
	public MTQueryActionProvider.Priority getPriority()
	{
		return MTQueryActionProvider.Priority.LOW;
	}

	@Override
	public Optional<String> getToolTip()
	{
		if ( getValues().isEmpty() )
		{
			return Optional.of( Babel.getInstance().getString( "AbstractQueryAction.noSelection" ) );
		}
		// Any non-admin user gets the owners-only hint, including one who owns some of the values.
		if ( !store.getCurrentUser().isAdmin() )
		{
			return Optional.of( Babel.getInstance().getString( "GroupAction.ownersOnly" ) );
		}
		return Optional.of( getDescription() );
	}

	@Override
	public boolean isEnabled()
	{
		// Requires a known result type, at least one value, a type the subclass accepts and at
		// least one value the user may edit.
		return getResultType( getSupport().getQuery() )
			.map( type -> !getValues().isEmpty() && isEnabled( type ) && isAnyEditable() )
			.orElse( false );
	}

	@Override
	public void performAction( Component invoker, Point point, MTRemoteChangeHandler errorHandler )
	{
		new SwingWorker<List<MTPermissionGroup>, Void>()
		{
			@Override
			protected List<MTPermissionGroup> doInBackground() throws Exception
			{
				// The default group comes first, then the repository's groups sorted by title
				// ignoring case. For example, titles "beta" and "Alpha" give default, Alpha, beta.
				List<MTPermissionGroup> groups = new ArrayList<>();
				groups.add( MTPermissionGroup.getDefault() );
				store.getCurrentRepository().findPermissionGroups().stream()
					.sorted( ( o1, o2 ) -> o1.getTitle().compareToIgnoreCase( o2.getTitle() ) )
					.forEach( groups::add );
				return groups;
			}

			@Override
			protected void done()
			{
				try
				{
					// Both get() calls return the same loaded list, and the initial selection is
					// the group the values share, if any. A loading failure surfaces as a
					// RuntimeException.
					SingleUpdateUI<MTPermissionGroup> ui = new SingleUpdateUI<MTPermissionGroup>(
						get(),
						getInitialValue( this.get() ),
						false,
						Optional.empty() )
					{
						@Override
						String getNoSelectionText()
						{
							return " ";
						}

						@Override
						String getValueText( MTPermissionGroup value )
						{
							return value.getTitle();
						}

						@Override
						Icon getValueIcon( MTPermissionGroup value )
						{
							return new HiDpiIcon( URLS.createURL( "icon:t16/users.png" ) );
						}
					};
					MTQueryActionProvider.RevisionHandler revisionHandler = getSupport().createRevisionHandler( invoker, point );
					// When some values cannot be edited, the permissions message replaces the
					// description; those values are skipped on save.
					Optional<String> msg = Optional.of( isAllEditable() ? getDescription() : getPermissionsMessage() );
					getSupport().showPopup( ui,
						msg,
						() -> ui.save( group -> setGroup( getValues(), group, revisionHandler, errorHandler ) ),
						() ->
						{
						},
						ui::isInputValid,
						invoker,
						point,
						true );
				} catch ( InterruptedException | ExecutionException ex )
				{
					throw new RuntimeException( ex );
				}
			}
		}.execute();
	}

	private Optional<MTPermissionGroup> getInitialValue( Collection<MTPermissionGroup> groups )
	{
		// Reads the first value, so at least one value is required. Groups A, A give A; A, B give
		// empty; all null also gives empty through ofNullable.
		MTPermissionGroup firstGroup = getGroup( getValues().get( 0 ) );
		if ( getValues().stream().allMatch( value -> Objects.equals( firstGroup, getGroup( value ) ) ) )
		{
			return Optional.ofNullable( firstGroup );
		}
		return Optional.empty();
	}

	private void setGroup( List<T> values,
		Optional<MTPermissionGroup> groupMaybe,
		MTQueryActionProvider.RevisionHandler revisionHandler,
		MTRemoteChangeHandler errorHandler )
	{
		// An empty choice does nothing: no progress display and no worker.
		if ( groupMaybe.isPresent() )
		{
			MTPermissionGroup group = groupMaybe.get();

			CompletableFuture<Void> future = new CompletableFuture<>();
			getShell().showProgress( future, Babel.getInstance().getString( "GroupAction.updating" ) );
			new SwingWorker<List<Object>, Void>()
			{
				@Override
				protected List<Object> doInBackground() throws Exception
				{
					Thread.sleep( 250 );
					List<Object> updated = new ArrayList<>();
					// Values the user may not edit are skipped without any message.
					values.stream().filter( GroupAction.this::isEditable ).forEach( value ->
					{
						// Per-value failures are handled so the loop continues. A remote change
						// error goes to the error handler and a revision conflict joins the locked
						// list. Any other throwable is reported, then rethrown, which ends the
						// loop and fails the worker.
						try
						{
							if ( isRevisionLocked( value ) )
							{
								revisionHandler.addLockedRevision( value );
							}
							else
							{
								setGroup( value, group );
								save( value );
								// Only values that were saved reach valuesUpdated.
								updated.add( value );
							}
						} catch ( MTRemoteChangeException ex )
						{
							errorHandler.remoteChangeException( ex );
						} catch ( MTRevisionException ex )
						{
							revisionHandler.addLockedRevision( value );
						} catch ( Throwable t )
						{
							errorHandler.unknownError( t );
							throw t;
						}
					} );
					return updated;
				}

				@Override
				protected void done()
				{
					try
					{
						// The progress display closes first; then the support receives the saved
						// values and the revision handler shows any locked ones. If the worker
						// failed, get() throws, both steps are skipped and a RuntimeException is
						// raised.
						future.complete( null );
						getSupport().valuesUpdated( this.get() );
						revisionHandler.showLockedRevisions();
					} catch ( ExecutionException | InterruptedException ex )
					{
						throw new RuntimeException( ex );
					}
				}
			}.execute();
		}
	}

	private boolean isAllEditable()
	{
		return getValues().stream().allMatch( this::isEditable );
	}

	private boolean isAnyEditable()
	{
		return getValues().stream().anyMatch( this::isEditable );
	}

	private boolean isEditable( T value )
	{
		// Admins may edit every value; other users only the values they own.
		return store.getCurrentUser().isAdmin() || isOwner( value );
	}

	private static class Models extends GroupAction<MTModel>
	{
		private Models( MTStore store,
			Shell shell,
			MTQueryActionProvider.Support support,
			List<MTModel> values )
		{
			super( store, shell, support, values );
		}

		@Override
		boolean isEnabled( QueryBuilderFactory.QueryType type )
		{
			return type == QueryBuilderFactory.QueryType.MODEL;
		}

		@Override
		boolean isOwner( MTModel value )
		{
			// Ownership is decided by equals between the current user and the model's owner.
			return getStore().getCurrentUser().equals( value.getOwner() );
		}

		@Override
		String getDescription()
		{
			return Babel.getInstance().getString( "GroupAction.modelDescription" );
		}

		@Override
		String getPermissionsMessage()
		{
			return Babel.getInstance().getString( "GroupAction.modelPermissions" );
		}

		@Override
		MTPermissionGroup getGroup( MTModel value )
		{
			return value.getGroup();
		}

		@Override
		void setGroup( MTModel value, MTPermissionGroup group )
		{
			value.setGroup( group );
		}

		@Override
		void save( MTModel value ) throws MTRemoteChangeException
		{
			value.save();
		}

		@Override
		boolean isRevisionLocked( MTModel value )
		{
			return value.isRevisionLocked();
		}
	}

	private static class Symbols extends GroupAction<MTSymbol>
	{
		private Symbols( MTStore store,
			Shell shell,
			MTQueryActionProvider.Support support,
			List<MTSymbol> values )
		{
			super( store, shell, support, values );
		}

		@Override
		boolean isEnabled( QueryBuilderFactory.QueryType type )
		{
			return type == QueryBuilderFactory.QueryType.SYMBOL;
		}

		@Override
		boolean isOwner( MTSymbol value )
		{
			return getStore().getCurrentUser().equals( value.getOwner() );
		}

		@Override
		String getDescription()
		{
			return Babel.getInstance().getString( "GroupAction.symbolDescription" );
		}

		@Override
		String getPermissionsMessage()
		{
			return Babel.getInstance().getString( "GroupAction.symbolPermissions" );
		}

		@Override
		MTPermissionGroup getGroup( MTSymbol value )
		{
			return value.getGroup();
		}

		/**
		 * A chosen MTGroupHeader is applied as is. Any other group is resolved to the current
		 * user's default group for the current repository's ID.
		 */
		@Override
		void setGroup( MTSymbol value, MTPermissionGroup group )
		{
			// The default group stands for the user's default group, as for models.
			value.setGroup( group instanceof MTGroupHeader header ? header
				: getStore().getCurrentUser().getDefaultGroup( getStore().getCurrentRepository().getID() ) );
		}

		@Override
		void save( MTSymbol value ) throws MTRemoteChangeException
		{
			value.save();
		}

		@Override
		boolean isRevisionLocked( MTSymbol value )
		{
			return value.isRevisionLocked();
		}
	}
}
