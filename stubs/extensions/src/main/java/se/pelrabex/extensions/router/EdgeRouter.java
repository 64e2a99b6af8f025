// Stand-in for the host application's extension API (se.pelrabex.extensions.router).
package se.pelrabex.extensions.router;

/** Lays out the path of edges. */
public interface EdgeRouter {
}
