/*
 * Checks that the framework's registered Sidebar services include the browser, list and relation
 * sidebars plus at least one more.
 */
package se.pelrabex.mt.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.ui.Sidebar;

class ShellTest {

    @Test
    void shellGetsTheBrowserListRelationAndPinnedSidebars() throws Exception {
        Main main = StartFixture.main();
        // A null filter asks for every Sidebar reference, and each one is resolved to its service
        // to read its ID.
        List<String> ids = main.framework.getBundleContext().getServiceReferences(Sidebar.class, null).stream()
                .map(r -> main.framework.getBundleContext().getService(r).getID()).collect(Collectors.toList());
        assertTrue(ids.containsAll(List.of("se.pelrabex.query.browser", "se.pelrabex.query.lists",
                "se.pelrabex.query.relations")), ids.toString());
        // Four or more IDs means at least one sidebar beyond the three named above, without
        // depending on its ID.
        assertTrue(ids.size() >= 4, "a pinned documents sidebar too: " + ids);
    }
}
