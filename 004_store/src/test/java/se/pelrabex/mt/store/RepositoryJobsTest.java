/*
 * Exercises a local repository end to end through a store built by StoreFixture. Setup opens the
 * repository in a temporary "Main" directory and registers a state listener that appends "opened
 * <title>" and "closing" to events. Each test then works through the current repository,
 * workspace, services or raw SQL, and reads the values back to check them. Some tests close or
 * reopen the connection themselves, so teardown closes only an open connection.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.server.ColorSchemeService;
import se.pelrabex.mt.server.QueryService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.connection.LocalRepositoryConnection;
import se.pelrabex.mt.store.connection.StoreFixture;

/** A local repository's life cycle and session state, its documents, users, groups and roles, publish profiles and templates, colour schemes, categories and statuses, timestamps, variables, entity properties and languages; and the permission and substitution rules. */
class RepositoryJobsTest {

    @TempDir
    Path dir;
    StoreFixture fixture;
    MTStoreImpl store;
    LocalRepositoryConnection connection;
    /**
     * Records repository state events in the order they arrive; the setup's own open puts the
     * first entry in.
     */
    final List<String> events = new ArrayList<>();

    @BeforeEach
    void open() {
        fixture = new StoreFixture("admin", "admin", 0);
        store = fixture.store;
        store.setApplicationSettings(StoreFixture.stub(ApplicationSettings.class));
        // The listener stub turns each callback into a text entry, so tests can compare the
        // sequence with a list.
        store.addRepositoryStateListener(StoreFixture.stub(MTRepositoryStateListener.class,
                "repositoryOpened", (Function<Object[], Object>) a -> events.add("opened " + ((MTRepository) a[0]).getTitle()),
                "repositoryClosing", (Function<Object[], Object>) a -> events.add("closing")));
        // Cast to the local connection type to reach rename, move, version and property methods.
        // The directory name "Main" becomes the repository title.
        connection = (LocalRepositoryConnection) fixture.factory.connectToLocalRepository(null, dir.resolve("Main").toFile());
        connection.open();
    }

    @AfterEach
    void close() {
        // Guard needed because some tests already leave the connection closed.
        if (connection.isOpen()) {
            connection.close();
        }
    }

    private MTRepository repo() {
        return store.getCurrentRepository();
    }

    private static List<String> titles(List<? extends MTNamedObject> objects) {
        // Titles are sorted so assertions do not depend on the order the store returns.
        return objects.stream().map(MTNamedObject::getTitle).sorted().collect(Collectors.toList());
    }

    @Test
    void localRepositoryIsCreatedClosedRenamedMovedUpgradedAndDeleted() throws Exception {
        assertEquals("Main", repo().getTitle());
        connection.close();
        // With the connection closed there is no current repository, yet the connection still
        // answers metadata calls below.
        assertNull(store.getCurrentRepository());
        assertEquals(0, connection.getModelCount());
        assertTrue(connection.isCurrentVersion());
        assertTrue(connection.renameTo("Renamed"));
        Files.createDirectories(dir.resolve("archive"));
        connection.move(dir.resolve("archive").toFile());
        // Setting the stored version to 0 makes the repository count as outdated until
        // updateToCurrentVersion runs.
        connection.setIntegerProperty("databaseVersion", 0);
        assertFalse(connection.isCurrentVersion());
        connection.updateToCurrentVersion();
        assertTrue(connection.isCurrentVersion());
        connection.open();
        assertEquals("Renamed", repo().getTitle());
        assertEquals("Renamed", store.findRepository(repo().getID()).getTitle());
        connection.close();
        // Rename and move together put the directory at archive/Renamed, which delete must remove.
        File moved = dir.resolve("archive").resolve("Renamed").toFile();
        assertTrue(moved.isDirectory());
        assertTrue(connection.delete());
        assertFalse(moved.exists());
    }

