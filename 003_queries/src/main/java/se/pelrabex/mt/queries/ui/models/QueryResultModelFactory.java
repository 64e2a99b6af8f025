/*
 * Builds the table model that matches a query builder's query type. Both public entry points first
 * re-sort any sortable query by title, ascending, in the store's current language and the default
 * locale. They then delegate to one switch that constructs the matching result model subclass.
 * createModel serves ordinary browsing and fixes the locked-model, initial-revision and publish
 * flags to false. createPublishModel marks models as publish models, always loads contexts for
 * symbol and document-source queries, and detaches the model before returning it.
 */
package se.pelrabex.mt.queries.ui.models;

import java.util.Collection;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTDocumentSourceQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSortableQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;

public class QueryResultModelFactory
{
  /**
   * The factory holds no state; the private constructor leaves this method as the only way to
   * obtain an instance.
   */
  public static QueryResultModelFactory newInstance()
  {
    return new QueryResultModelFactory();
  }

  private QueryResultModelFactory()
  {
  }

  public QueryResultModel createModel( QueryBuilderFactory.QueryType queryType, MTStore store,
    RepositoryConfiguration configuration, Shell shell, ProviderHelper providers, AttributeHelper attributes,
    Collection<DocumentSource> documentSources, MTQuery query,
    Function<String, Optional<Integer>> columnFilter, boolean showAll, boolean loadContexts ) throws Exception
  {
    // sort returns a query that replaces the local parameter. Queries that are not sortable pass
    // through unchanged.
    if (query instanceof MTSortableQuery)
    {
      query = ((MTSortableQuery) query).sort( MTQuery.SortColumn.TITLE, true, store.getCurrentLanguage(),
        Locale.getDefault() );
    }
    // Because inLockedModels is false here, loadContexts can only select the plain storeContexts
    // path below, never the locked-revisions one.
    return createResultModel( queryType, store, configuration, shell, providers, attributes, documentSources,
      query, columnFilter, showAll, false, false, false, loadContexts );
  }

  public QueryResultModel createPublishModel( QueryBuilderFactory.QueryType queryType, MTStore store,
    RepositoryConfiguration configuration, Shell shell, ProviderHelper providers, AttributeHelper attributes,
    Collection<DocumentSource> documentSources, MTQuery query, Function<String, Optional<Integer>> columnFilter,
    boolean showAll, boolean inLockedModels, boolean includeInitialModelRevisions ) throws Exception
  {

    if (query instanceof MTSortableQuery)
    {
      query = ((MTSortableQuery) query).sort( MTQuery.SortColumn.TITLE, true, store.getCurrentLanguage(),
        Locale.getDefault() );
    }
    // Passing true for both isPublish and loadContexts means symbol and document-source queries
    // always store their model contexts on this path.
    QueryResultModel model = createResultModel( queryType, store, configuration, shell, providers, attributes,
      documentSources, query, columnFilter, showAll, inLockedModels, includeInitialModelRevisions,
      true, true );
    // detach runs immediately after construction. For SubscriberResult, detach unregisters the
    // store listener its constructor added, so the returned model does not follow later subscriber
    // changes through that listener.
    model.detach();

    return model;
  }

  /**
   * columnFilter reaches only the model, document, document-source and symbol results; models such
   * as PublishProfileResult and SubscriberResult install their own filter in their constructors.
   * isPublish reaches only the model, document-source and symbol results.
   */
  private QueryResultModel createResultModel( QueryBuilderFactory.QueryType queryType, MTStore store,
    RepositoryConfiguration configuration, Shell shell, ProviderHelper providers, AttributeHelper attributes,
    Collection<DocumentSource> documentSources, MTQuery query,
    Function<String, Optional<Integer>> columnFilter, boolean showAll, boolean inLockedModels,
    boolean includeInitialModelRevisions, boolean isPublish, boolean loadContexts )
  {
    switch (queryType)
    {
      case MODEL:
        return new ModelResult( store, configuration, shell, attributes, query, columnFilter, showAll, isPublish );
      case ATTRIBUTE_TYPE:
        return new AttributeTypeResult( store, configuration, shell, attributes, query, showAll );
      case COLOR_SCHEME:
        return new ColorSchemeResult( store, configuration, shell, query, showAll, attributes );
      case DOCUMENT:
        return new DocumentResult( store, configuration, shell, query, columnFilter,
          showAll, false, attributes );
      case DOCUMENT_SOURCES:
        // The cast assumes a DOCUMENT_SOURCES query type always comes with an
        // MTDocumentSourceQuery; any other query class throws ClassCastException. With
        // inLockedModels, contexts are taken from locked revisions, including initial model
        // revisions when requested; otherwise current contexts are stored. Both variants use the
        // MODEL result context.
        if (loadContexts)
        {
          if (inLockedModels)
          {
            query = ((MTDocumentSourceQuery) query).storeContextsLockedRevisions( includeInitialModelRevisions,
              MTQuery.ResultContext.MODEL );
          }
          else
          {
            query = ((MTDocumentSourceQuery) query).storeContexts( MTQuery.ResultContext.MODEL );
          }
        }

        return new DocumentSourceResult( store, configuration, shell, attributes, documentSources, query,
          columnFilter, showAll, isPublish );
      case DOCUMENT_TYPE:
        return new DocumentTypeResult( store, configuration, shell, query, showAll, attributes );
      case IMAGE:
        return new ImageResult( store, configuration, shell, query, showAll, attributes );
      case LAYER_TYPE:
        return new LayerTypeResult( store, configuration, shell, query, showAll, attributes );
      case LIST:
        return new ListResult( store, configuration, shell, query, showAll, attributes );
      case PUBLISH_PROFILE:
        return new PublishProfileResult( store, configuration, shell, query, showAll, attributes );
      case SYMBOL:
        // The same context choice as for document sources, here casting to MTSymbolQuery.
        if (loadContexts)
        {
          if (inLockedModels)
          {
            query = ((MTSymbolQuery) query).storeContextsLockedRevisions( includeInitialModelRevisions,
              MTQuery.ResultContext.MODEL );
          }
          else
          {
            query = ((MTSymbolQuery) query).storeContexts( MTQuery.ResultContext.MODEL );
          }
        }

        return new SymbolResult( store, configuration, shell, attributes, query, columnFilter, showAll, isPublish );
      case TIMESTAMP:
        return new TimestampResult( store, configuration, shell, query, showAll, attributes );
      case VARIABLE:
        return new VariableResult( store, configuration, shell, query, showAll, attributes );
      case USER:
        return new UserResult( store, configuration, shell, query, showAll, attributes );
      case SUBSCRIBER:
        return new SubscriberResult( store, configuration, shell, query, showAll, attributes );
      case ENTITY_PROPERTY:
        return new EntityPropertyResult( store, configuration, shell, query, showAll, attributes );
      case PLUGIN_DATA:
        // Optional.get throws NoSuchElementException when providers has no data presenter for the
        // query state's provider.
        return new PluginDataResult( store, configuration, shell, query,
          providers.getDataPresenter( query.getState().getProvider() ).get(), showAll, attributes );
      default:
        // Any query type without a case here fails fast instead of returning null.
        throw new UnsupportedOperationException( "Unsupported query type: " + queryType.name() );
    }
  }
}
