// Stand-in for the host application's extension API (se.pelrabex.extensions.ui).
package se.pelrabex.extensions.ui;

import javax.swing.Action;

/** An action offered in the modelling views (context menus, tools). */
public class ModelingAction {

    private final Action action;

    public ModelingAction(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
