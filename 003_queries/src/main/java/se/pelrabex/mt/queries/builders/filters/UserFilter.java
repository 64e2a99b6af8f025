/*
 * Narrows model, symbol or document queries to entities linked to chosen users: creators, owners,
 * last modifiers, maintainers, approvers or reviewers. The base class keeps the current selection
 * and mirrors it into the editor's text and active flag. apply hands the selection to the
 * subclass's apply(query, users) only when it is non-empty. loadFromQuery rebuilds the selection
 * from a query's state through loadUsersFromQuery and fires a change. The popup edits the same
 * selection. The maintainer, approver and reviewer filters add a proxy user with id "none" at the
 * top of the list so a query can also match entities that have no such user, and their apply turns
 * that proxy back into a boolean.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.Dimension;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory.QueryType;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class UserFilter extends AbstractQueryFilter {

	/**
	 * The lambdas call loadSortedUsers and createEditor on this instance, so subclass overrides
	 * are used and the user list is read from the repository only when the editor asks for it.
	 */
	private final DefaultFilterEditor editor = DefaultFilterEditor
			.fromEditorSupplier( List.class, () -> loadSortedUsers(),
					list -> createEditor( list ) );

	/**
	 * Field initializers run before the constructor body, so the proxy exists before any subclass
	 * code can use it.
	 */
	protected final MTUserHeader noUserProxy = createNoUserProxy();
	/**
	 * Set to a non-null list in the constructor. Empty means no user restriction.
	 */
	private List<MTUserHeader> selectedUsers;

	public UserFilter( Context context )
	{
		super( context );
		// Starts with an empty selection and fires no change, so the editor reads "<name>: <all
		// text>" and is inactive. getName runs here, during the superclass constructor, so an
		// override must not depend on subclass fields.
		setSelectedUsers( new ArrayList<>(), false );
	}

	/**
	 * Type-level test that the public isApplicable(MTQuery) delegates to once it has resolved the
	 * query's result type.
	 */
	abstract boolean isApplicable( QueryType type );

	/**
	 * Called only with a non-empty array. The subclass casts the query to the matching query
	 * interface and adds its user restriction.
	 */
	abstract MTQuery apply( MTQuery query, MTUserHeader... users );

	/**
	 * Must return a mutable list, because the maintainer, approver and reviewer versions insert
	 * the proxy at index 0.
	 */
	abstract List<MTUserHeader> loadUsersFromQuery( MTQuery query );

	/**
	 * Read each time the proxy's getFullName is called, so the localized overrides in the
	 * maintainer, approver and reviewer filters take effect.
	 */
	String getNoUserName()
	{
		return "None";
	}

	@Override
	public MTQueryActionProvider.Priority getPriority()
	{
		return MTQueryActionProvider.Priority.LOW;
	}

	@Override
	public Icon getIcon()
	{
		return new HiDpiIcon( URLS.createURL( "icon:t24/user.png" ) );
	}

	@Override
	public boolean isRemovable()
	{
		return true;
	}

	@Override
	public boolean isApplicable( MTQuery query )
	{
		// A missing result type counts as not applicable.
		return getResultType( query ).map( t -> isApplicable( t ) ).orElse(
				false );
	}

	@Override
	public void loadFromQuery( MTQuery query )
	{
		setSelectedUsers( loadUsersFromQuery( query ), true );
	}

	@Override
	public MTQuery apply( MTQuery query )
	{
		// An empty selection returns the query unchanged instead of passing an empty array to the
		// subclass.
		return selectedUsers.isEmpty() ? query : apply( query, selectedUsers
				.toArray( new MTUserHeader[] {} ) );
	}

	@Override
	public JComponent getFilterComponent()
	{
		return editor;
	}

	/**
	 * Stores the given list itself, not a copy. Example: name "Owner" with users whose full names
	 * are A and B gives the text "Owner: A, B", and the editor becomes active.
	 */
	private void setSelectedUsers( List<MTUserHeader> users,
			boolean fireChange )
	{
		this.selectedUsers = users;
		if ( users.isEmpty() ) {
			editor.setText( getName() + ": "
					+ Babel.getInstance().getString( "Text.all" ) );
		}
		else {
			editor.setText( users.stream().map( u -> u.getFullName() ).collect(
					Collectors.joining( ", ", getName() + ": ", "" ) ) );
		}
		editor.setActive( !users.isEmpty() );
		if ( fireChange ) {
			// Skipped during construction, when no listener should hear about the initial empty
			// selection.
			fireChange();
		}
	}

	protected List<? extends MTUserHeader> loadSortedUsers()
	{
		// Sorted by full name, with the user id breaking ties, so two users with the same full
		// name keep a stable order.
		return getContext().getStore().getCurrentRepository()
				.findAllUsersWithAccess().stream().sorted(
						Comparator.comparing( MTUser::getFullName ).thenComparing(
								MTUser::getUserId ) ).collect(
										Collectors.toList() );
	}

	/**
	 * Builds the popup from the list given by loadSortedUsers, with the current selection
	 * pre-checked.
	 */
	private DefaultFilterEditor.EditorPopup createEditor( List<MTUserHeader> availableUsers )
	{
		return new DefaultFilterEditor.EditorPopup(){

			@Override
			public JComponent getPopupComponent( Optional<Runnable> disposer )
			{
				// The panel's setSelected callback goes through setSelectedUsers, so picking users
				// updates the text and active flag and fires a change at once.
				JScrollPane sp = new JScrollPane(
						new MultipleSelectionPanel<MTUserHeader>( availableUsers, selectedUsers ){

							@Override
							protected String getName( MTUserHeader value )
							{
								return value.getFullName();
							}

							@Override
							protected Icon getIcon( MTUserHeader value )
							{
								// The proxy answers only a few methods, so it is detected by id
								// before getAvatar24, which it would reject, can be called.
								if ( value.getUserId().equals( "none" ) ) {
									return new HiDpiIcon( URLS.createURL(
											"icon:t24/navigate_minus.png" ) );
								}
								return value.getAvatar24();
							}

							@Override
							protected void setSelected( List<MTUserHeader> selected )
							{
								setSelectedUsers( selected, true );
							}
						} );
				// The list scrolls horizontally only, with a 900-pixel width cap and a 15-pixel
				// scroll step.
				sp.setBorder( null );
				sp.setHorizontalScrollBarPolicy(
						JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
				sp.setVerticalScrollBarPolicy(
						JScrollPane.VERTICAL_SCROLLBAR_NEVER );
				sp.setMaximumSize( new Dimension( 900, Integer.MAX_VALUE ) );
				sp.getHorizontalScrollBar().setUnitIncrement( 15 );
				return sp;
			}
		};
	}

	/**
	 * A dynamic proxy that answers only getUserId ("none"), getFullName, hashCode and equals. Any
	 * other call, toString included, throws UnsupportedOperationException. equals is true for any
	 * MTUserHeader whose id is "none", so a proxy from another filter instance also matches.
	 */
	private MTUserHeader createNoUserProxy()
	{
		return (MTUserHeader) Proxy.newProxyInstance( getClass().getClassLoader(),
				new Class[] { MTUserHeader.class },
				( obj, method, args ) -> {
					if ( "getUserId".equals( method.getName() ) ) {
						return "none";
					}
					if ( "getFullName".equals( method.getName() ) ) {
						return getNoUserName();
					}
					if ( "hashCode".equals( method.getName() ) ) {
						return "none".hashCode();
					}
					if ( "equals".equals( method.getName() ) ) {
						return args[0] instanceof MTUserHeader
								&& ((MTUserHeader) args[0]).getUserId().equals(
										"none" );
					}
					throw new UnsupportedOperationException( method.getName()
							+ " not supported on proxy." );
				} );
	}

	/**
	 * Shared label, description and query-state access for the three creator filters. Subclasses
	 * choose only the query type and the cast.
	 */
	abstract static class CreatorFilter extends UserFilter {

		public CreatorFilter( Context context )
		{
			super( context );
		}

		@Override
		public Optional<String> getDescription()
		{
			return Optional.of(
					Babel.getInstance().getString( "CreatorFilter.description" ) );
		}

		@Override
		public String getName()
		{
			return Babel.getInstance().getString( "CreatorFilter.title" );
		}

		@Override
		public boolean isApplied( MTQuery query )
		{
			return query.getState().isWithCreators();
		}

		@Override
		List<MTUserHeader> loadUsersFromQuery( MTQuery query )
		{
			// Returns the state's creator list only when the creator flag is set, and otherwise a
			// new empty list, which clears the selection.
			return query.getState().isWithCreators() ? query.getState()
					.getCreators() : new ArrayList<>();
		}
	}

	public static class ModelCreatorFilter extends CreatorFilter {

		public ModelCreatorFilter( Context context )
		{
			super( context );
		}

		@Override
		boolean isApplicable( QueryType type )
		{
			return type == QueryType.MODEL;
		}

		@Override
		MTQuery apply( MTQuery query, MTUserHeader... users )
		{
			// The cast assumes a model query, which is the only type this filter's isApplicable
			// accepts.
			return ( (MTModelQuery) query ).withCreators( users );
		}
	}

	public static class SymbolCreatorFilter extends CreatorFilter {

		public SymbolCreatorFilter( Context context )
		{
			super( context );
		}

		@Override
		boolean isApplicable( QueryType type )
		{
			return type == QueryType.SYMBOL;
		}

		@Override
		MTQuery apply( MTQuery query, MTUserHeader... users )
		{
			return ( (MTSymbolQuery) query ).withCreators( users );
		}
	}

	public static class DocumentCreatorFilter extends CreatorFilter {

		public DocumentCreatorFilter( Context context )
		{
			super( context );
		}

		@Override
		boolean isApplicable( QueryType type )
		{
			return type == QueryType.DOCUMENT;
		}

		@Override
		MTQuery apply( MTQuery query, MTUserHeader... users )
		{
			return ( (MTDocumentQuery) query ).withCreators( users );
		}
	}

	abstract static class OwnerFilter extends UserFilter {

		public OwnerFilter( Context context )
		{
			super( context );
		}

		@Override
		public Optional<String> getDescription()
		{
			return Optional.of(
					Babel.getInstance().getString( "OwnerFilter.description" ) );
		}

		@Override
		public String getName()
		{
			return Babel.getInstance().getString( "OwnerFilter.title" );
		}

		@Override
		public boolean isApplied( MTQuery query )
		{
			return query.getState().isWithOwners();
		}

		@Override
		List<MTUserHeader> loadUsersFromQuery( MTQuery query )
		{
			return query.getState().isWithOwners() ? query.getState()
					.getOwners() : new ArrayList<>();
		}
	}

	public static class ModelOwnerFilter extends OwnerFilter {

		public ModelOwnerFilter( Context context )
		{
			super( context );
		}

		@Override
		boolean isApplicable( QueryType type )
		{
			// Owner filters are offered only when the current repository has permissions enabled,
			// in addition to the type check.
			return getContext().getStore().getCurrentRepository()
					.isEnablePermissions()
					&& type == QueryType.MODEL;
		}

		@Override
		MTQuery apply( MTQuery query, MTUserHeader... users )
		{
			return ( (MTModelQuery) query ).withOwners( users );
		}
	}

	public static class SymbolOwnerFilter extends OwnerFilter {

		public SymbolOwnerFilter( Context context )
		{
			super( context );
		}

		@Override
		boolean isApplicable( QueryType type )
		{
			return getContext().getStore().getCurrentRepository()
					.isEnablePermissions()
					&& type == QueryType.SYMBOL;
		}

		@Override
		MTQuery apply( MTQuery query, MTUserHeader... users )
		{
			return ( (MTSymbolQuery) query ).withOwners( users );
		}
	}

	public static class DocumentOwnerFilter extends OwnerFilter {

		public DocumentOwnerFilter( Context context )
		{
			super( context );
		}

		@Override
		boolean isApplicable( QueryType type )
		{
			return getContext().getStore().getCurrentRepository()
					.isEnablePermissions()
					&& type == QueryType.DOCUMENT;
		}

		@Override
		MTQuery apply( MTQuery query, MTUserHeader... users )
		{
			return ( (MTDocumentQuery) query ).withOwners( users );
		}
	}

	abstract static class LastModifiedByFilter extends UserFilter {

		public LastModifiedByFilter( Context context )
		{
			super( context );
		}

		@Override
		public Optional<String> getDescription()
		{
			return Optional.of( Babel.getInstance().getString(
					"LastModifiedByFilter.description" ) );
		}

		@Override
		public String getName()
		{
			return Babel.getInstance().getString( "LastModifiedByFilter.title" );
		}

		@Override
		public boolean isApplied( MTQuery query )
		{
			return query.getState().isWithLastModifiedBy();
		}

		@Override
		List<MTUserHeader> loadUsersFromQuery( MTQuery query )
		{
			// Same pattern as the creator and owner filters, keyed on the last-modified-by flag.
			return query.getState().isWithLastModifiedBy() ? query.getState()
					.getLastModifiedBy() : new ArrayList<>();
		}
	}

	public static class ModelLastModifiedByFilter extends LastModifiedByFilter {

		public ModelLastModifiedByFilter( Context context )
		{
			super( context );
		}

		@Override
		boolean isApplicable( QueryType type )
		{
			return type == QueryType.MODEL;
		}

		@Override
		MTQuery apply( MTQuery query, MTUserHeader... users )
		{
			return ( (MTModelQuery) query ).withLastModifiedBy( users );
		}
	}

	public static class SymbolLastModifiedByFilter extends
			LastModifiedByFilter {

		public SymbolLastModifiedByFilter( Context context )
		{
			super( context );
		}

		@Override
		boolean isApplicable( QueryType type )
		{
			return type == QueryType.SYMBOL;
		}

		@Override
		MTQuery apply( MTQuery query, MTUserHeader... users )
		{
			return ( (MTSymbolQuery) query ).withLastModifiedBy( users );
		}
	}

	public static class DocumentLastModifiedByFilter extends
			LastModifiedByFilter {

		public DocumentLastModifiedByFilter( Context context )
		{
			super( context );
		}

		@Override
		boolean isApplicable( QueryType type )
		{
			return type == QueryType.DOCUMENT;
		}

		@Override
		MTQuery apply( MTQuery query, MTUserHeader... users )
		{
			return ( (MTDocumentQuery) query ).withLastModifiedBy( users );
		}
	}

	public static class MaintainerFilter extends UserFilter {

		public MaintainerFilter( Context context )
		{
			super( context );
		}

		@Override
		public Optional<String> getDescription()
		{
			return Optional.of(
					Babel.getInstance().getString( "ModelerFilter.description" ) );
		}

		@Override
		public String getName()
		{
			return Babel.getInstance().getString( "ModelerFilter.title" );
		}

		@Override
		public Icon getIcon()
		{
			return new HiDpiIcon( URLS.createURL( "icon:t24/pencil.png" ) );
		}

		@Override
		boolean isApplicable( QueryType type )
		{
			// Offered only for model queries and only when revisions are enabled in the
			// configuration.
			return getContext().getConfiguration().isRevisionsEnabled()
					&& type == QueryType.MODEL;
		}

		@Override
		public boolean isApplied( MTQuery query )
		{
			return query.getState().isWithMaintainers();
		}

		@Override
		MTQuery apply( MTQuery query, MTUserHeader... users )
		{
			// Example: a selection of [proxy, A] gives includeNoMaintainer = true and the array
			// [A]. A selection of only the proxy gives true and an empty array.
			List<MTUserHeader> selected = Arrays.asList( users );
			boolean includeNoMaintainer = selected.stream().anyMatch(
					u -> u.getUserId().equals( "none" ) );
			selected = selected.stream().filter(
					u -> !u.getUserId().equals( "none" ) ).collect(
							Collectors.toList() );
			return ( (MTModelQuery) query ).withMaintainers( includeNoMaintainer,
					selected.toArray( new MTUserHeader[] {} ) );
		}

		@Override
		List<MTUserHeader> loadUsersFromQuery( MTQuery query )
		{
			if ( query.getState().isWithMaintainers() ) {
				// Copied, so inserting the proxy does not change the list held by the query state.
				final List<MTUserHeader> users = new ArrayList<>(
						query.getState().getMaintainers() );
				if ( query.getState().isIncludeNoMaintainers() )
					users.add( 0, noUserProxy );
				return users;
			}
			return new ArrayList<>();
		}

		@Override
		protected List<? extends MTUserHeader> loadSortedUsers()
		{
			// Copied into a new list because the superclass result has a wildcard element type.
			// The proxy is added after sorting, so it always stays first.
			List<MTUserHeader> result = new ArrayList<>(
					super.loadSortedUsers() );
			result.add( 0, noUserProxy );
			return result;
		}

		@Override
		String getNoUserName()
		{
			return Babel.getInstance().getString( "ModelerFilter.none" );
		}
	}

	public static class ApproverFilter extends UserFilter {

		public ApproverFilter( Context context )
		{
			super( context );
		}

		@Override
		public Optional<String> getDescription()
		{
			return Optional.of(
					Babel.getInstance().getString( "ApproverFilter.description" ) );
		}

		@Override
		public String getName()
		{
			return Babel.getInstance().getString( "ApproverFilter.title" );
		}

		@Override
		public Icon getIcon()
		{
			return new HiDpiIcon( URLS.createURL(
					"icon:t24/hand_thumb_up.png" ) );
		}

		@Override
		boolean isApplicable( QueryType type )
		{
			return getContext().getConfiguration().isRevisionsEnabled()
					&& type == QueryType.MODEL;
		}

		@Override
		public boolean isApplied( MTQuery query )
		{
			return query.getState().isWithApprovers();
		}

		@Override
		MTQuery apply( MTQuery query, MTUserHeader... users )
		{
			// Same split as in MaintainerFilter: the "none" entry becomes the include-no-approver
			// flag and is removed from the array of real users.
			List<MTUserHeader> selected = Arrays.asList( users );
			boolean includeNoApprover = selected.stream().anyMatch(
					u -> u.getUserId().equals( "none" ) );
			selected = selected.stream().filter(
					u -> !u.getUserId().equals( "none" ) ).collect(
							Collectors.toList() );
			return ( (MTModelQuery) query ).withApprovers( includeNoApprover,
					selected.toArray( new MTUserHeader[] {} ) );
		}

		@Override
		List<MTUserHeader> loadUsersFromQuery( MTQuery query )
		{
			// When the state has no approver restriction, a new empty list is returned, which
			// clears the selection.
			if ( query.getState().isWithApprovers() ) {
				final List<MTUserHeader> users = new ArrayList<>(
						query.getState().getApprovers() );
				if ( query.getState().isIncludeNoApprovers() )
					users.add( 0, noUserProxy );
				return users;
			}
			return new ArrayList<>();
		}

		@Override
		protected List<? extends MTUserHeader> loadSortedUsers()
		{
			List<MTUserHeader> result = new ArrayList<>(
					super.loadSortedUsers() );
			// The proxy leads the approver list, labelled by this class's getNoUserName.
			result.add( 0, noUserProxy );
			return result;
		}

		@Override
		String getNoUserName()
		{
			return Babel.getInstance().getString( "ApproverFilter.none" );
		}
	}

	public static class ReviewerFilter extends UserFilter {

		public ReviewerFilter( Context context )
		{
			super( context );
		}

		@Override
		public Optional<String> getDescription()
		{
			return Optional.of(
					Babel.getInstance().getString( "ReviewerFilter.description" ) );
		}

		@Override
		public String getName()
		{
			return Babel.getInstance().getString( "ReviewerFilter.title" );
		}

		@Override
		public Icon getIcon()
		{
			return new HiDpiIcon( URLS.createURL( "icon:t24/eyeglasses.png" ) );
		}

		@Override
		boolean isApplicable( QueryType type )
		{
			// Offered under the same conditions as the maintainer and approver filters: revisions
			// enabled and a model query.
			return getContext().getConfiguration().isRevisionsEnabled()
					&& type == QueryType.MODEL;
		}

		@Override
		public boolean isApplied( MTQuery query )
		{
			return query.getState().isWithReviewers();
		}

		@Override
		MTQuery apply( MTQuery query, MTUserHeader... users )
		{
			List<MTUserHeader> selected = Arrays.asList( users );
			// A selection of only real users gives false here, so entities without a reviewer are
			// left out.
			boolean includeNoReviewer = selected.stream().anyMatch(
					u -> u.getUserId().equals( "none" ) );
			selected = selected.stream().filter(
					u -> !u.getUserId().equals( "none" ) ).collect(
							Collectors.toList() );
			return ( (MTModelQuery) query ).withReviewers( includeNoReviewer,
					selected.toArray( new MTUserHeader[] {} ) );
		}

		@Override
		List<MTUserHeader> loadUsersFromQuery( MTQuery query )
		{
			if ( query.getState().isWithReviewers() ) {
				final List<MTUserHeader> users = new ArrayList<>(
						query.getState().getReviewers() );
				// The proxy is restored only when the state asks to include entities with no
				// reviewers.
				if ( query.getState().isIncludeNoReviewers() )
					users.add( 0, noUserProxy );
				return users;
			}
			return new ArrayList<>();
		}

		@Override
		protected List<? extends MTUserHeader> loadSortedUsers()
		{
			List<MTUserHeader> result = new ArrayList<>(
					super.loadSortedUsers() );
			// Same layout as the other revision filters: the "none" choice first, then users
			// sorted by name and id.
			result.add( 0, noUserProxy );
			return result;
		}

		@Override
		String getNoUserName()
		{
			return Babel.getInstance().getString( "ReviewerFilter.none" );
		}
	}
}
