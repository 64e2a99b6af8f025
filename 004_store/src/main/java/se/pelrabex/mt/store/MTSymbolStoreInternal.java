package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.ValueMap;

/**
 * Extended symbol capabilities.
 */
public interface MTSymbolStoreInternal extends MTSymbolStore {

  /**
   * Builds a symbol from a value map that has already been loaded.
   */
  MTSymbolImpl createSymbol(ValueMap vm);

  void idChanged(SymbolCacheKey key);

  /**
   *
   * @param type the type
   * @param dataType the attribute type if NULL, do not create any variants
   * @param attribute the attribute text if NULL, do not create any variants
   * @return the symbol
   * @throws MTAccessException
   */
  @Override
  MTSymbolImpl createSymbol(SymbolVariant type, String dataType, String attribute) throws MTAccessException;

  /**
   * Adds a listener to the symbol store that is used to update each vertex that
   * has a changed id.
   *
   * @param v the vertex to be updated with a potentially changed id
   */
  void addWeakOwnerChangeListener(MTVertexImpl v);

}
