// Stand-in for the host application's edge router (EdgeRouter): straight lines, so an edge keeps no control points
// of its own; the store knows a router by its class name.
package se.pelrabex.host;

import se.pelrabex.extensions.router.EdgeRouter;

public class HostEdgeRouter implements EdgeRouter {
}
