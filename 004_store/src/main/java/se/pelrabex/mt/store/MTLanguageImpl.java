package se.pelrabex.mt.store;

import java.net.URL;

import org.apache.fop.hyphenation.HyphenationTree;
import org.apache.fop.hyphenation.Hyphenator;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LanguageService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.URLS;

/**
 * A language of a repository, backed by a "LanguageEntity" map (title, ISO "locale" code, default
 * flag). Languages are equal when their UUIDs are, so an unsaved language matches itself only.
 */
public class MTLanguageImpl extends AbstractMTImpl implements MTLanguage {

    private final ValueMap vm;
    private HyphenationTree hyphenationTree;
    private boolean hyphenationLoaded;

    MTLanguageImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        this.vm = vm;
    }

    /** An unsaved, non-default language of the current repository. */
    MTLanguageImpl(MTStoreImpl store, String uuid, String title, String isoCode) {
        this(store, new ValueMap(ValueMap.Type.FULL, "LanguageEntity"));
        vm.putLong("id", 0L);
        vm.putString("uuid", validate(uuid));
        vm.putString("title", validate(title));
        vm.putString("locale", isoCode);
        vm.putBoolean("defaultLanguage", false);
        vm.putLong("repositoryID", repoID());
    }

    /** The map that is saved; the server's ID lands in it when the save is in-process. */
    ValueMap toValueMap() {
        return vm;
    }

    @Override
    public long getID() {
        Long id = vm.getLong("id");
        return id == null ? 0 : id;
    }

    @Override
    public String getUUID() {
        return vm.getString("uuid");
    }

    @Override
    public String getTitle() {
        return vm.getString("title");
    }

    @Override
    public boolean isDefaultLanguage() {
        return Boolean.TRUE.equals(vm.getBoolean("defaultLanguage"));
    }

    /** Makes this the repository's default language; the others are unset on save. */
    public void setDefault() {
        vm.putBoolean("defaultLanguage", true);
        save();
        getStore().languageDefaultChanged(this);
    }

    /** Only this object changes: the server unsets the old default when the new one is saved. */
    void unsetDefault() {
        vm.putBoolean("defaultLanguage", false);
    }

    @Override
    public LanguageLocale getLocale() {
        String iso = vm.getString("locale");
        return new LanguageLocale() {
            @Override
            public String getLanguageISOCode() {
                return iso;
            }

            @Override
            public URL getIconURL() {
                return URLS.createURL("icon:flags/" + iso + ".png");
            }
        };
    }

    /** FOP's hyphenation patterns for the language's ISO code, or null when FOP has none. */
    public synchronized HyphenationTree getHyphenationTree() {
        if (!hyphenationLoaded) {
            hyphenationLoaded = true;
            hyphenationTree = Hyphenator.getFopHyphenationTree(vm.getString("locale"));
        }
        return hyphenationTree;
    }

    /** Saves title and flags; a saved language is reported edited, a new one added. */
    public void save() {
        boolean isNew = getID() == 0;
        try {
            vm.putLong("id", service(LanguageService.class).saveLanguage(vm));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error saving language:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
        if (isNew) {
            getStore().languageAdded(this);
        } else {
            getStore().languageEdited(this);
        }
    }

    /**
     * Saves this new language with a copy of every per-language entry of copyFrom, reporting the
     * twelve steps to the callback. Returns the new ID, or null when aborted or not locked.
     */
    public Long createByCopy(ProgressCallback callback, MTLanguage copyFrom) {
        Long id = new LegacyLanguageCreator(getStore(), this).createNewLanguage(callback, copyFrom);
        if (id != null) {
            vm.putLong("id", id);
        }
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MTLanguageHeader && getUUID() != null && getUUID().equals(((MTLanguageHeader) obj).getUUID());
    }

    @Override
    public int hashCode() {
        return getUUID() == null ? 0 : getUUID().hashCode();
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
