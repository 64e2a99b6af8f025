/*
 * Example data source over generated records that imitates a slow backend by sleeping before some
 * loads. Items are sorted by last name once, so every ID list follows that order rather than
 * numeric order.
 */
package se.pelrabex.mt.ui.checklist.example.async;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;

class AsyncDataSourceImpl implements UIChecklistDataSource<Long, DAOImpl> {

    /**
     * Only the all-IDs load actually waits; the other two delays are zero.
     */
    private final static Duration DELAY_LOAD_ALL_IDS =
            Duration.ofSeconds(1);
    private final static Duration DELAY_LOAD_SELECTED_IDS =
            Duration.ofSeconds(0);
    private final static Duration DELAY_LOAD_ITEM =
            Duration.ofSeconds(0);

    private final List<DAOImpl> items = new ArrayList<>();

    public AsyncDataSourceImpl(int size) {
        for(int i = 0; i < size; ++i) {
            items.add(new DAOImpl(i));
        }

        items.sort(Comparator.comparing(DAOImpl::getLastName));
    }

    @Override
    public List<Long> loadAllIDs() throws Exception {
        Thread.sleep(DELAY_LOAD_ALL_IDS.toMillis());
        return items.stream().map(DAOImpl::getID).collect(
                Collectors.toList());
    }

    @Override
    public Set<Long> loadSelectedIDs() throws Exception {
        Thread.sleep(DELAY_LOAD_SELECTED_IDS.toMillis());

        int nChosen = Math.round(items.size() * 0.1f);
        Set<Long> ids = new HashSet<>();
        // Only the first item in last-name order starts selected; an empty source makes get(0)
        // throw.
        ids.add(items.get(0).getID());
        return ids;
    }

    @Override
    public List<DAOImpl> loadItemsFromIDs(List<Long> ids) throws Exception {
        // The wait scales with the number of requested IDs.
        Thread.sleep(DELAY_LOAD_ITEM.toMillis() * ids.size());
        Set<Long> wanted = new HashSet<>(ids);
        // Results come in the sorted list's order, not the order of ids; unknown IDs are skipped
        // and a repeated ID yields one item.
        return items.stream().filter(item -> wanted.contains(item.getID()))
                .collect(Collectors.toList());
    }

    @Override
    public Set<Long> loadFilteredIDs(String filter)
            throws Exception {
        // Case-insensitive substring match on the full name with no delay, so "NILS" matches a
        // title ending in "Nilsson".
        return items.stream().filter(item
                -> item.getTitle().toLowerCase().contains(filter.toLowerCase()))
                .map(DAOImpl::getID).collect(Collectors.toSet());
    }

    @Override
    public boolean filter(DAOImpl item, String filter) {
        // Same match as loadFilteredIDs, but a null item or filter gives false instead of
        // throwing.
        return item == null || filter == null
                ? false
                : item.getTitle().toLowerCase().contains(filter.toLowerCase());
    }

    @Override
    public Long getIDFromItem(DAOImpl item) {
        return item.getID();
    }

}
