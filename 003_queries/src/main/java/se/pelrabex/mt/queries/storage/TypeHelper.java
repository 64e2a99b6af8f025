/*
 * Collects model, symbol and edge types from every registered ModelExtension and answers lookups
 * by ID. Each list query streams over all extensions on every call, flattening their types and
 * sorting them by name without regard to case, so results follow whichever extensions are
 * registered at that moment. The OrUnknown lookups never return null: when no extension defines an
 * ID they return a fallback type that reports that ID and a fixed "Unknown ..." name, and that
 * compares equal by ID alone.
 */
package se.pelrabex.mt.queries.storage;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

public class TypeHelper {

    /**
     * A copy-on-write list, so each stream iterates a snapshot and adding or removing an extension
     * while a lookup runs does not throw ConcurrentModificationException.
     */
    private final List<ModelExtension> extensions = new CopyOnWriteArrayList<>();

    public void addModelExtension(ModelExtension ext) {
        // Duplicates are not rejected; adding the same extension twice makes its types appear
        // twice in the list queries.
        extensions.add(ext);
    }

    public void removeModelExtension(ModelExtension ext) {
        // Removes only the first matching occurrence, as List.remove does.
        extensions.remove(ext);
    }

    public List<ModelExtension> getExtensions() {
        // A read-only view, not a copy: later add and remove calls show through it.
        return Collections.unmodifiableList(extensions);
    }

    public List<ModelType> getModelTypes() {
        // Types with equal names from different extensions are all kept, and the order ignores
        // case, so "beta" and "Alpha" come out as "Alpha", "beta".
        return extensions.stream().flatMap(ext -> ext.getModelTypes().stream())
                .sorted((t1, t2) -> t1.getName().compareToIgnoreCase(t2.getName()))
                .collect(Collectors.toList());
    }

    public Optional<ModelType> getModelType(String id) {
        // Matches the ID exactly and with case. If several extensions define the same ID, findAny
        // does not promise which one is returned. A null id never matches, since equals(null) is
        // false.
        return extensions.stream().flatMap(ext -> ext.getModelTypes().stream())
                .filter(t -> t.getID().equals(id))
                .map(t -> t).findAny();
    }

    public ModelType getModelTypeOrUnknown(String id) {
        // orElse builds the fallback even when a type is found. Each miss yields a new object, but
        // fallbacks for the same ID are equal. A null id gives a fallback whose ID is the text
        // "null".
        return getModelType(id).orElse(new UnknownModelType(id));
    }

    public List<SymbolType> getSymbolTypes() {
        return extensions.stream().flatMap(ext -> ext.getSymbolTypes().stream())
                .sorted((t1, t2) -> t1.getName().compareToIgnoreCase(t2.getName()))
                .collect(Collectors.toList());
    }

    public Optional<SymbolType> getSymbolType(String id) {
        return extensions.stream().flatMap(ext -> ext.getSymbolTypes().stream())
                .filter(t -> t.getID().equals(id))
                .map(t -> t).findAny();
    }

    public SymbolType getSymbolTypeOrUnknown(String id) {
        // Same fallback rule as getModelTypeOrUnknown; the fallback also serves as its own single
        // SymbolVariant.
        return getSymbolType(id).orElse(new UnknownSymbolType(id));
    }

    public List<EdgeType> getEdgeTypes() {
        return extensions.stream().flatMap(ext -> ext.getEdgeTypes().stream())
                .sorted((t1, t2) -> t1.getName().compareToIgnoreCase(t2.getName()))
                .collect(Collectors.toList());
    }

    public Optional<EdgeType> getEdgeType(String id) {
        return extensions.stream().flatMap(ext -> ext.getEdgeTypes().stream())
                .filter(t -> t.getID().equals(id))
                .map(t -> t).findAny();
    }

    public EdgeType getEdgeTypeOrUnknown(String id) {
        // Same fallback rule; the returned edge type has no reverse type.
        return getEdgeType(id).orElse(new UnknownEdgeType(id));
    }

    /**
     * Fallback for a symbol type that no extension defines. It is its own type, group parent and
     * only variant, so code walking from a variant to its type, or back, reaches this same object.
     */
    private static class UnknownSymbolType implements SymbolType, SymbolVariant {

        private final String typeID;

        public UnknownSymbolType(String typeID) {
            // Mapping null to "null" keeps getID, equals and hashCode from failing on a null ID.
            this.typeID = typeID == null ? "null" : typeID;
        }

