/*
 * Exposes saved queries as MTNamedQuery objects. Each StoredQuery from the query data provider,
 * plus the common fixed queries that the provider creates, is wrapped in StoredQueryWrapper, which
 * fixes a 24-pixel icon when it is built. The per-type getters filter that combined list by the
 * result classes each query declares. The data provider and builder factory must both be set
 * through the protected setters before any query is listed, since the listing and every wrapper
 * use them. createQueryIcon picks an icon from the query's own icon, its plugin presenter, or a
 * file name derived from its result type.
 */
package se.pelrabex.mt.queries.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class NamedQueryProvider implements MTQueryProvider {

  /**
   * Held as the concrete QueryBuilderFactoryImpl because its context supplies the ProviderHelper
   * used for fixed queries and icons.
   */
  private final AtomicReference<QueryBuilderFactoryImpl> builderFactory =
          new AtomicReference<>();

  private final AtomicReference<QueryDataProvider> dataProvider =
          new AtomicReference<>();

  protected void setDataProvider(QueryDataProvider dataProvider) {
    this.dataProvider.set(dataProvider);
  }

  /**
   * A factory that is not a QueryBuilderFactoryImpl fails here with a ClassCastException.
   */
  protected void setBuilderFactory(QueryBuilderFactory factory) {
    builderFactory.set((QueryBuilderFactoryImpl) factory);
  }
  
  /**
   * Stored queries come first, then the fixed ones. The fixed queries are created anew on each
   * call, so each call also builds new wrappers and icons.
   */
  public List<MTNamedQuery> getQueries() {
    List<MTNamedQuery> result = new ArrayList<>();
    
    for(StoredQuery query : dataProvider.get().findQueries()) {
      result.add(new StoredQueryWrapper(query));
    }
    
    for(StoredQuery query : dataProvider.get().createCommonFixedQueries(
            builderFactory.get().getContext().getProviderHelper(),
            false)) {
      result.add(new StoredQueryWrapper(query));
    }
    
    return result;
  }
  
  /**
   * The filter goes to findQueries for stored queries, but for the fixed ones it is tested here
   * against each UUID string.
   */
  public List<MTNamedQuery> getQueries(Predicate<String> uuidFilter) {
    List<MTNamedQuery> result = new ArrayList<>();
    
    for(StoredQuery query : dataProvider.get().findQueries(uuidFilter)) {
      result.add(new StoredQueryWrapper(query));
    }
    
    for(StoredQuery query : dataProvider.get().createCommonFixedQueries(
            builderFactory.get().getContext().getProviderHelper(),
            false)) {
      if(uuidFilter.test(query.getUUID())) {
        result.add(new StoredQueryWrapper(query));
      }
    }
    
    return result;
  }  

  /**
   * Each of these getters scans the full result of getQueries(); getLayerTypeQueries, for example,
   * keeps the queries whose result types contain MTLayerType.class.
   */
  public List<MTNamedQuery> getAttributeTypeQueries() {
    return getQueries(MTAttributeType.class);
  }

  public List<MTNamedQuery> getColorSchemeQueries() {
    return getQueries(MTColorScheme.class);
  }

  public List<MTNamedQuery> getDocumentQueries() {
    return getQueries(MTDocument.class);
  }

  /**
   * Document sources are matched by the Document class, not by MTDocument.
   */
  public List<MTNamedQuery> getDocumentSourceQueries() {
    return getQueries(Document.class);
  }

  public List<MTNamedQuery> getDocumentTypeQueries() {
    return getQueries(MTDocumentType.class);
  }

  public List<MTNamedQuery> getImageQueries() {
    return getQueries(MTImage.class);
  }

  public List<MTNamedQuery> getLayerTypeQueries() {
    return getQueries(MTLayerType.class);
  }

  public List<MTNamedQuery> getListQueries() {
    return getQueries(MTList.class);
  }

  @Override
  public List<MTNamedQuery> getModelQueries() {
    return getQueries(MTModel.class);
  }
  
  @Override
  public List<MTNamedQuery> getSymbolQueries() {
    return getQueries(MTSymbol.class);
  }

  public List<MTNamedQuery> getTimestampQueries() {
    return getQueries(MTTimestamp.class);
  }

  public List<MTNamedQuery> getVariableQueries() {
    return getQueries(MTVariable.class);
  }

  public List<MTNamedQuery> getUserQueries() {
    return getQueries(MTUser.class);
  }

  public List<MTNamedQuery> getSubscriberQueries() {
    return getQueries(MTSubscriber.class);
  }

  public List<MTNamedQuery> getEntityPropertyQueries() {
    return getQueries(MTEntityProperty.class);
  }

  public MTNamedQuery getNamedQuery(StoredQuery query) {
    return new StoredQueryWrapper(query);
  }

  /**
   * Order of choice: the query's own icon at this size; otherwise an icon from its result type;
   * with no result type, the generic list.png.
   */
  public static Icon createQueryIcon(StoredQuery query,
          ProviderHelper providerHelper, int size) {
    return query.getIcon(size).orElseGet(
            () -> query.getResultType().map((t) -> {
              // Plugin queries take the find icon from the presenter of the provider named in the
              // query state. If there is no such presenter, or it returns null, the lambda returns
              // null; Optional.map turns that into empty, and the generic list icon is used.
              if (t == QueryBuilderFactory.QueryType.PLUGIN_DATA) {
                return providerHelper.getDataPresenter(
                        query.getQuery().getState().getProvider()).map((presenter) -> {
                  return presenter.getFindIcon(size);
                }).orElse(null);
              }

              // Result types without a case here leave name null and, as above, fall back to
              // list.png.
              String name = null;
              switch (t) {
                case ATTRIBUTE_TYPE:
                  name = "tab_pane_find.png";
                  break;
                case COLOR_SCHEME:
                  name = "painters_palette_find.png";
                  break;
                case DOCUMENT:
                  name = "document_orientation_portrait_list.png";
                  break;
                case DOCUMENT_SOURCES:
                  name = "document_orientation_portrait_list.png";
                  break;
                case DOCUMENT_TYPE:
                  name = "bookmark_find.png";
                  break;
                case IMAGE:
                  name = "photo_landscape_find.png";
                  break;
                case LAYER_TYPE:
                  name = "layers_find.png";
                  break;
                case MODEL:
                  name = "document_empty_landscape_find.png";
                  break;                  
                case PUBLISH_PROFILE:
                  name = "newspaper_find.png";
                  break;
                case SYMBOL:
                  name = "objects_find.png";
                  break;
                case TIMESTAMP:
                  name = "history_find.png";
                  break;
                case VARIABLE:
                  name = "folder_find.png";
                  break;
                case USER:
                  name = "user_find.png";
                  break;
                case SUBSCRIBER:
                  name = "user_find.png";
                  break;
                case ENTITY_PROPERTY:
                  name = "document_tag_find.png";
                  break;
              }

              // Non-fixed queries show the list variant: "layers_find.png" becomes
              // "layers_list.png". Names without "_find", such as the document ones, stay as they
              // are.
              if (!query.isFixed() && name != null) {
                name = name.replace("_find", "_list");
              }
              // With size 24 and a fixed SYMBOL query this resolves "icon:t24/objects_find.png".
              return name == null ? null : new HiDpiIcon(URLS.createURL(
                      String.format("icon:t%s/", size)
                      + name));
            }).orElse(new HiDpiIcon(URLS.createURL(
                    String.format("icon:t%s/list.png", size)))));
  }

  /**
   * Takes a raw Class so that any entity class can be matched against a query's declared result
   * types.
   */
  private List<MTNamedQuery> getQueries(Class resultType) {
    List<MTNamedQuery> result = new ArrayList<>();
    for (MTNamedQuery query : getQueries()) {
      if (query.getQuery().getResultTypes().contains(resultType)) {
        result.add(query);
      }
    }
    return result;
  }
  
  /**
   * Adapts a StoredQuery to MTNamedQuery; its identity is that of the wrapped query.
   */
  private class StoredQueryWrapper implements MTNamedQuery {
    
    private final StoredQuery query;
    private final Icon icon;
    
    public StoredQueryWrapper(StoredQuery query) {
      this.query = query;
      // Requires the builder factory to be set; a wrapper built before that throws a
      // NullPointerException.
      this.icon = createQueryIcon(query,
              builderFactory.get().getContext().getProviderHelper(),
                    24);
    }

    /**
     * Parses the stored string on each call; a value not in UUID form throws
     * IllegalArgumentException.
     */
    public UUID getUUID() {
      return UUID.fromString(query.getUUID());
    }

    @Override
    public String getName() {
      return query.getTitle();
    }

    public Icon getIcon() {
      return icon;
    }

    /**
     * The same icon serves both the normal and the selected state.
     */
    public Icon getIconSelected() {
      return icon;
    }

    @Override
    public MTQuery getQuery() {
      return query.getQuery();
    }

    @Override
    public boolean isBrowserQuery() {
      // Fixed queries are reported as browser queries.
      return query.isFixed();
    }

    /**
     * Hash and equality depend only on the wrapped query, so two wrappers around equal stored
     * queries are equal even when their icons were built separately.
     */
    @Override
    public int hashCode() {
      int hash = 5;
      hash = 37 * hash + Objects.hashCode(this.query);
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final StoredQueryWrapper other = (StoredQueryWrapper) obj;
      if (!Objects.equals(this.query, other.query)) {
        return false;
      }
      return true;
    }
    
  }

}
