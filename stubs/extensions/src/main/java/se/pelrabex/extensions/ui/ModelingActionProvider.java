// Stand-in for the host application's extension API (se.pelrabex.extensions.ui).
package se.pelrabex.extensions.ui;

import java.awt.Component;
import java.awt.Point;
import java.util.List;

import javax.swing.KeyStroke;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;

/**
 * Adds actions to the modelling views. The shortcut methods return the action bound to the key
 * stroke or double click, or null.
 */
public interface ModelingActionProvider {

    List<? extends ModelingAction> getActionsForCompleteVertex(MTCompleteVertex vertex, Component invoker, Point p);

    ModelingAction getShortcutActionForCompleteVertex(MTCompleteVertex vertex, KeyStroke ks, boolean doubleClick,
            Component invoker, Point p);

    List<? extends ModelingAction> getActionsForSymbolHeader(MTSymbolHeader symbol);

    List<? extends ModelingAction> getActionsForModelType(ModelType modelType);

    List<? extends ModelingAction> getActionsForCompleteModel(MTCompleteModel model, Component invoker, Point p);

    ModelingAction getShortcutActionForCompleteModel(MTCompleteModel model, KeyStroke ks, boolean doubleClick,
            Component invoker, Point p);

    List<? extends ModelingAction> getActionsForModelHeader(MTModelHeader model);

    List<? extends ModelingAction> getActionsForCompleteEdge(MTCompleteEdge edge, Component invoker, Point p);

    ModelingAction getShortcutActionForCompleteEdge(MTCompleteEdge edge, KeyStroke ks, boolean doubleClick,
            Component invoker, Point p);

    List<? extends ModelingAction> getActionsForEdgeHeader(MTEdgeHeader edge);

    List<? extends ModelingAction> getToolsActions();
}