        @Override
        public ModelExtension definedBy() {
            // No extension owns a fallback type, so callers of definedBy must handle null.
            return null;
        }

        @Override
        public Dimension getDefaultSize() {
            // A fixed 50 by 50 size that cannot be edited, since no extension supplies a real
            // default.
            return new Dimension(50, 50);
        }

        @Override
        public boolean isDefaultSizeEditable() {
            return false;
        }

        @Override
        public SymbolType getType() {
            return this;
        }

        @Override
        public SymbolType getGroupParent() {
            return this;
        }

        @Override
        public List<SymbolVariant> getVariants() {
            // A fresh mutable list on every call, holding only this object.
            List<SymbolVariant> list = new ArrayList<>();
            list.add(this);
            return list;
        }

        @Override
        public String getID() {
            return typeID;
        }

        @Override
        public String getName() {
            return "Unknown symbol type";
        }

        @Override
        public String getName(Locale locale) {
            return getName();
        }

        @Override
        public boolean equals(Object obj) {
            // Equal to any SymbolType with the same ID, registered or fallback. hashCode uses the
            // same ID, so equal objects hash alike.
            return obj instanceof SymbolType && getID().equals(((SymbolType) obj).getID());
        }

        @Override
        public int hashCode() {
            return getID().hashCode();
        }
    }

    /**
     * Fallback for a model type that no extension defines; it belongs to an empty UnknownFamily.
     */
    private static class UnknownModelType implements ModelType {

        private final String typeID;

        public UnknownModelType(String typeID) {
            this.typeID = typeID == null ? "null" : typeID;
        }

        @Override
        public ModelExtension definedBy() {
            return null;
        }

        @Override
        public ModelFamily getFamily() {
            // Returns a new family on each call. UnknownFamily keeps Object identity equality, so
            // two calls give unequal families.
            return new UnknownFamily();
        }

        @Override
        public String getID() {
            return typeID;
        }

        @Override
        public String getName() {
            return "Unknown model type";
        }

        @Override
        public String getName(Locale locale) {
            return getName();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ModelType && getID().equals(((ModelType) obj).getID());
        }

        @Override
        public int hashCode() {
            return getID().hashCode();
        }
    }

    /**
     * Empty family with the fixed ID "UNKNOWN". Its lists are new empty lists on every call, so
     * changing them has no effect on the family.
     */
    private static class UnknownFamily implements ModelFamily {

        @Override
        public ModelExtension definedBy() {
            return null;
        }

        @Override
        public boolean addEdgeType(EdgeType edgeType) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean addSymbolType(SymbolType symbolType) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public List<EdgeType> getEdgeTypes() {
            return new ArrayList<>();
        }

        @Override
        public List<SymbolType> getSymbolTypes() {
            return new ArrayList<>();
        }

        @Override
        public boolean removeEdgeType(EdgeType edgeType) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean removeSymbolType(SymbolType symbolType) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getID() {
            return "UNKNOWN";
        }

        @Override
        public String getName() {
            return "Unknown family";
        }

        @Override
        public String getName(Locale locale) {
            return getName();
        }

        @Override
        public boolean addModelType(ModelType modelType) {
            // Model types are never stored here; false reports that nothing changed.
            return false;
        }

        @Override
        public boolean removeModelType(ModelType modelType) {
            return false;
        }

        @Override
        public List<ModelType> getModelTypes() {
            return new ArrayList<>();
        }

    }

    /**
     * Fallback for an edge type that no extension defines; its name and both direction names are
     * the same fixed text.
     */
    private static class UnknownEdgeType implements EdgeType {

        private final String typeID;

        public UnknownEdgeType(String typeID) {
            this.typeID = typeID == null ? "null" : typeID;
        }

        @Override
        public String getForwardName() {
            return "Unknown edge type";
        }

        @Override
        public String getForwardName(Locale locale) {
            return getForwardName();
        }

        @Override
        public String getReverseName() {
            return "Unknown edge type";
        }

        @Override
        public String getReverseName(Locale locale) {
            return getReverseName();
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
        public EdgeType getReverseType() {
            // No reverse edge is known, so callers that follow the reverse type get null.
            return null;
        }

        @Override
        public ModelExtension definedBy() {
            return null;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality by ID only, as in the other fallback types.
            return obj instanceof EdgeType && getID().equals(((EdgeType) obj).getID());
        }

        @Override
        public int hashCode() {
            return getID().hashCode();
        }
    }

}
