// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTDocumentListener;
import se.pelrabex.extensions.store.event.MTDocumentTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.MTSubscriberListener;
import se.pelrabex.extensions.store.event.MTVariableListener;

public interface MTStore {

    MTServer getServer();

    boolean isRemote();

    MTLanguage getCurrentLanguage();

    List<MTLanguage> getCurrentLanguages();

    MTRepository getCurrentRepository();

    MTUser getCurrentUser();

    MTWorkspace getCurrentWorkspace();

    MTModelStore getModelStore();

    MTSymbolStore getSymbolStore();

    MTUserStore getUserStore();

    MTDocumentStore getDocumentStore();

    MTNotificationStore getNotificationStore();

    /** Runs the query as it is, without checks; the rows as the server returns them. */
    List runUnsafeSQL(String sql);

    void addMTDocumentListener(MTDocumentListener listener);

    void removeMTDocumentListener(MTDocumentListener listener);

    void addMTDocumentTypeListener(MTDocumentTypeListener listener);

    void removeMTDocumentTypeListener(MTDocumentTypeListener listener);

    void addMTAttributeTypeListener(MTAttributeTypeListener l);

    void removeMTAttributeTypeListener(MTAttributeTypeListener l);

    void addRepositoryStateListener(MTRepositoryStateListener l);

    void removeRepositoryStateListener(MTRepositoryStateListener l);

    void addLanguageListener(MTLanguageListener l);

    void removeLanguageListener(MTLanguageListener l);

    void addListListener(MTListListener l);

    void removeListListener(MTListListener l);

    void addVariableListener(MTVariableListener l);

    void removeVariableListener(MTVariableListener l);

    void addSubscriberListener(MTSubscriberListener l);

    void removeSubscriberListener(MTSubscriberListener l);
}
