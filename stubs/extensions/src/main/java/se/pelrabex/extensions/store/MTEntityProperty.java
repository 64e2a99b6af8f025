// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Optional;

public interface MTEntityProperty extends MTNamedObject {

    String getDefinition();

    Optional<String> getEntityDefinition();

    boolean isPrimaryKey();

    MTSymbol getSymbol();

    List<MTModel> getModels();

    Optional<MTModel> getHomeModel();
}
