/*
 * Tests the store's symbol handling against one local repository in a temp directory, which is
 * opened twice. Once it is opened as a raw LocalDataSource, other, which acts as a second client.
 * Once it is opened through MTStoreImpl via MTConnectionFactoryImpl. Setup runs once for the
 * class, so all tests share the store, the connection and the repository content, and symbols
 * created in one test remain for the others. That is why each test makes its own symbols with
 * random UUIDs. The second client adds a language, contends for a lock and saves a concurrent
 * edit, so the tests see how the store reacts to changes it did not make.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.server.LanguageService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.datasource.DataSourceFactoryImpl;
import se.pelrabex.mt.store.connection.MTConnectionFactoryImpl;
import se.pelrabex.mt.store.types.UnknownSymbolType;

/** Symbols through the store on a local repository, which a second session (another client) shares. */
class SymbolStoreTest {

    @TempDir
    static File dir;
    static MTStoreImpl store;
    static MTLocalRepositoryConnection connection;
    static LocalDataSource other;

    @BeforeAll
    static void open() throws Exception {
        File repository = new File(dir, "Repository");
        DataSourceFactoryImpl dataSources = new DataSourceFactoryImpl();
        // The raw data source is created from the same DataSourceFactoryImpl that the store's
        // connection factory binds below, and it is opened before the store connection.
        other = dataSources.createLocalDataSource(repository);
        other.open();
        // A second language; a local repository's ID is 1.
        ValueMap language = new ValueMap(ValueMap.Type.FULL, "LanguageEntity");
        language.putString("uuid", UUID.randomUUID().toString());
        language.putLong("repositoryID", 1L);
        language.putString("title", "Svenska");
        language.putString("locale", "sv");
        language.putBoolean("defaultLanguage", false);
        other.getService(LanguageService.class).saveLanguage(language);

        store = new MTStoreImpl();
        // Activation and application settings are given to the store before the connection is
        // made; the settings report no default local username.
        store.setActivation(new Activation() {
            public String getUsername() { return "anna"; }
            public String getFirstName() { return "Anna"; }
            public String getLastName() { return "Berg"; }
            public String getEmail() { return "anna@example.com"; }
        });
        store.setApplicationSettings(new ApplicationSettings() {
            public boolean isInternationalFont() { return false; }
            public String getDefaultLocalUsername() { return null; }
        });
        // The instance initializer calls both bind methods before connectToLocalRepository runs,
        // so the factory has the store and the same data source factory that opened other; null is
        // passed as the first argument.
        connection = new MTConnectionFactoryImpl() {
            {
                bindStore(store);
                bindDataSourceFactory(dataSources);
            }
        }.connectToLocalRepository(null, repository);
        connection.open();
    }

    @AfterAll
    static void close() throws Exception {
        // The store connection closes before the raw data source.
        connection.close();
        other.close();
    }

    private static MTCompleteSymbol newSymbol(String title) throws Exception {
        // Each call creates a symbol of the unregistered type Process with a fresh UUID and saves
        // it, so the symbol has an ID on return.
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(new UnknownSymbolType("Process"), UUID.randomUUID().toString());
        symbol.setTitle(title);
        symbol.save();
        return symbol;
    }

    @Test
    void symbolIsCreatedEditedLockedSavedRemovedAndRestored() throws Exception {
        List<MTLanguage> languages = store.getCurrentLanguages();
        // The default language plus the Swedish one saved in setup make two, and indexes 0 and 1
        // are used below as two distinct languages.
        assertEquals(2, languages.size());
        // The attribute type is saved before the symbol's attribute of that type is filled in.
        MTAttributeType type = store.getCurrentRepository().createAttributeType(UUID.randomUUID().toString(), "text", null);
        type.setTitle("Purpose");
        type.save();

        MTCompleteSymbolImpl symbol = (MTCompleteSymbolImpl) store.getCurrentWorkspace().createSymbol(new UnknownSymbolType("Process"),
                UUID.randomUUID().toString());
        symbol.setTitle(languages.get(0), "Handle order");
        symbol.setTitle(languages.get(1), "Hantera order");
        symbol.getAttribute(type).setData("Orders reach the customer");
        symbol.save();
        long id = symbol.getID();
        assertTrue(id > 0);

        // While this store holds the lock, the second client's lockSymbols on the same ID must
        // fail with LockException; the lock is released only after the edit is saved.
        symbol.lock();
        assertThrows(LockException.class, () -> other.getService(SymbolService.class).lockSymbols(Map.of(id, new Date())));
        symbol.setTitle(languages.get(0), "Handle orders");
        symbol.save();
        symbol.releaseLock();

        // The lookup by UUID after the release shows the new title in language 0, while language 1
        // keeps its earlier value, so titles are stored per language.
        MTSymbol read = store.getCurrentWorkspace().findSymbol(symbol.getUUID());
        assertEquals("Handle orders", read.getTitle(languages.get(0)));
        assertEquals("Hantera order", read.getTitle(languages.get(1)));
        assertEquals("Orders reach the customer", ((MTSymbolImpl) read).findAttributeByType(type.getUUID()).getData());

        // After removal the normal lookup returns null, and findRemovedSymbols still holds the
        // symbol (matched by equals). restore returns the same ID and makes the symbol findable
        // again.
        assertTrue(symbol.remove());
        assertNull(store.getCurrentWorkspace().findSymbol(symbol.getUUID()));
        MTSymbol trashed = store.getCurrentWorkspace().findRemovedSymbols().stream().filter(symbol::equals).findFirst().get();
        assertEquals(id, ((MTSymbolImpl) trashed).restore());
        assertNotNull(store.getCurrentWorkspace().findSymbol(symbol.getUUID()));
    }

