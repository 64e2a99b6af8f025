// Stand-in for the repository server's language service.
package se.pelrabex.mt.server.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.mt.server.LanguageService;
import se.pelrabex.mt.server.ValueMap;

class LanguageServiceImpl extends Base implements LanguageService {

    LanguageServiceImpl(Session session) {
        super(session);
    }

    private static Table table(EntryType type) {
        switch (type) {
            case MODEL: return Table.MODEL;
            case LAYER_TYPE: return Table.LAYER_TYPE;
            case SYMBOL: return Table.SYMBOL;
            case EDGE: return Table.EDGE;
            case LABEL_BOUNDS: return Table.VERTEX;
            case DOCUMENT_TYPE: return Table.DOCUMENT_TYPE;
            case DOCUMENT: return Table.DOCUMENT;
            case DESCRIPTION_TYPE: return Table.DESCRIPTION_TYPE;
            case DESCRIPTION: return Table.DESCRIPTION;
            case LIST: return Table.LIST;
            default: return Table.VARIABLE;
        }
    }

    /** Only one language of a repository is the default. */
    @Override
    public Long saveLanguage(ValueMap language) {
        return db.tx(() -> {
            long id = save(Table.LANGUAGE, language);
            if (flag(language.get("defaultLanguage"))) {
                for (ValueMap other : Table.LANGUAGE.load(db, Table.LANGUAGE.ids(db, "fk_repository = ? AND is_default = 1 AND id <> ?", language.getLong("repositoryID"), id))) {
                    other.putBoolean("defaultLanguage", false);
                    save(Table.LANGUAGE, other);
                }
            }
            return id;
        });
    }

    @Override
    public Set<Long> getEntryIDs(EntryType type, long languageID) {
        return new LinkedHashSet<>(db.ids("SELECT id FROM " + table(type).langTable + " WHERE fk_language = ? ORDER BY id", languageID));
    }

    /** The copies are marked untranslated. */
    @Override
    public void createEntries(EntryType type, long languageID, Set<Long> entryIDs) {
        Table t = table(type);
        db.tx(() -> {
            for (Long id : entryIDs) {
                Object[] r = db.row("SELECT " + t.langFk + ", title, entry FROM " + t.langTable + " WHERE id = ?", id);
                if (r != null && db.value("SELECT 1 FROM " + t.langTable + " WHERE " + t.langFk + " = ? AND fk_language = ?", r[0], languageID) == null) {
                    Object entry = Db.de(r[2]);
                    if (entry instanceof Map) {
                        ((Map<String, Object>) entry).put("languageMapTranslated", false);
                    }
                    db.insert("INSERT INTO " + t.langTable + " (" + t.langFk + ", fk_language, title, translated, entry) VALUES (?, ?, ?, 0, ?)",
                            r[0], languageID, r[1], Db.ser(entry));
                }
            }
            return null;
        });
    }

    @Override
    public void removeLanguage(long id) {
        db.tx(() -> {
            for (EntryType type : EntryType.values()) {
                db.update("DELETE FROM " + table(type).langTable + " WHERE fk_language = ?", id);
            }
            Table.LANGUAGE.remove(db, List.of(id));
            return null;
        });
    }
}
