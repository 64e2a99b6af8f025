// Stand-in for the host application's extension API (se.pelrabex.extensions.attribute).
package se.pelrabex.extensions.attribute;

/** Settings that narrow an attribute data type for one attribute type, made by its AttributeDataType. */
public interface Refinement {
}
