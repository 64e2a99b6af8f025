/*
 * Wraps a DescriptionEntity ValueMap as an attribute whose text and translated flag are kept per
 * language ID in languageMap and translatedMap. An attribute comes either from a stored map, whose
 * type is built only when the map is full, or new for a given type. A new attribute has ID 0, a
 * random UUID and an empty, untranslated entry for each current store language. For a type that is
 * not translatable, one write sets the text of every current language. Subclasses define what
 * removing the attribute does.
 */
package se.pelrabex.mt.store;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeHeader;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.mt.server.ValueMap;

public abstract class MTAbstractAttributeImpl extends AbstractMTImpl implements MTAttribute {
	protected ValueMap valueMap;
	private MTAttributeTypeImpl type;
	private static final Pattern HTML_STRIPPER = Pattern.compile("<[^>]*>");

	protected MTAbstractAttributeImpl(MTStoreImpl store, ValueMap valueMap) {
		super(store);
		this.valueMap = valueMap;

		// Rejects maps of any other entity type; for a map that is not full no type is built, and
		// getType asserts fullness first.
		if (!"DescriptionEntity".equals(valueMap.getEntityTypeName()))
			throw new IllegalArgumentException("Wrong entity type name: " + valueMap.getEntityTypeName() + ": Expected \"DescriptionEntity\"");

		if (valueMap.isFull())
			type = new MTAttributeTypeImpl(getStore(), valueMap.getValueMap("descriptionType"));

		convertOldImageFormat();
	}

	protected MTAbstractAttributeImpl(MTStoreImpl store, MTAttributeTypeImpl type, long repositoryId) {
		super(store);
		this.type = type;
		valueMap = new ValueMap(ValueMap.Type.FULL, "DescriptionEntity");
		// ID 0 marks an unsaved attribute: equalsID matches it with nothing, and hashCode gives 0
		// for every such attribute.
		valueMap.putLong("id", 0);
		valueMap.putString("uuid", UUID.randomUUID().toString());
		valueMap.putLong("repositoryID", repositoryId);
		valueMap.putValueMap("descriptionType", type.getValueMap());
		valueMap.putString("descriptionTypeUUID", type.getUUID());
		HashMap langMap = new HashMap<>();
		for (MTLanguage lang : store.getCurrentLanguages()) {
			langMap.put(lang.getID(), "");
		}
		valueMap.putMap("languageMap", langMap);
		HashMap translatedMap = new HashMap<>();
		for (MTLanguage lang : store.getCurrentLanguages()) {
			translatedMap.put(lang.getID(), false);
		}
		valueMap.putMap("translatedMap", translatedMap);
	}

	ValueMap toValueMap() {
		return valueMap.clone();
	}

