// Stand-in for the repository server's edge service.
package se.pelrabex.mt.server;

import java.util.List;

public interface EdgeService {

    void removeEdges(long workspaceID, List<Long> ids);
}
