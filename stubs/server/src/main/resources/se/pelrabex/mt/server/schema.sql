-- Stand-in for the repository server's database schema (H2), created on first open of a database.
--
-- Plain relational tables: "id" keys (the model table's key is "model_id"), "fk_*" foreign keys,
-- "uuid" columns. Revisions of a model or symbol are rows sharing the uuid; "rev" numbers them,
-- "rev_from" is the revision a row was made from, "rev_locked" = 1 marks a locked revision.
-- A workspace (snapshot) holds one revision of each model and symbol through snapshot_model and
-- snapshot_symbol. Flags are INT 0/1. The "vm" column holds the entity's serialized ValueMap
-- (without the values kept in the other columns and tables); every other column is real data
-- that SQL may read. Per-language values (titles, texts, label bounds) are rows of the
-- language_* tables and label_bounds: "title" is the title (for descriptions the text),
-- "entry" the serialized per-language value.

CREATE TABLE db_info (version INT NOT NULL);

CREATE TABLE repository (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64) NOT NULL, title VARCHAR(255),
    created TIMESTAMP, last_modified TIMESTAMP, fk_color_scheme BIGINT, vm BLOB);
CREATE TABLE snapshot (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT NOT NULL,
    title VARCHAR(255), locked INT DEFAULT 0, active INT DEFAULT 1, vm BLOB);
CREATE TABLE snapshot_model (fk_snapshot BIGINT NOT NULL, fk_model BIGINT NOT NULL, PRIMARY KEY (fk_snapshot, fk_model));
CREATE TABLE snapshot_symbol (fk_snapshot BIGINT NOT NULL, fk_symbol BIGINT NOT NULL, uuid VARCHAR(64),
    PRIMARY KEY (fk_snapshot, fk_symbol));
CREATE TABLE language (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT NOT NULL,
    title VARCHAR(255), iso_code VARCHAR(16), is_default INT DEFAULT 0, vm BLOB);

CREATE TABLE users (id BIGINT AUTO_INCREMENT PRIMARY KEY, username VARCHAR(255) NOT NULL UNIQUE, uuid VARCHAR(64),
    first_name VARCHAR(255), last_name VARCHAR(255), admin INT DEFAULT 0, enabled INT DEFAULT 1,
    global_id VARCHAR(255), password VARBINARY(64), server_privileges BIGINT DEFAULT 0, vm BLOB);
CREATE TABLE user_group (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT,
    name VARCHAR(255), repository_default INT DEFAULT 0, vm BLOB);
CREATE TABLE group_member (fk_group BIGINT NOT NULL, username VARCHAR(255) NOT NULL, PRIMARY KEY (fk_group, username));
CREATE TABLE user_role (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT,
    name VARCHAR(255), privileges BIGINT DEFAULT 0, vm BLOB);
CREATE TABLE role_member (fk_role BIGINT NOT NULL, username VARCHAR(255) NOT NULL, PRIMARY KEY (fk_role, username));
CREATE TABLE repository_user (fk_repository BIGINT NOT NULL, username VARCHAR(255) NOT NULL, fk_default_group BIGINT,
    default_permissions INT DEFAULT 31, PRIMARY KEY (fk_repository, username));

CREATE TABLE model (model_id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64) NOT NULL, fk_repository BIGINT,
    model_type VARCHAR(255), rev INT DEFAULT 0, rev_locked INT DEFAULT 0, rev_from INT, workflow_state VARCHAR(64),
    created TIMESTAMP, last_modified TIMESTAMP, created_by VARCHAR(255), last_modified_by VARCHAR(255),
    owner VARCHAR(255), fk_group BIGINT, permissions INT, vm BLOB);
CREATE TABLE symbol (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64) NOT NULL, fk_repository BIGINT,
    symbol_type VARCHAR(255), variant VARCHAR(255), rev INT DEFAULT 0, rev_locked INT DEFAULT 0, rev_from INT,
    created TIMESTAMP, last_modified TIMESTAMP, created_by VARCHAR(255), last_modified_by VARCHAR(255),
    owner VARCHAR(255), fk_group BIGINT, permissions INT, reference_id VARCHAR(255), prefix VARCHAR(255), vm BLOB);
