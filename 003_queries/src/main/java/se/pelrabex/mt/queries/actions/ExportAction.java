/*
 * Offers an export action for query results, with one nested subclass per result type, chosen by
 * getCompatible from the type of the support's query. The shared performAction asks for a .bmt
 * target file and confirms any overwrite. It then shows progress tied to a future and runs the
 * export on a SwingWorker thread. In the background it fills an MTExportConfig with the file, the
 * store's current languages and one content entry: the subclass's export type paired with a query
 * that selects the chosen values by ID. The action is enabled only with at least one value, and
 * document sources add a further check.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * T is the element type of the selected values; subclasses supply only the export type and the
 * query that selects those values.
 */
public abstract class ExportAction<T> extends AbstractQueryAction<T>
{
	protected final MTStore store;

	protected final MTExportService exportService;

	/**
	 * Passed to MTExportConfig.addContent together with getQuery's result, and it may differ from
	 * T: Models and Symbols export the complete model and symbol classes.
	 */
	abstract Class getExportType();

	/**
	 * Receives a fresh query from the current workspace along with the selected values, and
	 * narrows it to those values' IDs.
	 */
	abstract MTQuery getQuery( MTQuery query, List<T> values );

	/**
	 * Private, so instances come only from the nested subclasses built in getCompatible; every
	 * type shares the same title and icon.
	 */
	private ExportAction( MTStore store,
		Shell shell,
		MTQueryActionProvider.Support support,
		MTExportService exportService,
		List<T> values )
	{
		super( shell,
			Babel.getInstance().getString( "ExportAction.title" ),
			new HiDpiIcon( URLS.createURL( "icon:t24/box_out.png" ) ),
			support,
			values );
		this.store = store;
		this.exportService = exportService;
	}

	/**
	 * Returns at most one action, matching the result type of the support's query; an absent type,
	 * or one without a case here, yields an empty list. The values list is cast unchecked to that
	 * case's element type, so its elements must match the query's result type. For example, a
	 * SYMBOL query gives one Symbols action over the given values.
	 */
	public static List<ExportAction> getCompatible( MTStore store,
		Shell shell,
		MTQueryActionProvider.Support support,
		MTExportService exportService,
		List<?> values )
	{
		List<ExportAction> result = new ArrayList<>();
		getResultType( support.getQuery() ).ifPresent( type ->
		{
			switch ( type )
			{
				case MODEL:
					result.add( new Models( store, shell, support, exportService, (List<MTModel>) values ) );
					break;
				case ATTRIBUTE_TYPE:
					result.add( new AttributeTypes( store, shell, support, exportService, (List<MTAttributeType>) values ) );
					break;
				case COLOR_SCHEME:
					result.add( new ColorSchemes( store, shell, support, exportService, (List<MTColorScheme>) values ) );
					break;
				case DOCUMENT_SOURCES:
					result.add( new DocumentSources( store, shell, support, exportService, (List<Document>) values ) );
					break;
				case DOCUMENT_TYPE:
					result.add( new DocumentTypes( store, shell, support, exportService, (List<MTDocumentType>) values ) );
					break;
				case IMAGE:
					result.add( new Images( store, shell, support, exportService, (List<MTImage>) values ) );
					break;
				case LAYER_TYPE:
					result.add( new LayerTypes( store, shell, support, exportService, (List<MTLayerType>) values ) );
					break;
				case LIST:
					result.add( new Lists( store, shell, support, exportService, (List<MTList>) values ) );
					break;
				case PUBLISH_PROFILE:
					result.add( new PublishProfiles( store, shell, support, exportService, (List<MutablePublishProfile>) values ) );
					break;
				case SYMBOL:
					result.add( new Symbols( store, shell, support, exportService, (List<MTSymbol>) values ) );
					break;
				case VARIABLE:
					result.add( new Variables( store, shell, support, exportService, (List<MTVariable>) values ) );
					break;
			}
		} );
		return result;
	}

	@Override
	public MTQueryActionProvider.Priority getPriority()
	{
		return MTQueryActionProvider.Priority.NORMAL;
	}

	@Override
	public Optional<String> getToolTip()
	{
		// With no values the tooltip explains that nothing is selected; otherwise it shows the
		// export description.
		if ( getValues().isEmpty() )
		{
			return Optional.of( Babel.getInstance().getString( "AbstractQueryAction.noSelection" ) );
		}
		return Optional.of( Babel.getInstance().getString( "ExportAction.description" ) );
	}

	@Override
	public boolean isEnabled()
	{
		return !getValues().isEmpty();
	}