    @Test
    void sessionStateFollowsTheOpenRepository() {
        // Only the setup's open has fired so far.
        assertEquals(List.of("opened Main"), events);
        MTWorkspace ws = store.getCurrentWorkspace();
        assertEquals(repo().getID(), ws.getRepositoryID());
        assertTrue(ws.isActive() && !ws.isLocked());
        assertEquals("admin", store.getCurrentUser().getUserName());
        // The user starts in the repository's default group, with English as the only and default
        // language.
        assertTrue(store.getCurrentGroup().isRepositoryDefault());
        assertEquals(List.of("English"), store.getCurrentLanguages().stream().map(MTLanguage::getTitle).collect(Collectors.toList()));
        assertTrue(store.getCurrentLanguage().isDefaultLanguage());
        // Updating to the workspace already current leaves an equal workspace in place.
        store.updateWorkspace(ws.getID());
        assertEquals(ws, store.getCurrentWorkspace());
        connection.close();
        // Closing fires "closing" and clears the session's workspace and user.
        assertEquals(List.of("opened Main", "closing"), events);
        assertNull(store.getCurrentWorkspace());
        assertNull(store.getCurrentUser());
    }

    @Test
    void documentsWithTypesAreSavedFoundMergedAndRemoved() throws Exception {
        MTDocumentType policy = repo().createDocumentType(UUID.randomUUID().toString());
        policy.setTitle("Policy");
        policy.save();
        MTDocument doc = repo().createDocument(UUID.randomUUID().toString());
        doc.setTitle("Handbook");
        doc.setContentSource("FILE");
        // The content keeps the variable reference as written; the read-back check expects no
        // substitution on save.
        doc.setContent("${share}/handbook.pdf");
        doc.addDocumentType(policy);
        doc.save();
        MTDocument copy = repo().createDocument(UUID.randomUUID().toString());
        copy.setTitle("Handbook (copy)");
        copy.save();

        MTDocument read = store.getDocumentStore().findDocument(doc.getID());
        assertEquals("Handbook", read.getTitle());
        assertEquals("${share}/handbook.pdf", read.getContent());
        assertEquals("FILE", read.getContentSource());
        assertEquals(List.of("Policy"), titles(read.getDocumentTypes()));
        assertEquals(List.of("Policy"), titles(repo().findDocumentTypeHeaders()));
        // Two documents exist before the replace.
        assertEquals(2, repo().findDocumentHeaders().getSize());

        // Replacing the copy by the original drops the count from 2 to 1, and the later remove of
        // doc reaches 0, so the copy is the one removed.
        store.getCurrentWorkspace().replaceDocuments(List.of(copy), doc);
        assertEquals(1, repo().findDocumentHeaders().getSize());
        doc.remove();
        assertEquals(0, repo().findDocumentHeaders().getSize());
    }

    @Test
    void usersGroupsAndRolesOfTheRepository() {
        // A new repository has the fixture's admin as its only user with access.
        assertEquals(List.of("admin"), repo().findUserHeaders().stream().map(MTUserHeader::getUserName).collect(Collectors.toList()));
        assertEquals(1, repo().findAllUsersWithAccess().size());
        MTGroupImpl editors = new MTGroupImpl(store, UUID.randomUUID().toString(), repo().getID());
        editors.setTitle("Editors");
        editors.addUser(store.getCurrentUser());
        editors.save();
        // An "Everyone" group already exists beside the new "Editors" group.
        assertEquals(List.of("Editors", "Everyone"), repo().findGroupHeaders().stream().map(MTGroupHeader::getTitle).sorted().collect(Collectors.toList()));
        // Only "Editors" is listed as a permission group, not "Everyone".
        assertEquals(List.of("Editors"), repo().findPermissionGroups().stream().map(MTGroupHeader::getTitle).collect(Collectors.toList()));
        assertEquals("admin", editors.findUserHeaders().get(0).getUserName());

        MTRoleImpl publishers = new MTRoleImpl(store, UUID.randomUUID().toString(), repo().getID());
        publishers.setTitle("Publishers");
        // The role grants PUBLISH, which hasPrivileges must then report.
        publishers.addPrivilege(MTUserHeader.RepositoryPrivilege.PUBLISH);
        publishers.addUser(store.getCurrentUser());
        publishers.save();
        assertTrue(publishers.hasPrivileges(MTUserHeader.RepositoryPrivilege.PUBLISH));
        assertEquals("admin", publishers.findUserHeaders().get(0).getUserName());
    }

