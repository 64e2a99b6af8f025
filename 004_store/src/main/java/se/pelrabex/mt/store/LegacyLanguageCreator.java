/*
 * Creates a new language in the repository by copying every entry of an existing language, then
 * notifies the store. createNewLanguage saves the language's value map through LanguageService. It
 * then copies eleven entry types from the source language, in batches of at most BATCH_SIZE IDs,
 * and reports one progress step per type through a ProgressCallback. Afterwards it asks each
 * registered data provider to replace the source language UUID with the new one in plugin data. A
 * user abort or any exception removes the saved language again. When the store is connected to a
 * server, the whole run happens while holding a repository lock.
 */
package se.pelrabex.mt.store;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.server.LanguageService;

public class LegacyLanguageCreator {
    /**
     * Localized step descriptions and the lock reason, read from the "Strings" bundle.
     */
    private final static ResourceBundle langBundle = ResourceBundle.getBundle("Strings"); //NOI18N
    private final MTStoreImpl store;
    private final MTLanguageImpl language;
    /**
     * Maximum number of entry IDs sent in one createEntries call; the abort check runs once per
     * batch, so this also bounds how much work happens between abort checks.
     */
    private static final int BATCH_SIZE = 100;
    
    public LegacyLanguageCreator(MTStoreImpl store, MTLanguageImpl language) {
        this.store = store;
        this.language = language;
    }
    
