/*
 * Base for store-backed objects: keeps the MTStoreImpl it was built with and reaches services and
 * the current repository, language and workspace IDs through it, with small helpers for ID
 * comparison, one-element collections, null strings, draining collections and XML-safe text.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import se.pelrabex.mt.tools.text.StringUtil;

public class AbstractMTImpl {
	private final MTStoreImpl store;

	public AbstractMTImpl(MTStoreImpl store) {
		super();
		this.store = store;
	}

	protected MTStoreImpl getStore() {
		return store;
	}

	protected <T> T service(Class<T> serviceClass) {
		return getStore().service(serviceClass);
	}

	protected long repoID() {
		return getStore().getCurrentRepository().getID();
	}

	protected long langID() {
		return getStore().getCurrentLanguage().getID();
	}

	protected long workspaceID() {
		return getStore().getCurrentWorkspace().getID();
	}

	/**
	 * Non-positive IDs never match, so two unsaved objects with ID 0 are unequal: (0, 0) gives
	 * false, (7, 7) gives true.
	 */
	protected boolean equalsID(long id1, long id2) {
		return id1 <= 0 ? false : id1 == id2;
	}

	protected <T> List<T> idList(T id) {
		return new ArrayList<T>(Arrays.asList(id));
	}

	protected <T> Set<T> idSet(T id) {
		return new HashSet<T>(Arrays.asList(id));
	}

	protected String nonNullString(String s) {
		return s == null ? "" : s;
	}

	protected <T> List<T> removeFirstNElements(Collection<T> collection, int n) {
		List<T> result = new ArrayList<>();
		int count = 0;
		// Takes and removes up to n elements in iteration order; with n of 0 or less nothing is
		// touched.
		for (Iterator<T> it = collection.iterator(); count++ < n && it.hasNext();) {
			result.add(it.next());
			it.remove();
		}
		return result;
	}

	protected String validate(String input) {
		return StringUtil.stripInvalidXMLCharacters(input);
	}
}
