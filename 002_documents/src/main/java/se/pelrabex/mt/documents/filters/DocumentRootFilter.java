/*
 * Provides a filter type that restricts documents to selected document roots. The roots are the
 * variables named "mtDocumentRoot" in the store's current repository. init() loads them, sorts
 * them by title and puts a proxy "no root" entry first. Filter instances resolve their saved keys
 * against that shared list, so a filter built from a string before init() finds no roots. apply()
 * splits the selection into a flag for documents without a root plus an array of real roots. The
 * filter string is the selected keys joined by ':'.
 */
package se.pelrabex.mt.documents.filters;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentRootFilter extends AbstractFilterType {

  private static final ResourceBundle langBundle
      = ResourceBundle.getBundle("DocumentStrings");

  /**
   * Stands for "documents with no root" in the selectable list. It has ID -1 and key "none".
   */
  private final MTVariable noRootProxy;
  private final List<MTVariable> roots;

  public DocumentRootFilter(MTDocumentSource source) {
    super(source);
    
    this.roots = new ArrayList<>();
    this.noRootProxy = createNoRootProxy();
  }

  @Override
  public void init() {
    // Clearing first keeps repeated init() calls from stacking duplicate entries.
    roots.clear();
    roots.addAll(loadSortedRoots(getDocumentSource().getStore()));
  }

  @Override
  public void dispose() {
    // After dispose(), new filters cannot resolve any key, and the editor offers no entries.
    roots.clear();
  }

  @Override
  public String getID() {
    return "mt.filter.docroots";
  }

  @Override
  public String getTitle() {
    return langBundle.getString("DocumentRootFilter.title");
  }

  @Override
  public Optional<Icon> getIcon() {
    return Optional.of(new HiDpiIcon("icon:t24/folder.png"));
  }

  @Override
  public AbstractFilter createFilter() {
    return new Filter(null);
  }

  @Override
  public AbstractFilter createFilter(String filterString) {
    return new Filter(filterString);
  }

  /**
   * Keyed by getKey(), so variables that share a key collapse into one entry, and the last one
   * found wins.
   */
  private Map<String, MTVariable> loadRoots(MTStore store) {
    Map<String, MTVariable> result = new HashMap<>();

    for (MTVariable root : store
        .getCurrentRepository()
        .findVariables("mtDocumentRoot")) {
      result.put(root.getKey(), root);
    }

    return result;
  }

  private List<MTVariable> loadSortedRoots(MTStore store) {
    List<MTVariable> list = loadRoots(store)
        .values()
        .stream()
        .sorted((t1, t2) -> {
          // Case-insensitive ordering, so "alpha" sorts before "Beta".
          return t1.getTitle().compareToIgnoreCase(t2.getTitle());
        }).collect(Collectors.toList());

    // Inserted after sorting, so the "no root" entry always heads the list.
    list.add(0, noRootProxy);
    return list;
  }

  private MTVariable createNoRootProxy() {
    // The proxy answers only getID, getKey, getTitle, equals and hashCode. Any other call throws
    // UnsupportedOperationException. equals accepts any MTVariable whose ID is -1, and hashCode
    // matches that ID.
    return (MTVariable) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[]{MTVariable.class}, (proxy, method, args) -> {

          if ("getID".equals(method.getName())) {
            return -1l;
          }
          if ("getKey".equals(method.getName())) {
            return "none";
          }
          if ("getTitle".equals(method.getName())) {
            return langBundle.getString("DocumentRootFilter.none");
          }
          if ("equals".equals(method.getName())) {
            return (args[0] instanceof MTVariable)
                && ((MTVariable) args[0]).getID() == -1l;
          }
          if ("hashCode".equals(method.getName())) {
            return Long.hashCode(-1l);
          }

          throw new UnsupportedOperationException(
              method.getName() + " not supported on proxy.");
        });

  }

  private class Filter extends AbstractFilter {

    private List<MTVariable> selected = new ArrayList<>();

    public Filter(String filter) {
      super(false);
      // For example, "none:projA" selects the proxy and the root keyed projA. Keys with no match
      // are dropped without error, and an empty string selects nothing.
      if (filter != null && !filter.isEmpty()) {
        Arrays.asList(filter.split(":"))
            .stream()
            .map(this::getRoot)
            .filter(t -> t != null)
            .forEach(selected::add);
      }
    }

    @Override
    public MTDocumentQuery apply(MTDocumentQuery query) {
      // The ID -1 marks the proxy. It becomes the boolean flag and is left out of the root array.
      boolean includeNoRoots = selected.stream().anyMatch(type -> {
        return type.getID() == -1l;
      });

      List<MTVariable> roots = selected.stream().filter(type -> {
        return type.getID() != -1l;
      }).collect(Collectors.toList());

      return query.withDocumentRoots(includeNoRoots,
          roots.toArray(new MTVariable[] {}));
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
      return DocumentRootFilter.this;
    }

    @Override
    public String getFilterString() {
      // This is the inverse of the constructor parsing. An empty selection yields "".
      return selected.stream()
          .map(MTVariable::getKey)
          .collect(Collectors.joining(":"));
    }

    @Override
    public String getFilterRepresentation() {
      String s = DocumentRootFilter.this.getTitle() + ": "; //$NON-NLS-1$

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
      // Returns a copy, so changes made by the editor do not alter the shared root list.
      return new ArrayList<>(DocumentRootFilter.this.roots);
    }

    @Override
    public String getTitle(Object key) {
      return ((MTVariable) key).getTitle();
    }

    @Override
    public Icon getIcon(Object key) {

      // The proxy is recognised by its key "none" to give it a distinct icon.
      if ("none".equals(((MTVariable) key).getKey())) {
        return new HiDpiIcon(URLS.createURL("icon:t24/navigate_minus.png"));
      } else {
        return new HiDpiIcon(URLS.createURL("icon:t24/folder.png"));
      }

    }

    @Override
    public List<Object> getSelectedKeys() {
      // The view is read-only. Changes go through setSelectedKeys(), which replaces the list.
      return Collections.unmodifiableList(selected);
    }

    @Override
    public void setSelectedKeys(List<Object> selectedKeys) {
      // A key that is not an MTVariable causes a ClassCastException.
      selected = selectedKeys.stream()
          .map(MTVariable.class::cast)
          .collect(Collectors.toList());
    }

    private MTVariable getRoot(String id) {
      // Performs a linear search of the shared list by key and returns null when nothing matches,
      // which the constructor then filters out.
      return DocumentRootFilter.this.roots == null ? null
          : DocumentRootFilter.this.roots
              .stream()
              .filter(t -> id.equals(t.getKey()))
              .findAny()
              .orElse(null);
    }

  }
}
