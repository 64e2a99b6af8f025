/*
 * Builds, in the current workspace, a saved model titled "TAG map". It holds two PROCESS symbols
 * and one ROLE symbol at fixed points, plus an edge from the first process to the second. The
 * class also supplies the Swing helpers the other start tests share. all walks a component tree
 * depth first and the find overloads take its first match. clickShown presses a button by its text
 * once a showing window holds it. await polls a condition on the event thread every 100 ms for at
 * most 20 seconds.
 */
package se.pelrabex.mt.start;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.host.HostEdgeRouter;
import se.pelrabex.mt.store.MTCompleteEdgeImpl;
import se.pelrabex.mt.store.MTCompleteModelImpl;
import se.pelrabex.mt.store.MTStoreImpl;

/**
 * A process map of a test's own, saved through the store: processes "TAG a" and "TAG b" with a FLOW edge from a to b,
 * and a role "TAG r". The host's canvas makes edges; here the store's edge class is made the way the canvas would.
 */
final class FlowContent {

    /**
     * Set once in the constructor. a and b are the edge's ends, and role is placed apart from
     * them.
     */
    final MTCompleteModel model;
    final MTCompleteSymbol a;
    final MTCompleteSymbol b;
    final MTCompleteSymbol role;

    FlowContent(Main main, String tag) throws Exception {
        MTWorkspace ws = main.store.getCurrentWorkspace();
        // The model uses the first model type the model extension lists and gets a fresh UUID as
        // its ID.
        model = ws.createModel(main.modelExtension.getModelTypes().get(0), UUID.randomUUID().toString());
        model.setTitle(tag + " map");
        a = symbol(main, "PROCESS", tag + " a");
        b = symbol(main, "PROCESS", tag + " b");
        role = symbol(main, "ROLE", tag + " r");
        // The vertices of a and b are kept because the edge needs them as its ends. The role's
        // vertex is not used again.
        MTCompleteVertex from = model.addSymbol(a, new Point(100, 100));
        MTCompleteVertex to = model.addSymbol(b, new Point(300, 100));
        model.addSymbol(role, new Point(100, 300));
        // The constructor is looked up by its exact parameter list. If that list changes,
        // getDeclaredConstructor throws NoSuchMethodException. setAccessible lets the test call it
        // even when it is not public.
        Constructor<MTCompleteEdgeImpl> edge = MTCompleteEdgeImpl.class.getDeclaredConstructor(MTStoreImpl.class,
                String.class, MTCompleteModelImpl.class, MTVertexHeader.class, MTVertexHeader.class, EdgeType.class,
                EdgeRouter.class, List.class);
        edge.setAccessible(true);
        // The edge takes the first edge type the extension lists, a new HostEdgeRouter and an
        // empty list. The one model.save() comes after every symbol and the edge are in the model.
        model.insertEdge(edge.newInstance(main.store, UUID.randomUUID().toString(), model, from, to,
                main.modelExtension.getEdgeTypes().get(0), new HostEdgeRouter(), List.of()));
        model.save();
    }

    /**
     * Finds the symbol type by ID, or throws NoSuchElementException if the extension has none. It
     * creates the symbol from that type's first variant with a fresh UUID and sets its title. The
     * symbol is not saved here.
     */
    private static MTCompleteSymbol symbol(Main main, String type, String title) {
        SymbolType symbolType = main.modelExtension.getSymbolTypes().stream().filter(t -> t.getID().equals(type))
                .findFirst().get();
        MTCompleteSymbol symbol = main.store.getCurrentWorkspace().createSymbol(symbolType.getVariants().get(0),
                UUID.randomUUID().toString());
        symbol.setTitle(title);
        return symbol;
    }

    /** The components of the type under root, depth first. */
    static <T> List<T> all(Component root, Class<T> type) {
        // The root itself is checked first, so a root of the type is the list's first element,
        // ahead of its descendants.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    static <T> T find(Component root, Class<T> type) {
        // Takes the first match in depth-first order and throws IndexOutOfBoundsException when
        // there is none.
        return all(root, type).get(0);
    }

    static <T> T find(Component root, Class<T> type, Predicate<T> test) {
        // Takes the first match that passes the test and throws NoSuchElementException when none
        // does.
        return all(root, type).stream().filter(test).findFirst().get();
    }

    /** Clicks the button of the type that shows the text, once a window on screen holds one. */
    static void clickShown(Class<? extends AbstractButton> type, String text) throws Exception {
        // The click happens inside the polled condition, on the event thread. The first poll that
        // finds a matching button clicks it and returns true, which ends the wait, so at most one
        // button is clicked. Only showing windows are searched, in the order Window.getWindows()
        // gives.
        await(() -> Stream.of(Window.getWindows()).filter(Window::isShowing).flatMap(w -> all(w, type).stream())
                .filter(b -> text.equals(b.getText())).findFirst().map(b -> {
                    b.doClick();
                    return true;
                }).orElse(false));
    }

    /** Asks on the event thread until the answer is true, for at most 20 seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // A one-element array carries the answer out of the lambda, which cannot assign a local
        // variable.
        boolean[] met = new boolean[1];
        // The deadline is 20000 ms after the call. The 100 ms sleep runs only after a poll that
        // was not met. A condition that throws is wrapped in IllegalStateException, and
        // invokeAndWait rethrows that, so the wait fails at once instead of retrying.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    met[0] = condition.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            if (met[0]) {
                return;
            }
        }
        throw new AssertionError("not met in 20 s");
    }
}
