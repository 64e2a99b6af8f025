/*
 * Reads IDs from SQL produced by a squiggle SelectQuery, first rewriting it so that workspace
 * membership through snapshot_model becomes a filter on locked model revisions. rewriteSql drops
 * the snapshot_model table and the join and workspace-ID conditions on its alias. It remembers the
 * joined vertex and model aliases and the workspace ID, then appends one IN-subquery per alias.
 * Both read methods send the rewritten SQL to the store.
 */
package se.pelrabex.mt.store;

import com.truemesh.squiggle.SelectQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import se.pelrabex.tpp2.collections.Matrix;
import se.pelrabex.tpp2.generators.sql.DatabaseReader;

public class LockedRevisionsDatabaseReader implements DatabaseReader<Long> {
	private final MTStoreImpl store;
	private final OptimizedDatabaseReader delegate;
	private final boolean includeInitialRevisions;

	public LockedRevisionsDatabaseReader(MTStoreImpl store, boolean includeInitialRevisions) {
		delegate = new OptimizedDatabaseReader(store);
		this.store = store;
		this.includeInitialRevisions = includeInitialRevisions;
	}

	@Override
	public Collection<Long> read(SelectQuery select) throws Exception {
		String sql = rewriteSql(select.toString());
		return store.runSql(sql);
	}

	@Override
	public Matrix<Long> readMulticolum(SelectQuery select, int numColum) throws Exception {
		Matrix<Long> matrix = new Matrix<Long>(numColum);
		// One column reuses read. Otherwise each key of the store's map is paired with each of its
		// values, so 3 -> [10, 11] gives rows [3,10] and [3,11].
		if (numColum == 1) {
			read(select).forEach(row -> matrix.add(new Long[]{row}));
		} else {
			String sql = rewriteSql(select.toString());
			Map<Long, List<Long>> map = store.runSql(sql, 0);
			for (Map.Entry<Long, List<Long>> entry : map.entrySet()) {
				Long key = entry.getKey();
				for (Long value : entry.getValue()) {
					matrix.add(new Long[]{key, value});
				}
			}
		}
		return matrix;
	}

	/**
	 * Patterns must match whole trimmed lines, so each table and condition has to sit on a line of
	 * its own.
	 */
	private final Pattern WS_REF = Pattern.compile("snapshot_model\\s+(smd?\\d+)(\\s?,?)?");
	private final Pattern VERTEX_JOIN_REF = Pattern.compile("(smd?\\d+)\\.fk_model\\s+=\\s+(v[l|r]\\d+)\\.fk_model\\s+AND");
	private final Pattern MODEL_JOIN_REF = Pattern.compile("(smd?\\d+)\\.fk_model\\s+=\\s+(m\\d+)\\.model_id\\s+AND");
	private final Pattern WS_ID = Pattern.compile("(smd?\\d+)\\.fk_snapshot\\s+=\\s+(\\d+)(\\s+AND)?");

	private String rewriteSql(String sql) {
		String wsRef = null;
		Set<String> vertices = new HashSet<>();
		Set<String> models = new HashSet<>();
		Long wsId = null;
		List<String> lines = new ArrayList<>(Arrays.asList(sql.split("\n")));
		Set<String> removed = new HashSet<>();
		// Join and workspace-ID lines count only when their alias equals an already seen
		// snapshot_model alias. Example: 'snapshot_model sm1,' sets sm1, 'sm1.fk_model =
		// vl2.fk_model AND' records vl2, and 'sm1.fk_snapshot = 5' records 5.
		for (int i = 0; i < lines.size(); i++) {
			String originalLine = lines.get(i);
			String line = originalLine.trim();
			String previous = i == 0 ? null : lines.get(i - 1);
			Matcher m = WS_REF.matcher(line);
			if (m.matches()) {
				wsRef = m.group(1);
				removed.add(originalLine);
			} else {
				m = VERTEX_JOIN_REF.matcher(line);
				if (m.matches() && m.group(1).equals(wsRef)) {
					vertices.add(m.group(2));
					removed.add(originalLine);
				} else {
					m = MODEL_JOIN_REF.matcher(line);
					if (m.matches() && m.group(1).equals(wsRef)) {
						models.add(m.group(2));
						removed.add(originalLine);
					} else {
						m = WS_ID.matcher(line);
						if (m.matches() && m.group(1).equals(wsRef)) {
							wsId = Long.parseLong(m.group(2));
							removed.add(originalLine);
						}
					}
				}
			}
		}
		// removeAll drops every line equal to a removed one, including identical lines elsewhere.
		lines.removeAll(removed);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			String previous = i == 0 ? null : lines.get(i - 1);
			// Dropping the table entry can leave a comma on the last FROM item before a line that
			// is exactly WHERE; that comma is cut.
			if ("WHERE".equals(line) && previous.trim().endsWith(",")) {
				lines.set(i - 1, previous.substring(0, previous.lastIndexOf(",")));
			}
		}
		sql = lines.stream().collect(Collectors.joining("\n"));
		// A trailing AND left by removed conditions goes, since each appended condition brings its
		// own leading AND.
		if (sql.trim().endsWith("AND")) {
			sql = sql.trim().substring(0, sql.trim().length() - 3);
		}

		for (String vRef : vertices) {
			sql += addModelCondition(vRef + ".fk_model", wsId, includeInitialRevisions);
		}
		for (String mRef : models) {
			sql += addModelCondition(mRef + ".model_id", wsId, includeInitialRevisions);
		}
		return sql;
	}

	/**
	 * Selects the workspace's locked models, or also revision-0 models when initial revisions are
	 * included. For each unlocked model above revision 0 it adds the model with the same UUID and
	 * repository whose rev equals that model's rev_from.
	 */
	private String addModelCondition(String modelRef, Long wsId, boolean includeInitialRevisions) {
		if (includeInitialRevisions) {
			return " AND \n" +
					modelRef + " IN\n" +
					"(select distinct m.model_id from snapshot_model sm\n" +
					"inner join model m on m.model_id = sm.fk_model\n" +
					"where (m.rev_locked = 1 or m.rev = 0) and\n" +
					"sm.fk_snapshot = " + wsId +
					"\nunion\n" +
					"select distinct m2.model_id from snapshot_model sm\n" +
					"inner join model m1 on m1.model_id = sm.fk_model\n" +
					"inner join model m2 on m1.rev_from = m2.rev and m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n" +
					"where m1.rev > 0 and\n" +
					"m1.rev_locked <> 1 and\n" +
					"sm.fk_snapshot = " + wsId + ")";
		} else {
			return " AND \n" +
					modelRef + " IN\n" +
					"(select distinct m.model_id from snapshot_model sm\n" +
					"inner join model m on m.model_id = sm.fk_model\n" +
					"where m.rev_locked = 1 and\n" +
					"sm.fk_snapshot = " + wsId +
					"\nunion\n" +
					"select distinct m2.model_id from snapshot_model sm\n" +
					"inner join model m1 on m1.model_id = sm.fk_model\n" +
					"inner join model m2 on m1.rev_from = m2.rev and m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n" +
					"where m1.rev > 0 and\n" +
					"m1.rev_locked <> 1 and\n" +
					"sm.fk_snapshot = " + wsId + ")";
		}
	}
}
