// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

/** An attribute filter the server evaluates, given as a boolean expression. */
public interface MTAttributeServerFilter extends MTAttributeFilter {

    String getBooMExpression();
}
