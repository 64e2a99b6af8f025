// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.type.SymbolVariant;

public interface MTSymbol extends MTSymbolHeader, MTDataObject {

    boolean canUserWrite(MTUser user);

    void setVariant(SymbolVariant variant);

    void setTitle(String title);

    void setTitle(MTLanguageHeader language, String title);

    boolean isTranslated(MTLanguage language);

    void setTranslated(MTLanguage language, boolean translated);

    void setPrefix(String prefix);

    void setPrefixLocked(boolean locked);

    String getReferenceID();

    MTAttribute getAttribute(MTAttributeTypeHeader type);

    String getProperty(String provider, String name);

    void setProperty(String provider, String name, String value);

    MTRevisionOperation createRevision();

    MTUserHeader getCreatedBy();

    MTUserHeader getLastModifiedBy();

    MTUserHeader getOwner();

    void setOwner(MTUserHeader owner);

    MTGroupHeader getGroup();

    void setGroup(MTGroupHeader group);

    MTPermissions getPermissions();

    void setPermissions(int permissions);

    List<MTModelHeader> findBreakdownHeaders() throws MTAccessException;

    Map<MTModelHeader, Boolean> findParticipatesInModels() throws MTAccessException;

    MTCompleteSymbol load();

    boolean remove() throws MTAccessException, MTRemoteChangeException;

    void save() throws MTAccessException, MTRemoteChangeException;
}
