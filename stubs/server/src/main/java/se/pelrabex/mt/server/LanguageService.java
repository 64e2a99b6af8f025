// Stand-in for the repository server's language service: languages and their per-language entries.
package se.pelrabex.mt.server;

import java.util.Set;

public interface LanguageService {

    /** The kinds of per-language entries (titles, texts, label bounds) kept for each language. */
    enum EntryType {
        MODEL, LAYER_TYPE, SYMBOL, EDGE, LABEL_BOUNDS, DOCUMENT_TYPE, DOCUMENT, DESCRIPTION_TYPE, DESCRIPTION, LIST, VARIABLE
    }

    Long saveLanguage(ValueMap language);

    /** The IDs of the language's entries of that kind. */
    Set<Long> getEntryIDs(EntryType type, long languageID);

    /** Copies the given entries into the language. */
    void createEntries(EntryType type, long languageID, Set<Long> entryIDs);

    void removeLanguage(long id);
}
