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
   * Builds a new, unsaved symbol.
   *
   * @param variant the symbol's type and variant
   * @param uuid the new symbol's UUID
   * @param title the title in every current language; if NULL, the default title for new symbols
   * @return the symbol
   * @throws MTAccessException
   */
  @Override
  MTSymbolImpl createSymbol(SymbolVariant variant, String uuid, String title) throws MTAccessException;

  /**
   * Adds a listener to the symbol store that is used to update each vertex that
   * has a changed id.
   *
   * @param v the vertex to be updated with a potentially changed id
   */
  void addWeakOwnerChangeListener(MTVertexImpl v);

}