    /** A symbol read twice is one object, and a new symbol once saved is the one found by its ID. */
    @Test
    void aSymbolIsOneObject() throws Exception {
        MTCompleteSymbol symbol = newSymbol("Ship goods");
        // The store hands out one instance per ID: the complete symbol's delegate is the very
        // object both lookups by ID return.
        MTSymbol read = store.getSymbolStore().findSymbol(symbol.getID());
        assertSame(((MTCompleteSymbolImpl) symbol).getDelegate(), read);
        assertSame(read, store.getSymbolStore().findSymbol(symbol.getID()));
    }

    /** A queued edit takes in the edits after it that it accepts, up to the first it refuses; order is kept. */
    @Test
    void queuedEditsMergeUpToTheFirstRefused() throws Exception {
        List<String> saved = new ArrayList<>();
        // Trace of the four queued edits: a1 takes a2, so names becomes a1+a2, then refuses b. b
        // refuses a3, and a3 is saved alone. That gives three saves in queue order, and a3 is not
        // joined to a1 because merging stops at the first refusal.
        for (String name : new String[]{"a1", "a2", "b", "a3"}) {
            store.queueEdit(new MTEdit() {
                // names starts as this edit's own name and grows with each merged name, while
                // getEditValueMap always reports the original name.
                String names = name;

                public boolean merge(MTEdit next) {
                    // A following edit without a value map counts as an empty name, which starts
                    // with no letter and so is refused.
                    String n = next.getEditValueMap() == null ? "" : next.getEditValueMap().getString("name");
                    if (!n.startsWith(names.substring(0, 1))) {
                        return false;
                    }
                    names += "+" + n;
                    return true;
                }

                public void save() {
                    saved.add(names);
                }

                public void setExceptionHandler(MTRemoteChangeHandler handler) {
                }

                public ValueMap getEditValueMap() {
                    ValueMap vm = new ValueMap(ValueMap.Type.EDIT, "Test");
                    vm.putString("name", name);
                    return vm;
                }
            });
        }
        // Blocks until the queue is written, so the list is complete before the assertion.
        store.waitUntilCurrentQueueIsSaved();
        assertEquals(List.of("a1+a2", "b", "a3"), saved);
    }

    /** A save is refused when another client saved the symbol after it was read. */
    @Test
    void outOfDateSaveIsRefused() throws Exception {
        MTSymbol symbol = store.getSymbolStore().findSymbol(newSymbol("Invoice").getID());
        // The short sleep makes the second client's last-seen date differ from the time of this
        // store's save and read.
        Thread.sleep(5);
        ValueMap change = new ValueMap(ValueMap.Type.EDIT, "SymbolEntity");
        change.putLong("id", symbol.getID());
        change.setLastSeenDate(new Date());
        // The second client saves an edit for the same ID in the current workspace, a change this
        // store's instance has not seen.
        other.getService(SymbolService.class).saveSymbols(store.getCurrentWorkspace().getID(), List.of(change));

        symbol.setTitle("Invoice customer");
        // Saving the instance read earlier then throws MTRemoteChangeException, and the test
        // expects change cause 0 for this case.
        MTRemoteChangeException refused = assertThrows(MTRemoteChangeException.class, symbol::save);
        assertEquals(0, refused.getChangeCause());
    }
}
