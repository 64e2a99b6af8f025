// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.net.URL;
import java.util.Map;

import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.type.SymbolType;

public interface MTAttributeType extends MTAttributeTypeHeader, MTHistoryEnabled {


    Refinement getRefinement();

    Refinement getRefinement(MTLanguageHeader language);

    URL getIconURL();

    URL getIconURL(int size);

    String getTitle(MTLanguageHeader language);

    void setTitle(String title);

    void setTitle(MTLanguageHeader language, String title);

    /** The symbol types the attribute type is connected to, with the attribute's position in each. */
    Map<SymbolType, Integer> getConnectedSymbolTypes();

    void connectToSymbolType(SymbolType type);

    void connectToSymbolType(SymbolType type, int position);

    void removeFromSymbolType(SymbolType type);

    boolean isConnectedToModels();

    int getConnectedToModelPosition();

    void connectToModels();

    void connectToModels(int position);

    void removeFromModels();

    void remove();

    void save();
}