    @Test
    void publishProfilesAndTemplatesAreSavedAndRead() throws Exception {
        MTMutablePublishProfileImpl profile = new MTMutablePublishProfileImpl(store, "html", repo().getID());
        profile.setTitle("Intranet");
        profile.setProfileData(new byte[]{1, 2, 3});
        profile.save();
        // Profiles are found by ID through QueryService and loaded through the batch iterator,
        // which shows the three data bytes survive.
        List<Long> ids = store.service(QueryService.class).selectPublishProfiles(repo().getID());
        MTMutablePublishProfileImpl readProfile = (MTMutablePublishProfileImpl) new MTBatchIterator.PublishProfiles(store, ids).next();
        assertEquals("Intranet", readProfile.getTitle());
        assertEquals(3, readProfile.getProfileData().length);

        MTPublishTemplateImpl template = new MTPublishTemplateImpl(store);
        template.setTitle("Corporate");
        template.setType("html");
        template.setPublishTemplateData(new byte[]{9});
        template.save();
        // The template is read back as a ValueMap from StoreService and rebuilt by the ValueMap
        // constructor.
        ValueMap vm = store.service(se.pelrabex.mt.server.StoreService.class).getPublishTemplates(List.of(template.getID())).get(0);
        assertEquals("Corporate", new MTPublishTemplateImpl(store, vm).getTitle());
    }

    @Test
    void colourSchemeOfTheDefaultProfileIsTakenOnOpen() throws Exception {
        ValueMap scheme = new ValueMap(ValueMap.Type.FULL, "ColorSchemeEntity");
        scheme.putString("uuid", UUID.randomUUID().toString());
        scheme.putString("name", "Pastel");
        store.service(ColorSchemeService.class).saveColorScheme(scheme);
        // A saved scheme is not yet the repository's scheme until a default profile is taken.
        assertNull(repo().findColorScheme());
        File profile = dir.resolve("Pastel.xml").toFile();
        Files.writeString(profile.toPath(), "<scheme/>");
        // Points the default colour profile at the file, and removing the checked flag makes the
        // next open look at it again.
        connection.setStringProperty("defaultColorProfile", profile.getPath());
        connection.removeProperty("hasCheckedDefaultProfiles");
        connection.close();
        // Reopening is what takes the profile and makes "Pastel" the repository's scheme.
        connection.open();
        assertEquals("Pastel", repo().findColorScheme().getTitle());
        // Only one scheme titled "Pastel" is expected in the server's list after the open.
        assertEquals(List.of("Pastel"), titles(store.getServer().findColorSchemes()));

        org.w3c.dom.Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element element = xml.createElement("transformer");
        // The three HSB values are written to the element, read into a transformer made with
        // zeros, and compared with equals.
        new MTHsbColorTransformerImpl(0.5f, 0.25f, 0.75f).write(element, xml);
        MTHsbColorTransformerImpl hsb = new MTHsbColorTransformerImpl(0, 0, 0);
        hsb.read(element);
        assertEquals(new MTHsbColorTransformerImpl(0.5f, 0.25f, 0.75f), hsb);
        // A transformer built with a fixed colour returns that colour whatever it is given: blue
        // in, red out.
        assertEquals(Color.RED, new MTColorTransformerImpl(Color.RED).transformColor(Color.BLUE));
    }

