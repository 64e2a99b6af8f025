/*
 * Narrows a query to the unused entities of one kind and then sorts the result by title. Each
 * nested subclass names one kind and the query type it fits: symbols, attribute types, document
 * sources, document types, layer types, and document roots reached through variables. A subclass
 * supplies the narrowing step in applyImpl. The final apply runs that step and then sorts, using
 * the store's current language and the default locale. The editor component has a label and
 * nothing to edit, and it is marked active when the filter is built.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQuery.SortColumn;
import se.pelrabex.extensions.store.query.MTSortableQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory.QueryType;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Filter that selects the unused entities of a given type, sorted by title.
 * 
 */
public abstract class UnusedFilter extends AbstractQueryFilter {

	/**
	 * Created once per instance from a supplier that returns a new empty list, and shared by every
	 * subclass through getFilterComponent.
	 */
	private final DefaultFilterEditor editor = DefaultFilterEditor
			.fromActionSupplier( () -> new ArrayList<>() );

	public UnusedFilter( Context context )
	{
		super( context );
		// The action only carries the localized label, and its actionPerformed is empty, so
		// clicking it changes no selection and fires no change.
		editor.setAction( new AbstractAction(
				Babel.getInstance().getString( "UnusedFilter.subset" ) ){

			@Override
			public void actionPerformed( ActionEvent e )
			{}
		} );
		// Marked active at construction, so the editor looks switched on whenever the filter is
		// shown.
		editor.setActive( true );
	}

	/**
	 * Subclass hook: switches the query to one entity kind and narrows it to the unused ones.
	 * apply calls it before sorting.
	 */
	abstract MTQuery applyImpl( MTQuery query );

	@Override
	public Optional<String> getDescription()
	{
		return Optional.of(
				Babel.getInstance().getString( "UnusedFilter.description" ) );
	}

	@Override
	public Icon getIcon()
	{
		return new HiDpiIcon( URLS.createURL( "icon:t24/trash_open.png" ) );
	}

	@Override
	public boolean isSelectionFilter()
	{
		return true;
	}

	@Override
	public boolean isApplied( MTQuery query )
	{
		// Reads only the single selectUnused flag of the query state, so every subclass answers
		// the same way for a given query, whatever entity kind it narrows to.
		return query.getState().isSelectUnused();
	}

	@Override
	public void loadFromQuery( MTQuery query )
	{
		// nothing
	}

	/**
	 * Final, so no subclass can skip the title sort that follows its applyImpl.
	 */
	@Override
	public final MTQuery apply( MTQuery query )
	{
		query = applyImpl( query );
		// A narrowed query that is not an MTSortableQuery is returned unsorted.
		if ( query instanceof MTSortableQuery ) {
			query = ((MTSortableQuery) query).sort( SortColumn.TITLE, true,
					getContext().getStore().getCurrentLanguage(),
					Locale.getDefault() );
		}
		return query;
	}

	@Override
	public JComponent getFilterComponent()
	{
		return editor;
	}

	public static class Symbols extends UnusedFilter {

		public Symbols( Context context )
		{
			super( context );
		}

		@Override
		MTQuery applyImpl( MTQuery query )
		{
			// Switches to symbols first, because the incoming query may be of another kind.
			return query.symbols().selectUnused();
		}

		@Override
		public String getName()
		{
			return Babel.getInstance().getString( "UnusedFilter.objects" );
		}

		@Override
		public boolean isApplicable( MTQuery query )
		{
			// A query with no result type gives an empty Optional and so counts as not applicable.
			return getResultType( query ).map(
					t -> t == QueryType.SYMBOL ).orElse( false );
		}
	}

	public static class AttributeTypes extends UnusedFilter {

		public AttributeTypes( Context context )
		{
			super( context );
		}

		@Override
		MTQuery applyImpl( MTQuery query )
		{
			return query.attributeTypes().selectUnused();
		}

		@Override
		public String getName()
		{
			return Babel.getInstance().getString(
					"UnusedFilter.attributeTypes" );
		}

		@Override
		public boolean isApplicable( MTQuery query )
		{
			return getResultType( query ).map(
					t -> t == QueryType.ATTRIBUTE_TYPE ).orElse( false );
		}
	}

	public static class DocumentSources extends UnusedFilter {

		public DocumentSources( Context context )
		{
			super( context );
		}

		@Override
		MTQuery applyImpl( MTQuery query )
		{
			return query.documentSources().selectUnused();
		}

		@Override
		public String getName()
		{
			return Babel.getInstance().getString( "UnusedFilter.documents" );
		}

		@Override
		public boolean isApplicable( MTQuery query )
		{
			return getResultType( query ).map(
					t -> t == QueryType.DOCUMENT_SOURCES ).orElse( false );
		}
	}

	public static class DocumentTypes extends UnusedFilter {

		public DocumentTypes( Context context )
		{
			super( context );
		}

		@Override
		MTQuery applyImpl( MTQuery query )
		{
			return query.documentTypes().selectUnused();
		}

		@Override
		public String getName()
		{
			return Babel.getInstance().getString( "UnusedFilter.documentTypes" );
		}

		@Override
		public boolean isApplicable( MTQuery query )
		{
			return getResultType( query ).map(
					t -> t == QueryType.DOCUMENT_TYPE ).orElse( false );
		}
	}

	public static class DocumentRoots extends UnusedFilter {

		public DocumentRoots( Context context )
		{
			super( context );
		}

		@Override
		MTQuery applyImpl( MTQuery query )
		{
			// Document roots are found through the variables query, which is why isApplicable
			// below matches VARIABLE and not a document type.
			return query.variables().selectUnusedDocumentRoots();
		}

		@Override
		public String getName()
		{
			return Babel.getInstance().getString( "UnusedFilter.documentRoots" );
		}

		@Override
		public boolean isApplicable( MTQuery query )
		{
			return getResultType( query ).map(
					t -> t == QueryType.VARIABLE ).orElse( false );
		}
	}

	public static class LayerTypes extends UnusedFilter {

		public LayerTypes( Context context )
		{
			super( context );
		}

		@Override
		MTQuery applyImpl( MTQuery query )
		{
			return query.layerTypes().selectUnused();
		}

		@Override
		public String getName()
		{
			return Babel.getInstance().getString( "UnusedFilter.layerTypes" );
		}

		@Override
		public boolean isApplicable( MTQuery query )
		{
			return getResultType( query ).map(
					t -> t == QueryType.LAYER_TYPE ).orElse( false );
		}
	}
}
