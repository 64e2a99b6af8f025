/*
 * Provides a filter type that restricts documents by document type. init() loads the repository's
 * types, sorts them and prepends a "no type" proxy. The first init() also registers a store
 * listener that adds and removes types as they change. It then releases a latch.
 * createFilter(String) waits on that latch, so a saved filter string is resolved only once the
 * list is filled. Filters take the list from types.toList() and resolve UUIDs joined by ':'.
 * apply() turns the proxy entry into a boolean and passes the real types as an array.
 */
package se.pelrabex.mt.documents.filters;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.event.MTDocumentTypeListener;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.documents.utils.MTDocumentTypeList;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentTypeFilter extends AbstractFilterType {

  private static final ResourceBundle langBundle
      = ResourceBundle.getBundle("DocumentStrings");

  private final MTDocumentTypeList types;
  /**
   * Stands for "documents with no type". It has ID -1 and UUID "none".
   */
  private final MTDocumentType noTypeProxy;
  /**
   * Set on the first init(). Because it is non-null afterwards, later init() calls do not register
   * a second listener.
   */
  private MTDocumentTypeListener typeListener;
  /**
   * Has a count of one. The first init() releases it. Later countDown() calls find a zero count
   * and have no effect.
   */
  private final CountDownLatch hasBeenInit;

  public DocumentTypeFilter(MTDocumentSource source) {
    super(source);
    this.types = new MTDocumentTypeList();
    this.hasBeenInit = new CountDownLatch(1);
    this.noTypeProxy = createNoTypeProxy();
  }

  @Override
  public void init() {
    // The list is sorted before the proxy is inserted, so the proxy stays at index 0 instead of
    // being sorted among the titles.
    types.clear();

    getDocumentSource()
        .getStore()
        .getCurrentRepository()
        .findDocumentTypes()
        .forEach(types::add);

    types.sort();

    types.add(0, noTypeProxy);

    if (typeListener == null) {
      getDocumentSource()
          .getStore()
          .addMTDocumentTypeListener(typeListener = new MTDocumentTypeListener() {
            @Override
            public void documentTypeAdded(MTDocumentType added, MTRepository repository) {
              types.add(added);
            }

            @Override
            public void documentTypeRemoved(MTDocumentType removed, MTRepository repository) {
              types.remove(removed);
            }
          });
    }

    // Counted down only after the list is complete, so callers released from await() see every
    // loaded type.
    hasBeenInit.countDown();
  }

  @Override
  public void dispose() {
    types.clear();
    getDocumentSource()
        .getStore()
        .removeMTDocumentTypeListener(typeListener);
  }

  @Override
  public String getID() {
    return "mt.filter.docTypes";
  }

  @Override
  public String getTitle() {
    return langBundle.getString("DocumentTypeFilter.title");
  }

  @Override
  public Optional<Icon> getIcon() {
    return Optional.of(new HiDpiIcon("icon:t24/tag.png"));
  }

  @Override
  public AbstractFilter createFilter() {
    // Does not wait on the latch, because there is no string to resolve against the type list.
    return new Filter(null, types.toList(), this);
  }

  @Override
  public AbstractFilter createFilter(String filterString) {
    try {
      // Blocks until init() has run at least once. Interruption is rethrown wrapped in a
      // RuntimeException.
      hasBeenInit.await();

    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }

    return new Filter(filterString, types.toList(), this);
  }

  private MTDocumentType createNoTypeProxy() {
    // The proxy answers only getID, getUUID, getTitle, equals and hashCode, and throws
    // UnsupportedOperationException for anything else. equals accepts any MTDocumentType whose ID
    // is -1.
    return (MTDocumentType) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[]{MTDocumentType.class}, (proxy, method, args) -> {

          if ("getID".equals(method.getName())) {
            return -1l;
          }
          if ("getUUID".equals(method.getName())) {
            return "none";
          }
          if ("getTitle".equals(method.getName())) {
            return langBundle.getString("Text.none");
          }
          if ("equals".equals(method.getName())) {
            return (args[0] instanceof MTDocumentType)
                && ((MTDocumentType) args[0]).getID() == -1l;
          }
          if ("hashCode".equals(method.getName())) {
            return Long.hashCode(-1l);
          }

          throw new UnsupportedOperationException(
              method.getName() + " not supported on proxy.");
        });

  }

  /**
   * Static, so the type list and the owning filter type are passed in instead of being reached
   * through an outer instance.
   */
  private static class Filter extends AbstractFilter {

    private List<MTDocumentTypeHeader> selected = new ArrayList<>();
    private final List<MTDocumentType> types;
    private final DocumentTypeFilter documentTypeFilter;

    public Filter(String filter, List<MTDocumentType> types,
        DocumentTypeFilter documentTypeFilter) {
      super(true);

      this.types = types;
      this.documentTypeFilter = documentTypeFilter;

      // For example, "none:abc" selects the proxy and the type whose UUID is abc. Unknown UUIDs
      // are silently skipped.
      if (filter != null && !filter.isEmpty()) {
        Arrays.asList(filter.split(":"))
            .stream()
            .map(this::getType)
            .filter(t -> t != null)
            .forEach(selected::add);
      }

    }

    @Override
    public MTDocumentQuery apply(MTDocumentQuery query) {
      // The ID -1 marks the proxy. It becomes the includeNoType flag and is removed from the array
      // of real types.
      boolean includeNoType = selected.stream().anyMatch(type -> {
        return type.getID() == -1l;
      });

      List<MTDocumentTypeHeader> types = selected.stream().filter(type -> {
        return type.getID() != -1l;
      }).collect(Collectors.toList());

      return query.withTypes(includeNoType,
          types.toArray(new MTDocumentTypeHeader[] {}));
    }

    @Override
    public boolean isFiltering() {
      return !selected.isEmpty();
    }

    @Override
    public FilterEditorType getEditorType() {
      return FilterEditorType.SELECTED_KEYS;
    }

    @Override
    public DocumentFilterType getFilterType() {
      return documentTypeFilter;
    }

    @Override
    public String getFilterString() {
      // Joins the UUIDs with ':', the same form the constructor parses. An empty selection gives
      // "".
      return selected.stream()
          .map(MTDocumentTypeHeader::getUUID)
          .collect(Collectors.joining(":"));
    }

    @Override
    public String getFilterRepresentation() {
      String s = documentTypeFilter.getTitle() + ": "; //$NON-NLS-1$

      if (getSelectedKeys().isEmpty()) {
        s += langBundle.getString("Text.all"); //$NON-NLS-1$
      } else {
        s += getSelectedKeys()
            .stream()
            .map(this::getTitle)
            .collect(Collectors.joining(", "));
      }

      return s;
    }

    @Override
    public List<Object> getAvailableKeys() {
      // Returns a copy, so changes made by the editor leave the list passed in untouched.
      return new ArrayList<>(types);
    }

    @Override
    public String getTitle(Object key) {
      return ((MTDocumentTypeHeader) key).getTitle();
    }

    @Override
    public Icon getIcon(Object key) {
      // The proxy is recognised by its UUID "none" to show a different icon.
      if ("none".equals(((MTDocumentTypeHeader) key).getUUID())) {
        return new HiDpiIcon(URLS.createURL("icon:t24/navigate_minus.png"));
      } else {
        return new HiDpiIcon(URLS.createURL("icon:t24/tag.png"));
      }
    }

    @Override
    public List<Object> getSelectedKeys() {
      return Collections.unmodifiableList(selected);
    }

    @Override
    public void setSelectedKeys(List<Object> selectedKeys) {
      // Replaces the selection. A key that is not an MTDocumentTypeHeader causes a
      // ClassCastException.
      selected = selectedKeys.stream()
          .map(MTDocumentTypeHeader.class::cast)
          .collect(Collectors.toList());
    }

    private MTDocumentTypeHeader getType(String id) {
      // Finds the first type in the list with a matching UUID, or returns null.
      return types == null ? null : types
          .stream()
          .filter(t -> id.equals(t.getUUID()))
          .findAny()
          .orElse(null);
    }

  }
}
