// Stand-in for the list-script interpreter's RelationType: the kinds of edge a sequence can follow.
package se.pelrabex.tpp2.interpreter.generation;

/** A relation is an edge whose type ID is the constant's name (compared ignoring case). */
public enum RelationType {
    FLOW
}
