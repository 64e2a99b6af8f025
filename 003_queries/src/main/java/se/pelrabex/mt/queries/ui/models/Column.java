/*
 * Lists every column a query result model can show, tying each one's string id to a localization
 * key and optional pixel width bounds. Models refer to columns by id string, and valueOfId turns
 * such an id back into the constant, giving empty for an unknown id.
 */
package se.pelrabex.mt.queries.ui.models;

import java.util.Optional;

import se.pelrabex.mt.queries.ui.Babel;

public enum Column {
	
	/**
	 * A width pair such as 75, 75 sets equal minimum and maximum, giving a fixed-width column; a
	 * single width only sets the minimum.
	 */
	ID("id", "QueryResult.id", 75, 75),
	TITLE("title", "QueryResult.title", 350),
	ID_FOR_WEBB("id-for-web", "QueryResult.idForWeb", 130),
	PREFIX("mt.prefix", "QueryResult.prefix", 130),
	REVISION("revision", "QueryResult.revision", 130, 130),
	CREATED("created", "QueryResult.created", 240),
	LAST_APPROVED("last-approved", "QueryResult.lastApproved", 240),
	LAST_APPROVED_BY("last-approved-by", "QueryResult.lastApprovedBy", 120),
	LAST_MODIFIED("last-modified", "QueryResult.lastModified", 240),
	LAST_MODIFIED_BY("last-modified-by", "QueryResult.lastModifiedBy", 120),
	LAST_MODIFIED_DATE("last-modified-date", "QueryResult.lastModifiedDate", 240),
	OWNER("owner", "QueryResult.owner", 130),
	GROUP("group", "QueryResult.group", 130),
	WORKFLOW_STATE("workflow-state", "QueryResult.maintenance", 160, 160),
	MAINTAINERS("maintainers", "QueryResult.modelers", 160),
	REVIEWERS("reviewers", "QueryResult.reviewer", 160),
	SUBSCRIBERS("subscribers", "QueryResult.subscribers", 160),
	DOCUMENT("document", "QueryResult.document", 100),
	APPROVERS("approvers", "QueryResult.approver", 160),
	FIELD_TYPE("data-type", "QueryResult.fieldType", 150),
	TYPES("types", "QueryResult.types", 170),
	CONTENT("content", "QueryResult.content", 300),
	Z_ORDER("z-order", "QueryResult.zOrder", 100, 100),
	MODEL_TYPE("model-type", "QueryResult.modelType", 150),
	RESULT_TYPE("result-type", "QueryResult.resultType", 150),
	DESCRIPTION("description", "QueryResult.description", 300),
	TYPE("type", "QueryResult.type", 180),
	TIME("time", "QueryResult.time", 180),
	E_MAIL("e-mail", "QueryResult.email", 400),
	VALUE("value", "QueryResult.path", 400),
	DEFINITION("definition", "QueryResult.definition", 200),
	PRIMARY_KEY("primary-key", "QueryResult.primaryKey", 120, 120),
	ENTITY("entity", "QueryResult.entity", 200),
	ENTITY_DEFINITION("entity-definition", "QueryResult.entityDefinition", 200),
	MODELS("models", "QueryResult.models", 200),
	HOME_MODEL("home-model", "QueryResult.homeModel", 200),
	SUBSCRIBER_GROUPS("subscriber-groups", "QueryResult.subscriberGroups", 400),
	GROUPS("groups", "QueryResult.groups", 400),
	USAGES("usages", "QueryResult.usages", 400),
	ENTITY_PREFIX("entity-prefix", "QueryResult.entityPrefix", 100),
	MODEL_PREFIX("model-prefix", "QueryResult.modelPrefix", 100),
	CONNECTED_TO("connected-to", "QueryResult.connectedTo", 400);

	/**
	 * Stable string id that result models use in column lists, filters and lookups.
	 */
	private final String id;
	/**
	 * Localization key resolved through Babel each time getTitle is called.
	 */
	private final String babelKey;
	/**
	 * Empty when no bound was given, since the constructors pass null through Optional.ofNullable.
	 */
	private final Optional<Integer> minWidth, maxWidth;
	
	private Column(String id, String babelKey) {
		this(id, babelKey, null, null);
	}
	
	private Column(String id, String babelKey, Integer minWidth) {
		this(id, babelKey, minWidth, null);
	}
	
	private Column(String id, String babelKey, Integer minWidth, Integer maxWidth) {
		this.id = id;
		this.babelKey = babelKey;
		this.minWidth = Optional.ofNullable(minWidth);
		this.maxWidth = Optional.ofNullable(maxWidth);
	}
	
	public String getId() {
		return id;
	}
	
	public boolean equalsId(String id) {
		// False for a null argument, since String.equals returns false on null.
		return getId().equals(id);
	}
	
	public String getTitle() {
		return Babel.getInstance().getString(babelKey);
	}
	
	public Optional<Integer> getMinWidth() {
		return minWidth;
	}
	
	public Optional<Integer> getMaxWidth() {
		return maxWidth;
	}
	
	/**
	 * Linear scan over all constants returning the first whose id matches; a null or unknown id
	 * gives empty instead of throwing like valueOf.
	 */
	public static Optional<Column> valueOfId(String id) {
		for (Column col: values()) {
			if (col.getId().equals(id)) {
				return Optional.of(col);
			}
		}
		 
		return Optional.empty();
	}
}
