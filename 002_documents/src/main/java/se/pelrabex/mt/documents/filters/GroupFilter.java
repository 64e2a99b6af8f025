/*
 * Provides a filter type that restricts documents to selected permission groups. init() loads the
 * repository's groups, sorted case-insensitively by title, into a shared list. Each filter
 * resolves UUIDs from its filter string against that list, so groups are found only after init().
 * createFilter() returns an anonymous subclass of the abstract filter. Its hook receives the
 * selected groups as an array and passes them to withGroups() on the query. The filter string is
 * the selected UUIDs joined by ':'.
 */
package se.pelrabex.mt.documents.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class GroupFilter extends AbstractFilterType {

  private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

  private List<MTGroupHeader> groups;

  public GroupFilter(MTDocumentSource source) {
    super(source);
    this.groups = new ArrayList<>();
  }

  @Override
  public void init() {
    // Loading happens before clearing, so if the load throws, the previous group list is kept.
    List<MTGroupHeader> loaded = loadSortedGroups();
    groups.clear();
    groups.addAll(loaded);
  }

  @Override
  public void dispose() {
    groups.clear();
  }

  @Override
  public String getID() {
    return "mt.filter.group";
  }

  @Override
  public String getTitle() {
    return langBundle.getString("GroupFilter.title");
  }

  @Override
  public Optional<Icon> getIcon() {
    return Optional.of(new HiDpiIcon(URLS.createURL("icon:t24/users.png")));
  }

  @Override
  public AbstractFilter createFilter() {
    return createFilter(null);
  }

  @Override
  public AbstractFilter createFilter(String filterString) {
    // Supplies the query step through the abstract hook. apply(query) forwards the current
    // selection to it.
    return new GroupFilterImpl(filterString, this) {

      @Override
      MTDocumentQuery apply(MTDocumentQuery query, MTGroupHeader... groups) {
        return query.withGroups(groups);
      }
    };
  }

  private List<MTGroupHeader> loadSortedGroups() {
    return getDocumentSource().getStore().getCurrentRepository().findPermissionGroups()
        .stream()
        .sorted((u1, u2) -> {
          return u1.getTitle().compareToIgnoreCase(u2.getTitle());
        }).collect(Collectors.toList());
  }

  private abstract class GroupFilterImpl extends AbstractFilter {

    private final GroupFilter filterType;
    private List<MTGroupHeader> selected = new ArrayList<>();

    public GroupFilterImpl(String filter, GroupFilter filterType) {
      super(false);

      this.filterType = filterType;

      // For example, "u1:u2" selects the groups whose UUIDs are u1 and u2. Unmatched UUIDs are
      // skipped, and an empty string selects nothing.
      if (filter != null && !filter.isEmpty()) {
        Arrays.asList(filter.split(":")).stream().map(this::getGroup).filter(g -> g != null)
            .forEach(selected::add);
      }
    }

    /**
     * Receives the selection as an array. The array is empty when nothing is selected, which is
     * also when isFiltering() is false.
     */
    abstract MTDocumentQuery apply(MTDocumentQuery query, MTGroupHeader... groups);

    @Override
    public MTDocumentQuery apply(MTDocumentQuery query) {
      return apply(query, selected.toArray(new MTGroupHeader[] {}));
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
      return filterType;
    }

    @Override
    public String getFilterString() {
      // Produces the form the constructor parses. An empty selection gives "".
      return selected.stream().map(MTGroupHeader::getUUID).collect(Collectors.joining(":"));
    }

    @Override
    public String getFilterRepresentation() {
      // Shows the localised "all" text when nothing is selected, otherwise the group titles
      // separated by commas.
      String s = GroupFilter.this.getTitle() + ": ";

      if (getSelectedKeys().isEmpty()) {
        s += langBundle.getString("Text.all");
      } else {
        s += getSelectedKeys().stream().map(this::getTitle).collect(Collectors.joining(", "));
      }

      return s;
    }

    @Override
    public List<Object> getAvailableKeys() {
      // Returns a copy of the shared list, so the editor cannot alter it.
      return new ArrayList<>(GroupFilter.this.groups);
    }

    @Override
    public String getTitle(Object key) {
      return ((MTGroupHeader) key).getTitle();
    }

    @Override
    public Icon getIcon(Object key) {
      return new HiDpiIcon(URLS.createURL("icon:t24/users.png"));
    }

    @Override
    public List<Object> getSelectedKeys() {
      return Collections.unmodifiableList(selected);
    }

    @Override
    public void setSelectedKeys(List<Object> selectedKeys) {
      // Replaces the selection. A key that is not an MTGroupHeader causes a ClassCastException.
      selected = selectedKeys.stream().map(MTGroupHeader.class::cast).collect(Collectors.toList());
    }

    private MTGroupHeader getGroup(String id) {
      // Performs a linear search by UUID and returns null when no group matches.
      return GroupFilter.this.groups == null ? null
          : GroupFilter.this.groups.stream().filter(g -> id.equals(g.getUUID())).findAny()
              .orElse(null);
    }
  }
}
