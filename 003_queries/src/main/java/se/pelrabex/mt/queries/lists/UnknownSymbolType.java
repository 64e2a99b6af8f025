package se.pelrabex.mt.queries.lists;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol type that identifies a type that cannot be found.
 * 
 */
public class UnknownSymbolType implements SymbolType, SymbolVariant {

	private String typeID;

	/**
	 * Create a symbol type with the provided id.
	 * 
	 * @param typeID ID of the symbol type.
	 */
	public UnknownSymbolType(String typeID) {
		// A null ID becomes the string "null", so getID, equals and hashCode never throw on a
		// missing ID.
		this.typeID = typeID == null ? "null" : typeID;
	}

	/**
	 * Get the meta model extension that has defined this symbol type.
	 * 
	 * @return always <code>null</code>, as the defining extension is unknown.
	 */
	public ModelExtension definedBy() {
		return null;
	}

	/**
	 * The default size of the symbol.
	 * 
	 * @return the default size.
	 */
	public Dimension getDefaultSize() {
		return new Dimension(50, 50);
	}

	/**
	 * Is the {@link #getDefaultSize() default size} of this type editable.
	 * 
	 * @return <code>true</code> if and only if this type has an editable default size.
	 */
	public boolean isDefaultSizeEditable() {
		return false;
	}

	/**
	 * Get the symbol type.
	 * 
	 * @return the symbol type (i.e. <code>this</code>).
	 */
	public SymbolType getType() {
		return this;
	}

	/**
	 * Retrieve the symbol type parent.
	 * 
	 * @return the symbol type parent.
	 */
	public SymbolType getGroupParent() {
		// Has no hierarchy; the type is its own group parent.
		return this;
	}

	/**
	 * Retrieve the variants that are available for this symbol type.
	 * 
	 * @return the list of symbol variants that are supported for this symbol type.
	 */
	@Override
	public List<SymbolVariant> getVariants() {
		// Returns a new list on each call, with this type as its only variant.
		List<SymbolVariant> list = new ArrayList<SymbolVariant>();
		list.add(this);
		return list;
	}

	/**
	 * The meta model id of this symbol type.
	 * 
	 * @return the symbol type id
	 */
	@Override
	public String getID() {
		return typeID;
	}

	/**
	 * The name of this symbol type.
	 * 
	 * @return the name of this symbol type
	 */
	@Override
	public String getName() {
		return "Unknown symbol type";
	}

	/**
	 * The name of this symbol type. The language is ignored.
	 * 
	 * @param language The language the name should be returned in
	 * @return the name of this symbol type.
	 */
	public String getName(Locale language) {
		return getName();
	}

	@Override
	public boolean equals(Object obj) {
		// Equal to any SymbolType with the same ID, not only to other unknown types. hashCode uses
		// the same ID so the two stay consistent.
		return (obj instanceof SymbolType) && getID().equals(((SymbolType) obj).getID());
	}

	@Override
	public int hashCode() {
		return getID().hashCode();
	}
}
