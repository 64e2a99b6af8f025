/*
 * Checks that the basic checklist data source uses each item's list position as its ID, filters by
 * text, loads items in the order of the IDs asked for, and maps an item back to its position.
 */
package se.pelrabex.mt.ui.checklist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class UIChecklistBasicDataSourceTest {

    @Test
    void filtersAndLoadsItemsByPosition() throws Exception {
        var source = new UIChecklistBasicDataSource<>(List.of("Apple", "Banana", "Grape"));

        assertEquals(List.of(0, 1, 2), source.loadAllIDs());
        assertEquals(Set.of(0, 2), source.loadFilteredIDs("p"));
        // "app" finds nothing: the only item holding those letters is "Apple", with a capital A,
        // so the filter tells case apart.
        assertEquals(Set.of(), source.loadFilteredIDs("app"));
        assertEquals(List.of("Grape", "Apple"), source.loadItemsFromIDs(List.of(2, 0)));
        assertEquals(1, source.getIDFromItem("Banana"));
    }
}