    @Test
    void categoriesAndStatusesAreSavedInOrder() {
        MTCategoryImpl draft = new MTCategoryImpl(store, UUID.randomUUID().toString(), repo().getID());
        draft.setTitle("Draft");
        draft.setPosition(2);
        draft.save();
        MTStatusImpl approved = new MTStatusImpl(store, UUID.randomUUID().toString(), repo().getID());
        approved.setTitle("Approved");
        approved.save();
        QueryService query = store.service(QueryService.class);
        long lang = store.getCurrentLanguage().getID();
        // The "*" in "Dra*" acts as a wildcard, so the category titled "Draft" matches.
        assertEquals(List.of(draft.getID()), query.filterCategories(repo().getID(), query.selectCategories(repo().getID(), true, false), "Dra*", lang, null));
        assertEquals(List.of(approved.getID()), query.filterStatuses(repo().getID(), query.selectStatuses(repo().getID(), true, false), "Approved", lang, null));
        MTCategoryImpl first = new MTCategoryImpl(store, UUID.randomUUID().toString(), repo().getID());
        first.setPosition(1);
        // Categories compare by position, so position 1 sorts before Draft's 2.
        assertTrue(first.compareTo(draft) < 0);
    }

    @Test
    void timestampsVariablesAndEntityProperties() {
        MTTimestampImpl release = new MTTimestampImpl(store, UUID.randomUUID().toString(), "release");
        release.setTitle("Release 1");
        release.save();
        // Timestamps are selected by their type string "release".
        List<Long> stamps = store.service(QueryService.class).selectTimestampsByType(repo().getID(), "release");
        assertEquals("Release 1", new MTBatchIterator.Timestamps(store, stamps).next().getTitle());

        // Creates a variable of type "mtDocumentRoot" with key "share", the name used inside
        // ${...}.
        MTVariable root = repo().createVariable("mtDocumentRoot", "share");
        root.setValue("file:/srv/share");
        root.setTitle("Share");
        root.save();
        MTVariable found = repo().findVariables("mtDocumentRoot").get(0);
        assertEquals("share", found.getKey());
        assertEquals("Share", found.getTitle());
        // "${share}" is replaced by the variable's value, giving "file:/srv/share/a.pdf".
        assertEquals("file:/srv/share/a.pdf", repo().createVariableSubstitution().substituteVariables("${share}/a.pdf"));

        long ws = store.getCurrentWorkspace().getID();
        // An entity symbol, its entry in the workspace's snapshot, its property and its definition
        // are inserted directly as rows, with the workspace ID used as the snapshot key.
        store.runUnsafeSQL("INSERT INTO symbol (uuid, fk_repository, symbol_type) VALUES ('e1', " + repo().getID() + ", 'entity')");
        // Takes the first value of entry 1 of the SELECT result as the new symbol's ID.
        long symbol = ((Number) ((List) store.runUnsafeSQL("SELECT id FROM symbol WHERE uuid = 'e1'").get(1)).get(0)).longValue();
        store.runUnsafeSQL("INSERT INTO snapshot_symbol (fk_snapshot, fk_symbol, uuid) VALUES (" + ws + ", " + symbol + ", 'e1')");
        // A value of "INTEGER PRIMARY KEY" is what isPrimaryKey is expected to report as true.
        store.runUnsafeSQL("INSERT INTO entity_property (uuid, fk_symbol, provider, name, prop_value) VALUES ('p1', " + symbol
                + ", 'data', 'customerId', 'INTEGER PRIMARY KEY')");
        // The definition is tagged with the current language's UUID so that it is returned for
        // that language.
        store.runUnsafeSQL("INSERT INTO plugin_data (uuid, data_key, text_content, fk_symbol) VALUES ('d1', 'informationEntity', '<definition lang=\""
                + store.getCurrentLanguage().getUUID() + "\" value=\"A buyer\"></definition>', " + symbol + ")");
        MTEntityProperty property = new MTBatchIterator.EntityProperties(store,
                store.service(QueryService.class).selectEntityProperties(ws)).next();
        assertEquals("customerId", property.getTitle());
        assertTrue(property.isPrimaryKey());
        assertEquals("A buyer", property.getEntityDefinition().get());
        // The entity symbol is placed in no model, so its model list is empty.
        assertTrue(property.getModels().isEmpty());
    }

