/*
 * Serves a fixed in-memory list to the checklist, using each item's list position as its ID.
 * Filtering tests every item with a supplied predicate, or by default with a substring match on
 * its string form, and nothing starts out selected.
 */
package se.pelrabex.mt.ui.checklist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class UIChecklistBasicDataSource<T>
        implements UIChecklistDataSource<Integer, T> {

    /**
     * Stored as given, not copied, so IDs stay valid only while the list's order and size stay
     * unchanged.
     */
    private final List<T> items;
    private final BiPredicate<T, String> filterFn;

    public UIChecklistBasicDataSource(List<T> items) {
        this(items, UIChecklistBasicDataSource::naiveFilter);
    }

    public UIChecklistBasicDataSource(List<T> items,
            BiPredicate<T, String> filter) {
        this.items = items;
        filterFn = filter;
    }

    @Override
    public List<Integer> loadAllIDs() throws Exception {
        return IntStream.range(0, items.size()).boxed()
                .collect(Collectors.toList());
    }

    @Override
    public Set<Integer> loadSelectedIDs() throws Exception {
        return Collections.emptySet();
    }

    @Override
    public Set<Integer> loadFilteredIDs(String filterStr) throws Exception {
        var matchingIDs = new HashSet<Integer>();

        // Linear scan over every position: with items [a, b, ab] and pattern "b" under the default
        // filter, the result is {1, 2}.
        for(var i = 0; i < items.size(); ++i) {
            if(filterFn.test(items.get(i), filterStr)) {
                matchingIDs.add(i);
            }
        }

        return matchingIDs;
    }

    @Override
    public boolean filter(T item, String filter) {
        return filterFn.test(item, filter);
    }

    @Override
    public List<T> loadItemsFromIDs(List<Integer> ids) throws Exception {
        var loaded = new ArrayList<T>();
        for(int i : ids) {
            loaded.add(items.get(i));
        }
        return loaded;
    }

    @Override
    public Integer getIDFromItem(T item) {
        // indexOf returns the first equal element, so duplicates all map to the lowest index, and
        // an item not in the list yields -1.
        return items.indexOf(item);
    }

    private static <T> boolean naiveFilter(T item, String pattern) {
        // A null item is treated as empty text rather than throwing, and the match is
        // case-sensitive.
        return Objects.toString(item, "").contains(pattern);
    }

}
