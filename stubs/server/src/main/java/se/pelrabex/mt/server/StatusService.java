// Stand-in for the repository server's status service.
package se.pelrabex.mt.server;

import java.util.List;

public interface StatusService {

    Long saveStatus(ValueMap status);

    void removeStatuses(List<Long> ids);
}