    /**
     * Runs the whole copy on the calling thread and returns the new language ID, or null if the
     * user aborted or the server lock was not granted. An exception from any step triggers the
     * revert and is rethrown wrapped in a RuntimeException. copyFrom supplies both the ID whose
     * entries are copied and the UUID that is replaced in plugin data.
     */
    Long createNewLanguage(final ProgressCallback callback, 
        final MTLanguage copyFrom) {
        // One-element arrays act as mutable holders because the lambdas below may only capture
        // effectively final locals; savedID stays null until saveLanguage returns.
        final Long[] savedID = new Long[1];
        final boolean[] aborted = new boolean[1];
        final boolean[] done = new boolean[1];
        // Shared by every abort point and the exception handler: marks the run as aborted, removes
        // the language if it was already saved, then tells the callback, so the callback sees the
        // revert before aborted().
        final Runnable aborter = () -> {
            aborted[0] = true;
            revertCreation(callback, savedID[0]);
            callback.aborted();
        };
        final Runnable creator = () -> {
            try {
                // Twelve steps: step 0 saves the language and steps 1 to 11 each copy one entry
                // type.
                callback.startProgress(12);//anzahl der steps
                callback.startStep(0, langBundle.getString("Creating_language..."),//NOI18N
                        true);
                // The language must be saved first, because every createEntries call below needs
                // the new ID it returns.
                long newID = service(LanguageService.class).saveLanguage(language.toValueMap());
                savedID[0] = newID;
                //erstelle die Entries
                callback.startStep(1, langBundle.getString("Creating_model_entries..."),//NOI18N
                        false);
                // The returned set is drained in place by removeN, so it must support
                // Iterator.remove.
                Set<Long> idList = service(LanguageService.class).getEntryIDs(LanguageService.EntryType.MODEL, 
                        copyFrom.getID());
                Set<Long> subset;
                int count = 0;
                int total = idList.size(); 
                //kopiere jeweils 100
                while ( (subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                    service(LanguageService.class).createEntries(LanguageService.EntryType.MODEL,
                            newID,
                            subset);
                    count += subset.size();
                    // Percentage of this type copied so far, e.g. 250 IDs give batches of 100, 100
                    // and 50 and report 40, 80 and 100.
                    callback.stepProgress((int)(((float)count/(float)total)*100f));
                    // Abort is checked only after a batch has been written, so the batch just sent
                    // is already stored when the revert removes the language.
                    if(callback.isUserAborting()){
                        aborter.run();
                        return;
                    }
                }
                callback.startStep(2, langBundle.getString("Creating_layer_entries..."),//NOI18N
                        false);
                // The same batch, progress and abort pattern repeats for each remaining entry
                // type; only the EntryType and step index change.
                idList = service(LanguageService.class).getEntryIDs(LanguageService.EntryType.LAYER_TYPE, 
                        copyFrom.getID());
                count = 0;
                total = idList.size();
                //kopiere jeweils 100                
                while ( (subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                    service(LanguageService.class).createEntries(LanguageService.EntryType.LAYER_TYPE,
                            newID, subset);
                    count += subset.size();
                    callback.stepProgress((int)(((float)count/(float)total)*100f));
                    if(callback.isUserAborting()){
                        aborter.run();
                        return;
                    }
                }
                callback.startStep(3, langBundle.getString("Creating_symbol_entries..."),//NOI18N
                        false);
                idList = service(LanguageService.class).getEntryIDs(LanguageService.EntryType.SYMBOL, 
                        copyFrom.getID());
                count = 0;
                total = idList.size();
                //kopiere jeweils 100                
                while ( (subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                    service(LanguageService.class).createEntries(LanguageService.EntryType.SYMBOL, 
                            newID, subset);
                    count += subset.size();
                    callback.stepProgress((int)(((float)count/(float)total)*100f));
                    if(callback.isUserAborting()){
                        aborter.run();
                        return;
                    }
                }
                callback.startStep(4, langBundle.getString("Creating_edge_entries..."),//NOI18N
                        false);
                idList = service(LanguageService.class).getEntryIDs(LanguageService.EntryType.EDGE, 
                        copyFrom.getID());
                count = 0;
                total = idList.size();
                //kopiere jeweils 100                
                while ( (subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                    service(LanguageService.class).createEntries(LanguageService.EntryType.EDGE, 
                            newID, subset);
                    count += subset.size();
                    callback.stepProgress((int)(((float)count/(float)total)*100f));
                    if(callback.isUserAborting()){
                        aborter.run();
                        return;
                    }
                }
                callback.startStep(5, langBundle.getString("Creating_label_bounds_entries..."),//NOI18N
                    false);
                idList = service(LanguageService.class).getEntryIDs(LanguageService.EntryType.LABEL_BOUNDS,
                        copyFrom.getID());
                count = 0;
                total = idList.size();
                //kopiere jeweils 100                
                while ( (subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                    service(LanguageService.class).createEntries(LanguageService.EntryType.LABEL_BOUNDS,
                            newID,
                            subset);
                    count += subset.size();
                    callback.stepProgress((int)(((float)count/(float)total)*100f));
                    if(callback.isUserAborting()){
                        aborter.run();
                        return;
                    }
                }
                callback.startStep(6, langBundle.getString("Creating_document_type_entries..."),//NOI18N
                    false);
                idList = service(LanguageService.class).getEntryIDs(LanguageService.EntryType.DOCUMENT_TYPE,
                        copyFrom.getID());
                count = 0;
                total = idList.size();
                //kopiere jeweils 100                
                while ( (subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                    service(LanguageService.class).createEntries(LanguageService.EntryType.DOCUMENT_TYPE,
                            newID,
                            subset);
                    count += subset.size();
                    callback.stepProgress((int)(((float)count/(float)total)*100f));
                    if(callback.isUserAborting()){
                        aborter.run();
                        return;
                    }
                }
                callback.startStep(7, langBundle.getString("Creating_document_entries..."),//NOI18N
                    false);
                idList = service(LanguageService.class).getEntryIDs(LanguageService.EntryType.DOCUMENT,
                        copyFrom.getID());
                count = 0;
                total = idList.size();
                //kopiere jeweils 100                
                while ( (subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                    service(LanguageService.class).createEntries(LanguageService.EntryType.DOCUMENT,
                            newID,
                            subset);
                    count += subset.size();
                    callback.stepProgress((int)(((float)count/(float)total)*100f));
                    if(callback.isUserAborting()){
                        aborter.run();
                        return;
                    }
                }
                callback.startStep(8, langBundle.getString("Creating_description_type_entries..."),//NOI18N
                    false);
                idList = service(LanguageService.class).getEntryIDs(LanguageService.EntryType.DESCRIPTION_TYPE,
                        copyFrom.getID());
                count = 0;
                total = idList.size();
                //kopiere jeweils 100                
                while ( (subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                    service(LanguageService.class).createEntries(LanguageService.EntryType.DESCRIPTION_TYPE,
                            newID,
                            subset);
                    count += subset.size();
                    callback.stepProgress((int)(((float)count/(float)total)*100f));
                    if(callback.isUserAborting()){
                        aborter.run();
                        return;
                    }
                }
                callback.startStep(9, langBundle.getString("Creating_description_entries..."),//NOI18N
                    false);
                idList = service(LanguageService.class).getEntryIDs(LanguageService.EntryType.DESCRIPTION,
                        copyFrom.getID());
                count = 0;
                total = idList.size();
                //kopiere jeweils 100                
                while ( (subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                    service(LanguageService.class).createEntries(LanguageService.EntryType.DESCRIPTION,
                            newID,
                            subset);
                    count += subset.size();
                    callback.stepProgress((int)(((float)count/(float)total)*100f));
                    if(callback.isUserAborting()){
                        aborter.run();
                        return;
                    }
                }
                callback.startStep(10, langBundle.getString("Creating_list_entries..."),//NOI18N
                    false);
                idList = service(LanguageService.class).getEntryIDs(LanguageService.EntryType.LIST,
                        copyFrom.getID());
                count = 0;
                total = idList.size();
                //kopiere jeweils 100                
                while ( (subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                    service(LanguageService.class).createEntries(LanguageService.EntryType.LIST,
                            newID,
                            subset);
                    count += subset.size();
                    callback.stepProgress((int)(((float)count/(float)total)*100f));
                    if(callback.isUserAborting()){
                        aborter.run();
                        return;
                    }
                }
                callback.startStep(11, langBundle.getString("Creating_variable_entries..."),//NOI18N
                    false);
                idList = service(LanguageService.class).getEntryIDs(LanguageService.EntryType.VARIABLE,
                        copyFrom.getID());
                count = 0;
                total = idList.size();
                //kopiere jeweils 100                
                while ( (subset = removeN(idList, BATCH_SIZE)).size() > 0) {
                    service(LanguageService.class).createEntries(LanguageService.EntryType.VARIABLE,
                            newID,
                            subset);
                    count += subset.size();
                    callback.stepProgress((int)(((float)count/(float)total)*100f));
                    if(callback.isUserAborting()){
                        aborter.run();
                        return;
                    }
                }
                //look for all extension data entailed and replace language uuids
                Map<String, MTDataProvider> providers = new HashMap<>();
                for (MTDataProvider provider : store.getDataProviders()) {
                    providers.put(provider.getProviderUUID().toString(), provider);
                }
                // Walks all plugin data in the current workspace, not only data tied to the source
                // language; each provider decides what to rewrite.
                MTIterator<MTPluginData> it = store.getCurrentWorkspace().createQuery().pluginData().selectAll().execute().getIterator(MTPluginData.class);
                for (MTPluginData data : it) {
                    MTDataProvider provider = providers.get(data.getProviderUUID());
                    // Plugin data whose provider is not registered in the store is left unchanged.
                    if (provider != null) {
                        // The adapter reads from data on every call, so the providers see the
                        // stored content as it is before this loop changes it.
                        MTPluginDataOperations.Data fulData = createData(data);
                        String oldText = data.getTextContent();                        
                        byte[] oldBytes = data.getBinaryContent();                        
                        // Text and binary content are each passed through the provider with the
                        // source and new language UUIDs.
                        String newText = provider.replaceTextData(fulData, copyFrom.getUUID(), 
                                language.getUUID());
                        byte[] newBytes = provider.replaceBinaryData(fulData, copyFrom.getUUID(), 
                                language.getUUID());
                        // Saves only when text or bytes actually changed; Objects.equals and
                        // Arrays.equals also treat two nulls as equal, so untouched null content
                        // causes no write.
                        if (! Objects.equals(oldText, newText) || (! Arrays.equals(oldBytes, newBytes))) {
                            data.setTextContent(newText);
                            data.setBinaryContent(newBytes);
                            data.save();
                        }
                    }
                }
                // Notifies the store on the Swing event thread and blocks until it is done;
                // invokeAndWait throws an Error if called from that thread, so createNewLanguage
                // must run off the event dispatch thread.
                SwingUtilities.invokeAndWait(() -> {
                    store.languageAdded(language);
                });
                callback.finished();
                // done is set only after finished(), and the lock-holding loop below relies on
                // done or aborted being set.
                done[0] = true;
            } catch (Exception ex) {
                // Reverts before rethrowing, so a failure partway through removes the saved
                // language along with any entries already copied.
                aborter.run();
                throw new RuntimeException(ex);
            }
        };
        savedID[0] = null;
        aborted[0] = false;
        //lock store if connected to server
        if(store.getRepositoryConnection().isServerConnection()){
            // A null lock ID means the lock was not granted; the creator then never runs and
            // savedID stays null.
            final Short lockID = store.getCurrentRepository().lock(langBundle.getString("MTLanguageImpl.createLanguage"));//NOI18N
            if (lockID != null) {
                try {
                    // creator runs synchronously on this thread, so when it returns normally
                    // either done or aborted is already true and the wait loop exits immediately.
                    creator.run();
                    while (!done[0] && !aborted[0]) {
                        Thread.yield();
                    }
                } finally {
                    // The lock is released even when the creator throws, and before the exception
                    // leaves this method.
                    store.getCurrentRepository().unlock(lockID);
                }
            }
        }else{
            //direct call
            creator.run();
        }
        // An aborted run returns null even though savedID may hold the ID of the removed language.
        return aborted[0] ? null : savedID[0];
    }
    
    /**
     * Removes the language row if one was saved; newID is null when the abort or failure happened
     * before saveLanguage returned, and then only the callback is updated.
     */
    private void revertCreation(final ProgressCallback callback,
        final Long newID) {
        callback.stepDescription(langBundle.getString("LanguageDialog.revertingChanges"));//NOI18N
        callback.stepProgress(-1);
        if (newID != null) {
            //remove the language from the repository
            try {
                service(LanguageService.class).removeLanguage(newID);
            } catch (Exception ex) {
                // A failed removal is logged, not rethrown, so the aborter still reaches
                // callback.aborted().
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Looks up repository services through the store, so every call uses the store's current
     * service instances.
     */
    private <T> T service(final Class<T> serviceClass) {
        return store.service(serviceClass);
    }    

    /**
     * Moves up to n elements out of set into a new set and removes them from the source, e.g. 250
     * IDs with n = 100 yield 100, 100, 50 and then an empty set. hasNext is tested before count++,
     * so the counter stops at n without an extra increment. Iteration order, and therefore which
     * IDs land in each batch, follows the source set's iterator.
     */
    private Set<Long> removeN(Set<Long> set, int n){
        final Set<Long> result = new HashSet<>();
        Iterator<Long> it = set.iterator();
        int count = 0;
        while(it.hasNext() && count++ < n){
            result.add(it.next());
            it.remove();
        }
        return result;
    }    
    /**
     * Wraps MTPluginData in the MTPluginDataOperations.Data view the providers accept; each getter
     * delegates to the wrapped object at call time rather than holding a snapshot.
     */
    private MTPluginDataOperations.Data createData(MTPluginData data){
        return new MTPluginDataOperations.Data() {
            @Override
            public String getUUID() {
                return data.getUUID();
            }
            @Override
            public String getProviderUUID() {
                return data.getProviderUUID();
            }
            @Override
            public String getKey() {
                return data.getKey();
            }
            @Override
            public byte[] getBinaryContent() {
                return data.getBinaryContent();
            }
            @Override
            public String getTextContent() {
                return data.getTextContent();
            }
            @Override
            public boolean isRoot() {
                return data.isRoot();
            }
        };
    }
}
