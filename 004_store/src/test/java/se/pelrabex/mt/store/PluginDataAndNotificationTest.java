/*
 * Runs against a local repository with the same stub extension as the other store tests. It saves
 * plug-in data with a relation and finds it by provider, key, query and relation. It then removes
 * all data through MTPluginDataOperationsImpl and rebuilds it from copies. It also checks
 * subscribers and subscriber groups on a model, notification models tied to a publication row, and
 * that runSql rejects non-selects and reports database errors.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTNotificationModel;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.store.connection.StoreFixture;

/** Plug-in data and notifications on a local repository, and the select-only and error-row rules of runSql. */
class PluginDataAndNotificationTest {

    @TempDir
    Path dir;
    MTStoreImpl store;
    MTLocalRepositoryConnection connection;

    @BeforeEach
    void open() throws Exception {
        StoreFixture fixture = new StoreFixture("admin", "admin", 0);
        store = fixture.store;
        store.setApplicationSettings(StoreFixture.stub(ApplicationSettings.class));
        store.addModelExtension(StoreFixture.stub(ModelExtension.class, "getModelTypes", List.of(ModelContentTest.FLOW),
                "getSymbolTypes", List.of(ModelContentTest.TASK[0]), "getEdgeTypes", List.of(ModelContentTest.LEADS_TO)));
        connection = fixture.factory.connectToLocalRepository(null, dir.resolve("repo").toFile());
        connection.open();
    }

    @AfterEach
    void close() {
        connection.close();
    }

    @Test
    void pluginDataWithRelationsIsSavedQueriedCopiedAndRemoved() throws Exception {
        String provider = UUID.randomUUID().toString();
        // The provider stub returns this UUID; the same string is passed to withProvider in the
        // query below.
        MTDataProvider dataProvider = StoreFixture.stub(MTDataProvider.class, "getProviderUUID", UUID.fromString(provider));
        MTPluginData root = store.getCurrentRepository().createPluginData(dataProvider, "catalogue");
        root.setTextContent("<catalogue/>");
        root.save();
        MTPluginData entry = ((MTPluginDataImpl) root).createPluginData("entry");
        // entry is saved before the relation is added, and root is saved again so the relation is
        // stored.
        entry.save();
        ((MTPluginDataImpl) root).addRelation("contains", entry, true);
        root.save();

        assertEquals(List.of(entry.getUUID()), ((MTPluginDataImpl) root).findRelations("contains").stream()
                .map(MTPluginData::getUUID).collect(Collectors.toList()));
        assertEquals(List.of("<catalogue/>"), store.getCurrentRepository().findPluginData(dataProvider, "catalogue").stream()
                .map(MTPluginData::getTextContent).collect(Collectors.toList()));
        // Selects all plug-in data of this provider; narrowing by the data key "entry" must leave
        // only entry's ID.
        MTPluginDataQueryImpl ofProvider = (MTPluginDataQueryImpl) ((MTPluginDataQueryImpl) store.getCurrentWorkspace().createQuery()
                .pluginData().selectAll()).withProvider(provider);
        assertEquals(List.of(entry.getID()), ofProvider.withDataKey("entry").execute().getIDs(MTPluginData.class));

        MTPluginDataOperationsImpl ops = new MTPluginDataOperationsImpl(store, store.getCurrentRepository());
        List<MTPluginData> all = ops.findPluginData().stream().collect(Collectors.toList());
        // Maps each old ID to its UUID so findRelations can report parent and child by UUID. The
        // first relation is root to entry.
        Map<Long, String> uuids = all.stream().collect(Collectors.toMap(MTPluginData::getID, MTPluginData::getUUID));
        List<MTPluginDataOperations.Relation> relations = ops.findRelations(uuids);
        assertEquals(root.getUUID() + ">" + entry.getUUID(), relations.get(0).getParentUUID() + ">" + relations.get(0).getChildUUID());
        ops.removeData();
        assertEquals(0, ops.findPluginData().stream().count());

        // Recreates the data from copies. The returned map goes from UUID to new ID, which
        // createRelations uses to link the new rows. The restored root's "contains" relation must
        // point at entry's new ID.
        Map<String, Long> ids = ops.createData(all.stream().map(ops::copyData).collect(Collectors.toList()));
        ops.createRelations(relations, ids);
        MTPluginDataImpl restored = (MTPluginDataImpl) store.getCurrentRepository().findPluginData(dataProvider, "catalogue").iterator().next();
        assertEquals(List.of(ids.get(entry.getUUID())), restored.findRelationIDs("contains"));
    }

    @Test
    void subscribersOfAModelAndItsNotifiedModels() throws Exception {
        MTNotificationStoreImpl notifications = (MTNotificationStoreImpl) store.getNotificationStore();
        MTSubscriber ann = store.getServer().createSubscriber("ann@example.org");
        MTSubscriber team = store.getServer().createSubscriberGroup("Team");
        MTBulkOperationsImpl ops = (MTBulkOperationsImpl) store.getCurrentWorkspace().getBulkOperations();
        // ann is stored through a bulk batch before becoming a member of the group team.
        ops.saveSubscriber(ann);
        ops.execute();
        ((MTSubscriberImpl) team).addMember(ann);
        team.save();
        MTModel model = store.getCurrentWorkspace().createModel(ModelContentTest.FLOW, UUID.randomUUID().toString());
        model.setSubscribers(Set.of(ann));
        model.save();

        assertEquals(List.of("ann@example.org"), notifications.findSubscriberEmails());
        assertEquals(List.of(ann.getId()), notifications.findSubscribersInModel(model.getID()).stream().map(MTSubscriber::getId).collect(Collectors.toList()));
        // Loading the group by its ID returns it with ann as its only member.
        assertEquals(Set.of(ann.getId()), Set.copyOf(((MTSubscriberImpl) notifications.findSubscribers(List.of(team.getId())).get(0)).getMembers()));

        // The publication row is written by SQL with plug-in data 7 and the current workspace;
        // runSql then reads back its generated ID.
        store.runUnsafeSQL("INSERT INTO publication (fk_plugin_data, fk_snapshot, base_url) VALUES (7, " + store.getCurrentWorkspace().getID() + ", 'http://intranet')");
        long publication = store.runSql("SELECT id FROM publication").get(0);
        // A notification for this model in the publication, at 1 (the same value later passed to
        // findNotificationModels), in state "APPROVED", dated now.
        MTNotificationModelImpl notified = new MTNotificationModelImpl(store, publication, model.getUUID(), 1, "APPROVED", new Date());
        notified.save();
        MTNotificationModel read = notifications.findNotificationModel(publication, model.getUUID());
        assertEquals("APPROVED", read.getWorkflowState());
        assertEquals(List.of(read.getId()), notifications.findNotificationModels(model.getUUID(), 1).stream().map(MTNotificationModel::getId).collect(Collectors.toList()));
        // After removal the publication has no notification models left.
        read.remove();
        assertEquals(List.of(), notifications.findNotificationModels(publication));
    }

    /** runSql refuses what is not a select; the server's error row (header, exception) is reported. */
    @Test
    void runSqlRefusesNonSelectsAndReportsTheServersErrorRow() {
        // A DELETE is rejected with IllegalArgumentException. A select on a missing table fails
        // with a RuntimeException whose cause is the SQLException.
        assertThrows(IllegalArgumentException.class, () -> store.runSql("DELETE FROM symbol"));
        RuntimeException failed = assertThrows(RuntimeException.class, () -> store.runSql("SELECT id FROM no_such_table"));
        assertInstanceOf(java.sql.SQLException.class, failed.getCause());
    }
}
