// Stand-in for the host application's extension API (se.pelrabex.extensions.attribute).
package se.pelrabex.extensions.attribute;

/** An attribute value made ready for presenting or editing. */
public interface PreparedAttribute {

    String getValue();
}
