// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTAttribute extends MTAttributeHeader {

    MTAttributeType getType();

    String getAttributeTypeUUID();

    String getData();

    String getData(MTLanguageHeader language);

    void setData(String data);

    void setData(MTLanguageHeader language, String data);

    boolean isEmpty();

    boolean isTranslated(MTLanguage language);

    void setTranslated(MTLanguage language, boolean translated);
}