	@Override
	public void performAction( Component invoker, Point point, MTRemoteChangeHandler errorHandler )
	{
		// This window owns both the file chooser and the overwrite dialog.
		Window window = SwingUtilities.getWindowAncestor( invoker );
		File exportFile = UISwingUtils.selectFile( window,
			JFileChooser.SAVE_DIALOG,
			null,
			Babel.getInstance().getString( "ExportAction.dialogTitle" ),
			Babel.getInstance().getString( "ExportAction.approveText" ),
			Babel.getInstance().getString( "ExportAction.fileDesc" ),
			new String[] { ".bmt" } );
		// A null file means the chooser was cancelled, so nothing is exported.
		if ( exportFile == null )
		{
			return;
		}
		// Only an existing file prompts. Any answer but Yes, including closing the dialog, cancels
		// the export.
		if ( exportFile.exists() )
		{
			int result = JOptionPane.showConfirmDialog( window,
				Babel.getInstance().getString( "ExportAction.overwriteMessage" ),
				Babel.getInstance().getString( "ExportAction.overwriteTitle" ),
				JOptionPane.YES_NO_OPTION );
			if ( result != JOptionPane.YES_OPTION )
			{
				return;
			}
		}

		// The future drives the shell's progress display and is completed only in done(), so the
		// indicator stays up for the whole background export.
		CompletableFuture<Void> future = new CompletableFuture<>();
		getShell().showProgress( future, Babel.getInstance().getString( "ExportAction.exporting" ) );
		new SwingWorker<Void, Void>()
		{
			@Override
			protected Void doInBackground() throws Exception
			{
				// Pauses 250 ms on the worker thread before building the config.
				Thread.sleep( 250 );
				MTExportConfig config = exportService.createConfig();
				config.setExportFile( exportFile );
				// Removal history is left out. The languages are the store's current ones at the
				// time the export runs.
				config.setExportRemovalHistory( false );
				config.setLanguages( store.getCurrentLanguages() );
				// The query and the ID selection are built on the worker thread, against whichever
				// workspace is current when the export runs.
				MTQuery query = store.getCurrentWorkspace().createQuery();
				config.addContent( getExportType(), getQuery( query, getValues() ) );
				exportService.runExport( config );
				return null;
			}

			@Override
			protected void done()
			{
				try
				{
					// Completing the future first closes the progress display even when the export
					// failed. get() then rethrows any background failure as an ExecutionException,
					// which is surfaced here as a RuntimeException on the event thread.
					future.complete( null );
					this.get();
				} catch ( ExecutionException | InterruptedException ex )
				{
					throw new RuntimeException( ex );
				}
			}
		}.execute();
	}

	private static class Models extends ExportAction<MTModel>
	{
		private Models( MTStore store,
			Shell shell,
			MTQueryActionProvider.Support support,
			MTExportService exportService,
			List<MTModel> values )
		{
			super( store, shell, support, exportService, values );
		}

		@Override
		Class getExportType()
		{
			// Selected models are exported as MTCompleteModel content, selected by model ID.
			return MTCompleteModel.class;
		}

		@Override
		MTQuery getQuery( MTQuery query, List<MTModel> values )
		{
			return query.models().select( values.stream().map( MTHistoryEnabled::getID ).collect( Collectors.toList() ) );
		}
	}

	private static class AttributeTypes extends ExportAction<MTAttributeType>
	{
		private AttributeTypes( MTStore store,
			Shell shell,
			MTQueryActionProvider.Support support,
			MTExportService exportService,
			List<MTAttributeType> values )
		{
			super( store, shell, support, exportService, values );
		}

		@Override
		Class getExportType()
		{
			return MTAttributeType.class;
		}

		@Override
		MTQuery getQuery( MTQuery query, List<MTAttributeType> values )
		{
			return query.attributeTypes().select( values.stream().map( MTHistoryEnabled::getID ).collect( Collectors.toList() ) );
		}
	}

	private static class ColorSchemes extends ExportAction<MTColorScheme>
	{
		private ColorSchemes( MTStore store,
			Shell shell,
			MTQueryActionProvider.Support support,
			MTExportService exportService,
			List<MTColorScheme> values )
		{
			super( store, shell, support, exportService, values );
		}

		@Override
		Class getExportType()
		{
			return MTColorScheme.class;
		}

		@Override
		MTQuery getQuery( MTQuery query, List<MTColorScheme> values )
		{
			// Color scheme IDs are read through MTColorSchemeHeader.
			return query.colorSchemes().select( values.stream().map( MTColorSchemeHeader::getID ).collect( Collectors.toList() ) );
		}
	}

	private static class DocumentSources extends ExportAction<Document>
	{
		private DocumentSources( MTStore store,
			Shell shell,
			MTQueryActionProvider.Support support,
			MTExportService exportService,
			List<Document> values )
		{
			super( store, shell, support, exportService, values );
		}

		@Override
		Class getExportType()
		{
			return MTDocument.class;
		}

		@Override
		public boolean isEnabled()
		{
			// Besides a non-empty selection, every document's source ID must equal "mt.documents",
			// and one document from another source disables the whole action. For example, two
			// mt.documents entries plus one from elsewhere give false.
			return super.isEnabled() && getValues().stream()
				.allMatch( doc -> doc.getSource().getID().equals( "mt.documents" ) );
		}

