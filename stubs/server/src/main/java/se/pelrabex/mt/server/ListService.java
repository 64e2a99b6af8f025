// Stand-in for the repository server's list service: list scripts.
package se.pelrabex.mt.server;

import java.util.List;

public interface ListService {

    /** Full "ListEntity" maps in the order of the IDs. */
    List<ValueMap> getLists(List<Long> ids);

    Long saveList(ValueMap list);

    void removeLists(List<Long> ids);
}
