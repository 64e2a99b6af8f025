// Stand-in for the repository server's vertex service.
package se.pelrabex.mt.server;

import java.util.List;
import java.util.Map;

public interface VertexService {

    List<ValueMap> getVertices(List<Long> ids);

    /** For each vertex, in order: its ID and whether it owns its symbol. */
    List<Map.Entry<Long, Boolean>> saveVertices(List<ValueMap> vertices, long workspaceID);

    void removeVertices(long workspaceID, List<Long> ids);

    List<Long> getVertexIDsForSymbol(long workspaceID, long symbolID);
}
