// Stand-in for the repository server's store service.
package se.pelrabex.mt.server.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.ValueMap;

class StoreServiceImpl extends Base implements StoreService {

    StoreServiceImpl(Session session) {
        super(session);
    }

    @Override
    public ServerVersion getVersion() {
        return SERVER_VERSION;
    }

    @Override
    public boolean isUserDisabled(String username) {
        Object enabled = db.value("SELECT enabled FROM users WHERE username = ?", username);
        return enabled != null && !flag(enabled);
    }

    @Override
    public ValueMap getCurrentUser() {
        return user(username(), true);
    }

    @Override
    public List runSQL(String sql) {
        try {
            return db.runSQL(sql);
        } catch (SQLException ex) {
            List<Object> reply = new ArrayList<>();
            reply.add(new ArrayList<>());
            reply.add(new SQLException(ex.getMessage(), ex.getSQLState(), ex.getErrorCode()));
            return reply;
        }
    }

    @Override
    public int getDatabaseVersion() {
        return db.integer("SELECT version FROM db_info");
    }

    @Override
    public List<ValueMap> getPublishTemplates(List<Long> ids) {
        return Table.PUBLISH_TEMPLATE.load(db, ids);
    }

    @Override
    public Long savePublishTemplate(ValueMap template) {
        return db.tx(() -> {
            long id = save(Table.PUBLISH_TEMPLATE, template);
            if (flag(template.get("defaultPublishTemplate"))) {
                // one default template
                for (ValueMap other : Table.PUBLISH_TEMPLATE.load(db, Table.PUBLISH_TEMPLATE.ids(db, "is_default = 1 AND id <> ?", id))) {
                    other.putBoolean("defaultPublishTemplate", false);
                    save(Table.PUBLISH_TEMPLATE, other);
                }
            }
            return id;
        });
    }

    @Override
    public void removePublishTemplate(long id) {
        Table.PUBLISH_TEMPLATE.remove(db, List.of(id));
    }
}
