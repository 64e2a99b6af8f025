// Stand-in for the repository server's variable service: repository variables.
package se.pelrabex.mt.server;

import java.util.List;

public interface VariableService {

    /** Full "VariableEntity" maps in the order of the IDs. */
    List<ValueMap> getVariables(List<Long> ids);

    Long saveVariable(ValueMap variable);

    void removeVariables(List<Long> ids);
}
