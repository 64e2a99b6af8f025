/*
 * Three concrete types, Creator, Owner and LastModifiedBy, share the user list and the inner
 * Filter. Each one supplies only its key and the query method that receives the users. init loads
 * the current repository's user headers, sorted by full name, into the shared list, and the Filter
 * resolves the names in its filter string against that list. init must therefore run before a
 * filter is built from a string, or every name is dropped. A filter with no users chosen reports
 * that it is not filtering; dispose empties the list again.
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
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Filter types that select documents by a user of theirs: the creator, the owner or the user who
 * changed them last. The filter string is the chosen user names, separated by colons.
 */
public abstract class UserFilter extends AbstractFilterType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    /**
     * Builds both the ID and the bundle key; for example, "owner" gives "mt.filter.owner" and
     * "UserFilter.owner.title".
     */
    private final String key;
    /**
     * Filled in init and emptied in dispose; every Filter of this type reads it for name lookup
     * and for its available keys.
     */
    private final List<MTUserHeader> users = new ArrayList<>();

    UserFilter(MTDocumentSource source, String key) {
        super(source);
        this.key = key;
    }

    /**
     * Each subclass hands the users to its own query method; the array is empty when nothing is
     * selected.
     */
    abstract MTDocumentQuery apply(MTDocumentQuery query, MTUserHeader... users);

    /** Users are sorted by full name, ignoring case. */
    @Override
    public void init() {
        // Clearing first keeps a repeated init from adding the users twice.
        users.clear();
        users.addAll(getDocumentSource().getStore().getCurrentRepository().findUserHeaders().stream()
                .sorted((u1, u2) -> u1.getFullName().compareToIgnoreCase(u2.getFullName()))
                .collect(Collectors.toList()));
    }

    @Override
    public void dispose() {
        users.clear();
    }

    @Override
    public String getID() {
        return "mt.filter." + key;
    }

    @Override
    public String getTitle() {
        return langBundle.getString("UserFilter." + key + ".title");
    }

    @Override
    public Optional<Icon> getIcon() {
        return Optional.of(new HiDpiIcon(URLS.createURL("icon:t24/user.png")));
    }

    @Override
    public AbstractFilter createFilter() {
        return createFilter(null);
    }

    @Override
    public AbstractFilter createFilter(String filterString) {
        return new Filter(filterString);
    }

    public static class Creator extends UserFilter {

        public Creator(MTDocumentSource source) {
            super(source, "creator");
        }

        @Override
        MTDocumentQuery apply(MTDocumentQuery query, MTUserHeader... users) {
            return query.withCreators(users);
        }
    }

    public static class Owner extends UserFilter {

        public Owner(MTDocumentSource source) {
            super(source, "owner");
        }

        @Override
        MTDocumentQuery apply(MTDocumentQuery query, MTUserHeader... users) {
            return query.withOwners(users);
        }
    }

    public static class LastModifiedBy extends UserFilter {

        public LastModifiedBy(MTDocumentSource source) {
            super(source, "lastModifiedBy");
        }

        @Override
        MTDocumentQuery apply(MTDocumentQuery query, MTUserHeader... users) {
            return query.withLastModifiedBy(users);
        }
    }

    private class Filter extends AbstractFilter {

        private List<MTUserHeader> selected = new ArrayList<>();

        Filter(String filter) {
            super(false);
            // User names not among the loaded users are dropped.
            if (filter != null && !filter.isEmpty()) {
                // The empty-string check skips the lookup for an unset filter. For example,
                // "u1:u2" where only u1 is loaded gives a selection of just u1.
                Arrays.stream(filter.split(":")).map(this::getUser).filter(u -> u != null).forEach(selected::add);
            }
        }

        @Override
        public MTDocumentQuery apply(MTDocumentQuery query) {
            // Turns the selection into the array that the subclass's varargs apply expects.
            return UserFilter.this.apply(query, selected.toArray(new MTUserHeader[0]));
        }

        @Override
        public boolean isFiltering() {
            // Empty means not filtering, even though apply would still pass an empty array.
            return !selected.isEmpty();
        }

        @Override
        public FilterEditorType getEditorType() {
            return FilterEditorType.SELECTED_KEYS;
        }

        @Override
        public DocumentFilterType getFilterType() {
            return UserFilter.this;
        }

        @Override
        public String getFilterString() {
            // The reverse of the constructor's parsing: user names in selection order joined by
            // colons, so a selection of u1 and u2 gives "u1:u2".
            return selected.stream().map(MTUserHeader::getUserName).collect(Collectors.joining(":"));
        }

        @Override
        public String getFilterRepresentation() {
            // The type's title and a colon, followed by the users' full names separated by commas,
            // or by the bundle's Text.all text when nothing is selected.
            return UserFilter.this.getTitle() + ": " + (selected.isEmpty() ? langBundle.getString("Text.all")
                    : selected.stream().map(this::getTitle).collect(Collectors.joining(", ")));
        }

        @Override
        public List<Object> getAvailableKeys() {
            // A copy, so the editor cannot change the shared list.
            return new ArrayList<>(users);
        }

        @Override
        public String getTitle(Object key) {
            return ((MTUserHeader) key).getFullName();
        }

        @Override
        public Icon getIcon(Object key) {
            return new HiDpiIcon(URLS.createURL("icon:t24/user.png"));
        }

        @Override
        public List<Object> getSelectedKeys() {
            // A read-only view; setSelectedKeys replaces the list instead of changing it.
            return Collections.unmodifiableList(selected);
        }

        @Override
        public void setSelectedKeys(List<Object> selectedKeys) {
            // Every key must be an MTUserHeader; any other object makes the cast throw
            // ClassCastException.
            selected = selectedKeys.stream().map(MTUserHeader.class::cast).collect(Collectors.toList());
        }

        private MTUserHeader getUser(String userName) {
            // Matches on the user name and returns null when none matches, which the constructor
            // then drops.
            return users.stream().filter(u -> userName.equals(u.getUserName())).findAny().orElse(null);
        }
    }
}