CREATE TABLE layer_type (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT, vm BLOB);
CREATE TABLE layer (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT, fk_model BIGINT,
    fk_layer_type BIGINT, vm BLOB);
CREATE TABLE vertex (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT, fk_model BIGINT,
    fk_symbol BIGINT, fk_layer BIGINT, do_owner INT DEFAULT 0, vm BLOB);
CREATE TABLE edge (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT, fk_model BIGINT,
    edge_type VARCHAR(255), fk_from_symbol BIGINT, fk_to_symbol BIGINT, fk_from_vertex BIGINT, fk_to_vertex BIGINT, vm BLOB);
-- breakdowns: a symbol (and an edge) breaks down into models, by model uuid
CREATE TABLE symbol_breakdown (fk_symbol BIGINT NOT NULL, model_uuid VARCHAR(64) NOT NULL);
CREATE TABLE edge_breakdown (fk_edge BIGINT NOT NULL, model_uuid VARCHAR(64) NOT NULL);

CREATE TABLE description_type (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT,
    data_type VARCHAR(255), last_modified TIMESTAMP, vm BLOB);
CREATE TABLE description (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT,
    fk_description_type BIGINT, fk_symbol BIGINT, fk_model BIGINT, vm BLOB);
CREATE TABLE document_type (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT,
    last_modified TIMESTAMP, vm BLOB);
CREATE TABLE document (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT,
    fk_document_type BIGINT, href VARCHAR, root_key VARCHAR(255), created TIMESTAMP, last_modified TIMESTAMP,
    created_by VARCHAR(255), last_modified_by VARCHAR(255), owner VARCHAR(255), fk_group BIGINT, vm BLOB);
CREATE TABLE symbol_document (fk_symbol BIGINT NOT NULL, fk_document BIGINT NOT NULL, PRIMARY KEY (fk_symbol, fk_document));
CREATE TABLE extension_document (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT,
    fk_model BIGINT, fk_symbol BIGINT, provider VARCHAR(255), href VARCHAR, name VARCHAR(255), vm BLOB);

CREATE TABLE category (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT, position INT,
    last_modified TIMESTAMP, vm BLOB);
CREATE TABLE status (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT, position INT,
    last_modified TIMESTAMP, vm BLOB);
CREATE TABLE list (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT, script VARCHAR,
    result_type VARCHAR(32), last_modified TIMESTAMP, vm BLOB);
CREATE TABLE variable (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT, var_key VARCHAR(255),
    var_type VARCHAR(255), last_modified TIMESTAMP, vm BLOB);
CREATE TABLE image (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT, name VARCHAR(255), vm BLOB);
CREATE TABLE timestamp (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_repository BIGINT, title VARCHAR(255),
    type VARCHAR(255), time TIMESTAMP, vm BLOB);
-- entity properties: the "properties" of symbols and models, one row per provider and name
CREATE TABLE entity_property (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), fk_symbol BIGINT, fk_model BIGINT,
    provider VARCHAR(255), name VARCHAR(255), prop_value VARCHAR);

CREATE TABLE plugin_data (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), plugin_uuid VARCHAR(64),
    data_key VARCHAR(255), text_content VARCHAR, binary_content VARBINARY, fk_model BIGINT, fk_symbol BIGINT,
    fk_document BIGINT, fk_repository BIGINT, fk_snapshot BIGINT, root INT DEFAULT 0, last_modified TIMESTAMP);
CREATE TABLE plugin_relation (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_parent BIGINT NOT NULL, fk_child BIGINT NOT NULL,
    relation_type VARCHAR(255), position INT DEFAULT 0, strong INT DEFAULT 0);

CREATE TABLE publish_profile (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_repository BIGINT, name VARCHAR(255),
    type VARCHAR(255), vm BLOB);
CREATE TABLE publish_template (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), type VARCHAR(255),
    is_default INT DEFAULT 0, vm BLOB);
CREATE TABLE color_scheme (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), name VARCHAR(255), vm BLOB);

CREATE TABLE publication (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_plugin_data BIGINT, fk_snapshot BIGINT,
    published TIMESTAMP, base_url VARCHAR, vm BLOB);