    @Test
    void languageIsCreatedByCopyChosenAndMadeDefault() {
        MTLanguage english = store.getCurrentLanguage();
        MTDocumentType type = repo().createDocumentType(UUID.randomUUID().toString());
        type.setTitle("Policy");
        type.save();
        List<String> languageEvents = new ArrayList<>();
        store.addLanguageListener(StoreFixture.stub(MTLanguageListener.class,
                "languageAdded", (Function<Object[], Object>) a -> languageEvents.add("added " + ((MTLanguage) a[0]).getTitle()),
                "languageChanged", (Function<Object[], Object>) a -> languageEvents.add("changed " + ((MTLanguage) a[1]).getTitle())));
        MTLanguageImpl swedish = new MTLanguageImpl(store, UUID.randomUUID().toString(), "Svenska", "sv");
        // Copying from English returns the new language's ID, which equals the one the object now
        // holds.
        Long id = swedish.createByCopy(StoreFixture.stub(ProgressCallback.class), english);
        assertEquals(swedish.getID(), id.longValue());
        store.setCurrentLanguage(swedish);
        // Adding fires "added"; setting it current fires "changed" with the new language as the
        // second argument.
        assertEquals(List.of("added Svenska", "changed Svenska"), languageEvents);
        // The document type's English title was copied, so it reads "Policy" in Swedish too.
        assertEquals("Policy", store.getDocumentStore().findDocumentTypes(List.of(type.getID())).get(0).getTitle());

        swedish.setDefault();
        Map<String, Boolean> defaults = store.findRepository(repo().getID()).findLanguages().stream()
                .collect(Collectors.toMap(MTLanguage::getTitle, MTLanguage::isDefaultLanguage));
        // After setDefault only Swedish is the default language in the repository.
        assertEquals(Map.of("English", false, "Svenska", true), defaults);
        // The English object already held is also updated, not just freshly read copies.
        assertFalse(english.isDefaultLanguage());
    }

    @Test
    void permissionMaskOfANewDocumentAndTheLocalWriteRule() {
        MTDocument doc = repo().createDocument(UUID.randomUUID().toString());
        MTPermissionsImpl mask = new MTPermissionsImpl(true, true, true, true, true, false);
        // Five true flags followed by a false one give 31, which is 1+2+4+8+16; the sixth flag
        // alone is 32.
        assertEquals(31, mask.getInt());
        assertEquals(mask, doc.getPermissions());
        // The value 32 sets all-write without owner-write.
        assertTrue(new MTPermissionsImpl(32).isAllWrite() && !new MTPermissionsImpl(32).isOwnerWrite());
        // On a local repository every user counts as an administrator, so anyone may write.
        assertTrue(doc.canUserWrite(new MTUserImpl(store, "guest")));
    }

    @Test
    void substitutionPrefersOverrideThenEnvironmentThenPropertiesThenRepository() {
        MTVariable repoVar = repo().createVariable("plain", "mtKey");
        repoVar.setValue("repository");
        repoVar.save();
        // With no other source, the repository variable's value is used.
        assertEquals("repository", repo().createVariableSubstitution().substituteVariables("${mtKey}"));
        // A system property of the same name is set and cleared in finally, so other tests never
        // see it.
        System.setProperty("mtKey", "property");
        try {
            // The property wins over the repository value, and an unknown variable becomes the
            // empty string.
            assertEquals("property|", repo().createVariableSubstitution().substituteVariables("${mtKey}|${missing}"));
            // A value in the override map wins over the system property.
            assertEquals("override", ((MTVariableSubstitutionImpl) repo().createVariableSubstitution()).substituteVariables("${mtKey}", Map.of("mtKey", "override")));
        } finally {
            System.clearProperty("mtKey");
        }
        MTVariableImpl env = new MTVariableImpl(store, "environment", "mtKey", "environment", 0);
        MTVariableImpl prop = new MTVariableImpl(store, "property", "mtKey", "property", 0);
        // The three lists are repository, property and environment variables; the environment
        // value wins over the property.
        assertEquals("environment", new MTVariableSubstitutionImpl(List.of(repoVar), List.of(prop), List.of(env)).substituteVariables("${mtKey}"));
    }
}
