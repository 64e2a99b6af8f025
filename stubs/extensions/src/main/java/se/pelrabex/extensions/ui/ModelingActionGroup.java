// Stand-in for the host application's extension API (se.pelrabex.extensions.ui).
package se.pelrabex.extensions.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Modelling actions shown together, set apart from the others when separated. */
public class ModelingActionGroup extends ModelingAction {

    private final boolean separated;
    private final List<ModelingAction> actions = new ArrayList<>();

    public ModelingActionGroup(boolean separated) {
        super(null);
        this.separated = separated;
    }

    public void addModelingAction(ModelingAction action) {
        actions.add(action);
    }

    public List<ModelingAction> getModelingActions() {
        return Collections.unmodifiableList(actions);
    }

    public boolean isSeparated() {
        return separated;
    }
}