CREATE TABLE notification_model (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_publication BIGINT, model_uuid VARCHAR(64),
    revision INT, workflow_state VARCHAR(64), publish_date TIMESTAMP, vm BLOB);
CREATE TABLE notification_receipt (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_notification_model BIGINT,
    fk_subscriber BIGINT, confirmed INT DEFAULT 0, confirmed_time TIMESTAMP, token VARCHAR(255), bulk_token VARCHAR(255), vm BLOB);
CREATE TABLE subscriber (id BIGINT AUTO_INCREMENT PRIMARY KEY, is_group INT DEFAULT 0, email VARCHAR(255),
    first_name VARCHAR(255), last_name VARCHAR(255), username VARCHAR(255), vm BLOB);
CREATE TABLE subscriber_member (fk_group BIGINT NOT NULL, fk_subscriber BIGINT NOT NULL, PRIMARY KEY (fk_group, fk_subscriber));
CREATE TABLE model_subscriber (fk_model BIGINT NOT NULL, fk_subscriber BIGINT NOT NULL, PRIMARY KEY (fk_model, fk_subscriber));
-- workflow people of a model: role is APPROVER, REVIEWER or MAINTAINER
CREATE TABLE model_person (fk_model BIGINT NOT NULL, role VARCHAR(16) NOT NULL, username VARCHAR(255) NOT NULL);

CREATE TABLE revision_log (id BIGINT AUTO_INCREMENT PRIMARY KEY, entity_type VARCHAR(64), fk_entity BIGINT,
    reason VARCHAR(32), message VARCHAR, created TIMESTAMP, is_new_revision INT DEFAULT 0, revision_number INT,
    parent_revision INT, username VARCHAR(255), fk_trigger BIGINT);
CREATE TABLE history (id BIGINT AUTO_INCREMENT PRIMARY KEY, entity_type VARCHAR(64), fk_entity BIGINT, uuid VARCHAR(64),
    path VARCHAR, edited INT DEFAULT 0);

-- per-language entries (LanguageService.EntryType)
CREATE TABLE language_model (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_model BIGINT, fk_language BIGINT, title VARCHAR, translated INT, entry BLOB);
CREATE TABLE language_layer_type (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_layer_type BIGINT, fk_language BIGINT, title VARCHAR, translated INT, entry BLOB);
CREATE TABLE language_symbol (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_symbol BIGINT, fk_language BIGINT, title VARCHAR, translated INT, entry BLOB);
CREATE TABLE language_edge (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_edge BIGINT, fk_language BIGINT, title VARCHAR, translated INT, entry BLOB);
CREATE TABLE label_bounds (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_vertex BIGINT, fk_language BIGINT, title VARCHAR, translated INT, entry BLOB);
CREATE TABLE language_document_type (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_document_type BIGINT, fk_language BIGINT, title VARCHAR, translated INT, entry BLOB);
CREATE TABLE language_document (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_document BIGINT, fk_language BIGINT, title VARCHAR, translated INT, entry BLOB);
CREATE TABLE language_description_type (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_description_type BIGINT, fk_language BIGINT, title VARCHAR, translated INT, entry BLOB);
CREATE TABLE language_description (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_description BIGINT, fk_language BIGINT, title VARCHAR, translated INT, entry BLOB);
CREATE TABLE language_list (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_list BIGINT, fk_language BIGINT, title VARCHAR, translated INT, entry BLOB);
CREATE TABLE language_variable (id BIGINT AUTO_INCREMENT PRIMARY KEY, fk_variable BIGINT, fk_language BIGINT, title VARCHAR, translated INT, entry BLOB);

CREATE INDEX ix_model_uuid ON model (uuid);
CREATE INDEX ix_symbol_uuid ON symbol (uuid);
CREATE INDEX ix_vertex_symbol ON vertex (fk_symbol);
CREATE INDEX ix_vertex_model ON vertex (fk_model);
CREATE INDEX ix_edge_model ON edge (fk_model);
CREATE INDEX ix_description_symbol ON description (fk_symbol);
CREATE INDEX ix_plugin_data_symbol ON plugin_data (fk_symbol);
