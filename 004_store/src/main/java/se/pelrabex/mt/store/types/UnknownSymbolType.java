package se.pelrabex.mt.store.types;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Stands for a symbol type, or a variant, that no model extension defines, keeping the stored ID.
 * It is its own type, group parent and only variant, so code walking variants or parents ends here.
 * Equal to any symbol type with the same ID.
 */
public class UnknownSymbolType implements SymbolType, SymbolVariant {

    private final String typeID;

    public UnknownSymbolType(String typeID) {
        this.typeID = typeID == null ? "null" : typeID;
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
    public ModelExtension definedBy() {
        return null;
    }

    /** A new list on each call. */
    @Override
    public List<SymbolVariant> getVariants() {
        List<SymbolVariant> variants = new ArrayList<>();
        variants.add(this);
        return variants;
    }

    @Override
    public SymbolType getGroupParent() {
        return this;
    }

    @Override
    public SymbolType getType() {
        return this;
    }

    @Override
    public Dimension getDefaultSize() {
        return new Dimension(50, 50);
    }

    @Override
    public boolean isDefaultSizeEditable() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SymbolType && typeID.equals(((SymbolType) obj).getID());
    }

    @Override
    public int hashCode() {
        return typeID.hashCode();
    }
}
