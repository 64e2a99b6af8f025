// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.net.URL;

import se.pelrabex.extensions.type.ModelType;

public interface MTLayerType extends MTLayerTypeHeader {

    ModelType getModelType();

    int getZOrder();

    URL getIconURL();

    String getTitle(MTLanguageHeader language);

    void setTitle(String title);

    void setTitle(MTLanguageHeader language, String title);

    boolean isTranslated(MTLanguageHeader language);

    void setTranslated(MTLanguageHeader language, boolean translated);

    void remove();

    void save();
}