	public void clear() {
		// Blanks every current language that has text; only when all were already empty is the
		// attribute removed through the subclass.
		boolean removed = false;
		for (MTLanguage lang : getStore().getCurrentLanguages()) {
			if (!getData(lang).isEmpty()) {
				setData(lang, "");
				removed = true;
			}
		}
		if (!removed) {
			removeAttribute();
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MTAttributeHeader) {
			MTAttributeHeader other = (MTAttributeHeader) obj;
			// Equality goes by positive ID against any MTAttributeHeader, so two unsaved
			// attributes are equal only when they are the same instance.
			return this == other || equalsID(getID(), other.getID());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return new Long(getID()).hashCode();
	}

	public long getRepositoryID() {
		return valueMap.getLong("repositoryID");
	}

	@Override
	public long getID() {
		return valueMap.getLong("id");
	}

	public String getData() {
		return getData(getStore().getCurrentLanguage());
	}

	@Override
	public String getData(MTLanguageHeader language) {
		// Languages are matched by UUID; a null language or one outside the current repository
		// throws instead of giving text.
		boolean isACurrentLanguage = getStore().getCurrentLanguages().stream().anyMatch(repoLang -> language != null && repoLang.getUUID().equals(language.getUUID()));
		if (!isACurrentLanguage) {
			throw new IllegalArgumentException((language == null ? "null" : "[" + language.getTitle() + " : " + language.getUUID() + "]") + " is not a language in the current repository");
		}
		Map<Long, String> texts = valueMap.getMap("languageMap");
		String data = texts.get(language.getID());
		if (data == null) {
			return "";
		} else {
			// For types that are not translatable a trailing '=> ' is cut, so 'Yes=> ' reads as
			// 'Yes'.
			if (type != null && data != null && !MTAttributeTypeImpl.isTranslatable(type.getDataType())) {
				if (data.endsWith("=> ")) {
					data = data.substring(0, data.length() - "=> ".length());
				}
			}
			return data;
		}
	}

	public String getUUID() {
		return valueMap.getString("uuid");
	}

	@Override
	public String getAttributeTypeUUID() {
		return type == null ? valueMap.getString("descriptionTypeUUID") : type.getUUID();
	}

	public boolean isTranslated() {
		for (MTLanguage lang : getStore().getCurrentLanguages()) {
			if (!isTranslated(lang))
				return false;
		}
		return true;
	}

	@Override
	public boolean isTranslated(MTLanguage lang) {
		if (lang == null)
			throw new IllegalArgumentException("Language can not be null");
		Map<Long, Boolean> translated = valueMap.getMap("translatedMap");
		if (translated == null || translated.get(lang.getID()) == null)
			return false;
		// A default language with an entry counts as translated whatever its flag; a missing entry
		// means not translated.
		return lang.isDefaultLanguage() ? true : translated.get(lang.getID());
	}

	@Override
	public boolean isEmpty() {
		return isAttributeEmpty();
	}

	@Override
	public void setTranslated(MTLanguage lang, boolean isTranslated) {
		if (lang == null)
			throw new IllegalArgumentException("Language can not be null");
		Map<Long, Boolean> translated = valueMap.getMap("translatedMap");
		translated.put(lang.getID(), isTranslated);
	}

	@Override
	public MTAttributeType getType() {
		valueMap.assertFull();
		return type;
	}

	public void setData(String data) {
		setData(getStore().getCurrentLanguage(), data);
	}

	@Override
	public void setData(MTLanguageHeader language, String data) {
		valueMap.assertFull();
		Consumer<MTLanguageHeader> setForLang = lang -> {
			Map<Long, String> texts = valueMap.getMap("languageMap");
			texts.put(lang.getID(), data);
		};
		// Data that is not translatable is written to every current language, ignoring the
		// language argument, so the languages cannot differ.
		if (!MTAttributeTypeImpl.isTranslatable(getType().getDataType())) {
			getStore().getCurrentLanguages().forEach(setForLang);
		} else {
			setForLang.accept(language);
		}
	}

	protected abstract void removeAttribute();

	protected boolean isAttributeEmpty() {
		Map<Long, String> texts = valueMap.getMap("languageMap");
		if (texts != null) {
			for (Map.Entry<Long, String> textEntry : texts.entrySet()) {
				if (!isTextEmpty(textEntry.getValue()))
					return false;
			}
		}
		return true;
	}

	protected boolean isTextEmpty(String text) {
		// Text with the editor-version marker counts as non-empty without further checks. For the
		// rich text type, text is empty when only whitespace remains after stripping tags and it
		// has no img src, so '<p> </p>' is empty.
		if (text.contains("data-editor-version")) { // We found a RichText text, always false. No use counting words and
													// the like
			return false;
		} else if (valueMap.isFull() && getType().getDataType().equals("se.pelrabex.rich.text")) {
			return HTML_STRIPPER.matcher(text).replaceAll("").trim().isEmpty() && !text.toLowerCase().contains("img src");
		} else {
			return text.isEmpty();
		}
	}

	private void convertOldImageFormat() {
		Map<Long, String> texts = valueMap.getMap("languageMap");
		if (texts != null) {
			for (Long key : texts.keySet()) {
				String text = texts.get(key);
				if (text != null) {
					texts.put(key, text.replace("dbimage://", "mt:image/"));
				}
			}
		}
	}
}
