/*
 * Declares one method that turns an MTLanguage into a String key.
 */
package se.pelrabex.mt.ui.table;

import se.pelrabex.extensions.store.MTLanguage;

public interface Classifier
{
	public String hash(MTLanguage lang);
}
