/*
 * Presents one holder's read and write flags from a document's permissions as a required single
 * choice among four keys: read only, write only, read and write, none. Each instance is bound in
 * its constructor to one holder (owner, group or all), which picks its title, and getID, extract
 * and store all switch on that holder. extract folds the two booleans into one key and store
 * unfolds a key back into the two setters, so a stored key comes back unchanged from extract.
 * getDefaultValue is just extract applied to the document's current permissions.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.mt.documents.MTDocumentSource;

public class PermissionType extends AbstractMetaDataType<MetaData.OptionsValue> 
    implements MetaDataType.OptionsMetaDataType {

    private final static ResourceBundle langBundle =
            ResourceBundle.getBundle("DocumentStrings");
    /**
     * These keys are what extract returns and what store compares against; the option labels come
     * from the resource bundle separately.
     */
    private final static String READ_KEY      = "readonly";
    private final static String WRITE_KEY     = "writeonly";
    private final static String READ_WRITE_KEY      = "readwrite";
    private final static String NONE_KEY      = "none";
    
    /**
     * Selects which pair of flags extract, store and getID use.
     */
    private final MTMetaData.PermissionHolder holder;
    
    public PermissionType(
            MTDocumentSource source, MTMetaData.PermissionHolder holder) {
        super(source, MetaData.OptionsValue.class, title(holder));
        this.holder = holder;
        // Only the three holders that have a flag pair are accepted.
        if (holder != MTMetaData.PermissionHolder.ALL &&
            holder != MTMetaData.PermissionHolder.GROUP &&
            holder != MTMetaData.PermissionHolder.OWNER) {
            throw new IllegalArgumentException("No such holder " + holder.name());
        }
    }

    public Optional<InputDescriptor.OptionsDescriptor> getInputDescriptor() {
        // The option keys are the four constants, so any selection made here is understood by
        // store and reproduced by extract.
        InputDescriptor.OptionsInputBuilder builder = InputDescriptor.options(this)
                .selectionRequired()
                .singleSelection()
                .option(READ_KEY, langBundle.getString("Permission.type.readonly"), null)
                .option(WRITE_KEY, langBundle.getString("Permission.type.writeonly"), null)
                .option(READ_WRITE_KEY, langBundle.getString("Permission.type.readwrite"), null)
                .option(NONE_KEY, langBundle.getString("Permission.type.none"), null)
                ;
        return Optional.of(builder.build());
    }

    @Override
    public synchronized void init() {}

    @Override
    public MetaData.OptionsValue getDefaultValue(Document doc) {
        // A document that DocumentBridge cannot turn into an MTDocument is rejected with
        // IllegalArgumentException; otherwise the default mirrors the permissions already set.
        final MTDocument document = 
                DocumentBridge.asMTDocument(doc).orElseThrow(() ->
                    new IllegalArgumentException("I'm not the provider for this document"));
        return extract(document);
    }

    @Override
    public MetaData.OptionsValue extract(MTDocument source) {
        return new MetaData.OptionsValue(this, 
                extract(source.getPermissions(), holder));
    }

    @Override
    public void store(MTDocument source, MetaData.OptionsValue data) {
        MTPermissions perm = source.getPermissions();
        // Single selection means one value is expected; empty data throws NoSuchElementException.
        final String val = data.getData().stream()
                .findAny().orElseThrow(NoSuchElementException::new);
        if (holder == MTMetaData.PermissionHolder.OWNER) {
            // Read is set for readonly and readwrite, write for writeonly and readwrite; for
            // example "writeonly" gives read false and write true, while "none" or any
            // unrecognised key clears both flags.
            perm.setOwnerRead(val.equals(READ_KEY) || val.equals(READ_WRITE_KEY));
            perm.setOwnerWrite(val.equals(WRITE_KEY) || val.equals(READ_WRITE_KEY));
        } else if (holder == MTMetaData.PermissionHolder.GROUP) {
            perm.setGroupRead(val.equals(READ_KEY) || val.equals(READ_WRITE_KEY));
            perm.setGroupWrite(val.equals(WRITE_KEY) || val.equals(READ_WRITE_KEY));            
        } else if (holder == MTMetaData.PermissionHolder.ALL) {
            perm.setAllRead(val.equals(READ_KEY) || val.equals(READ_WRITE_KEY));
            perm.setAllWrite(val.equals(WRITE_KEY) || val.equals(READ_WRITE_KEY));            
        } else {
            throw new IllegalStateException("No such holder " + holder.name());
        }
    }
    
    @Override
    public String getID() {
        // Each holder gets its own ID, so the three instances are distinct metadata types.
        switch (holder) {
            case OWNER: 
                return "mt.permission.owner";
            case GROUP:
                return "mt.permission.group";
            case ALL:
                return "mt.permission.all";
            default:
                throw new IllegalArgumentException();
        }
    }

    public boolean isListColumn() {
        return false;
    }

    
    private static Collection<String> extract(MTPermissions perm, MTMetaData.PermissionHolder holder) {
        final String key;
        // Both flags set is tested before either alone; for example read false and write true
        // fails the first two tests and yields "writeonly", and neither flag yields "none".
        switch (holder) {
            case OWNER: 
                if (perm.isOwnerRead() && perm.isOwnerWrite()) {
                    key = READ_WRITE_KEY;
                } else if (perm.isOwnerRead()) {
                    key = READ_KEY;
                } else if (perm.isOwnerWrite()) {
                    key = WRITE_KEY;
                } else {
                    key = NONE_KEY;
                }
                break;
            case GROUP:
                if (perm.isGroupRead() && perm.isGroupWrite()) {
                    key = READ_WRITE_KEY;
                } else if (perm.isGroupRead()) {
                    key = READ_KEY;
                } else if (perm.isGroupWrite()) {
                    key = WRITE_KEY;
                } else {
                    key = NONE_KEY;
                }
                break;
            case ALL:
                if (perm.isAllRead() && perm.isAllWrite()) {
                    key = READ_WRITE_KEY;
                } else if (perm.isAllRead()) {
                    key = READ_KEY;
                } else if (perm.isAllWrite()) {
                    key = WRITE_KEY;
                } else {
                    key = NONE_KEY;
                }
                break;
            default:
                throw new IllegalStateException("No such holder " + holder.name());
        }
        // The result is a one-element unmodifiable collection, matching single selection.
        return List.of(key);
    }
    
    /**
     * Static and parameterised because it runs inside the constructor's super call, before the
     * holder field is assigned.
     */
    private static String title(MTMetaData.PermissionHolder holder) {
        switch (holder) {
            case ALL:
                return langBundle.getString("Permission.type.all.title");
            case OWNER:
                return langBundle.getString("Permission.type.owner.title");
            case GROUP:
                return langBundle.getString("Permission.type.group.title");
            default:
                throw new IllegalStateException("No such holder " + holder.name());
        }
    }

}