		@Override
		MTQuery getQuery( MTQuery query, List<Document> values )
		{
			// Selects by the ID of each document's backing MTDocument, not by the Document itself.
			return query.documents().select( values.stream().map( doc -> source( doc ).getID() ).collect( Collectors.toList() ) );
		}

		private MTDocument source( Document document )
		{
			// Unwraps the "mt.source" metadata with get() and casts its data to MTDocument. A
			// document lacking that metadata throws NoSuchElementException.
			return (MTDocument) ((MetaData) document.getMetaData( "mt.source" ).get()).getData();
		}
	}

	private static class DocumentTypes extends ExportAction<MTDocumentType>
	{
		private DocumentTypes( MTStore store,
			Shell shell,
			MTQueryActionProvider.Support support,
			MTExportService exportService,
			List<MTDocumentType> values )
		{
			super( store, shell, support, exportService, values );
		}

		@Override
		Class getExportType()
		{
			return MTDocumentType.class;
		}

		@Override
		MTQuery getQuery( MTQuery query, List<MTDocumentType> values )
		{
			return query.documentTypes().select(
				values.stream().map( MTHistoryEnabled::getID ).collect( Collectors.toList() ) );
		}
	}

	private static class Images extends ExportAction<MTImage>
	{
		private Images( MTStore store,
			Shell shell,
			MTQueryActionProvider.Support support,
			MTExportService exportService,
			List<MTImage> values )
		{
			super( store, shell, support, exportService, values );
		}

		@Override
		Class getExportType()
		{
			return MTImage.class;
		}

		@Override
		MTQuery getQuery( MTQuery query, List<MTImage> values )
		{
			return query.images().select( values.stream().map( MTImage::getID ).collect( Collectors.toList() ) );
		}
	}

	private static class LayerTypes extends ExportAction<MTLayerType>
	{
		private LayerTypes( MTStore store,
			Shell shell,
			MTQueryActionProvider.Support support,
			MTExportService exportService,
			List<MTLayerType> values )
		{
			super( store, shell, support, exportService, values );
		}

		@Override
		Class getExportType()
		{
			return MTLayerType.class;
		}

		@Override
		MTQuery getQuery( MTQuery query, List<MTLayerType> values )
		{
			return query.layerTypes().select( values.stream().map( MTNamedObject::getID ).collect( Collectors.toList() ) );
		}
	}

	private static class Lists extends ExportAction<MTList>
	{
		private Lists( MTStore store,
			Shell shell,
			MTQueryActionProvider.Support support,
			MTExportService exportService,
			List<MTList> values )
		{
			super( store, shell, support, exportService, values );
		}

		@Override
		Class getExportType()
		{
			return MTList.class;
		}

		@Override
		MTQuery getQuery( MTQuery query, List<MTList> values )
		{
			return query.lists().select( values.stream().map( MTHistoryEnabled::getID ).collect( Collectors.toList() ) );
		}
	}

	private static class PublishProfiles extends ExportAction<MutablePublishProfile>
	{
		private PublishProfiles( MTStore store,
			Shell shell,
			MTQueryActionProvider.Support support,
			MTExportService exportService,
			List<MutablePublishProfile> values )
		{
			super( store, shell, support, exportService, values );
		}

		@Override
		Class getExportType()
		{
			return MutablePublishProfile.class;
		}

		@Override
		MTQuery getQuery( MTQuery query, List<MutablePublishProfile> values )
		{
			return query.publishProfiles().select(
				values.stream().map( MutablePublishProfile::getID ).collect( Collectors.toList() ) );
		}
	}

	private static class Symbols extends ExportAction<MTSymbol>
	{
		private Symbols( MTStore store,
			Shell shell,
			MTQueryActionProvider.Support support,
			MTExportService exportService,
			List<MTSymbol> values )
		{
			super( store, shell, support, exportService, values );
		}

		@Override
		Class getExportType()
		{
			// Selected symbols are exported as MTCompleteSymbol content.
			return MTCompleteSymbol.class;
		}

		@Override
		MTQuery getQuery( MTQuery query, List<MTSymbol> values )
		{
			return query.symbols().select( values.stream().map( MTHistoryEnabled::getID ).collect( Collectors.toList() ) );
		}
	}

	private static class Variables extends ExportAction<MTVariable>
	{
		private Variables( MTStore store,
			Shell shell,
			MTQueryActionProvider.Support support,
			MTExportService exportService,
			List<MTVariable> values )
		{
			super( store, shell, support, exportService, values );

		}

		@Override
		Class getExportType()
		{
			return MTVariable.class;
		}

		@Override
		MTQuery getQuery( MTQuery query, List<MTVariable> values )
		{
			return query.variables().select( values.stream().map( MTVariable::getID ).collect( Collectors.toList() ) );
		}
	}
}
