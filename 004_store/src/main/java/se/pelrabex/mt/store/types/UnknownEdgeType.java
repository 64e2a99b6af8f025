/*
 * Placeholder edge type for a stored type ID that no model extension defines. Every name method
 * returns the same fixed text, there is no reverse type and no defining extension, and equality
 * and hashing go by the ID alone.
 */
package se.pelrabex.mt.store.types;

import java.util.Locale;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;

/**
 * Stands for an edge type that no model extension defines, keeping the stored type ID. It has no
 * reverse type.
 */
public class UnknownEdgeType implements EdgeType {

    private final String typeID;

    public UnknownEdgeType(String typeID) {
        // A null ID is kept as the text "null", so equals and hashCode never dereference null.
        this.typeID = typeID == null ? "null" : typeID;
    }

    @Override
    public String getID() {
        return typeID;
    }

    @Override
    public String getName() {
        return "Unknown edge type";
    }

    @Override
    public String getName(Locale locale) {
        return getName();
    }

    @Override
    public String getForwardName() {
        return getName();
    }

    @Override
    public String getForwardName(Locale locale) {
        return getName();
    }

    @Override
    public String getReverseName() {
        return getName();
    }

    @Override
    public String getReverseName(Locale locale) {
        return getName();
    }

    @Override
    public EdgeType getReverseType() {
        return null;
    }

    @Override
    public ModelExtension definedBy() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Matches any EdgeType with the same ID, not only other placeholders, so an unknown
        // "leadsTo" equals the defined "leadsTo" type.
        return obj instanceof EdgeType && typeID.equals(((EdgeType) obj).getID());
    }

    @Override
    public int hashCode() {
        return typeID.hashCode();
    }
}
