/*
 * Store-internal symbol operations: ValueMap conversion, a title per repository id, and reading or
 * removing the owner vertex id.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.server.ValueMap;

public interface MTSymbolInternal extends MTSymbol {

  ValueMap toValueMap();

  String getTitle(long repositoryID);

  Long ownerVertexID();

  void removeOwnerVertexID();

}
