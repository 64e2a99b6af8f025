/*
 * Presents a document's owner as a required single-choice metadata value whose options are the
 * repository's user headers. init replaces the cached user list with the current repository's
 * headers, and the input descriptor, default value and store all read that cache, so before init
 * there are no options. extract turns a document's owner into its user name, and store maps a
 * chosen user name back onto a cached header and sets it as owner.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.documents.MTDocumentSource;

public class OwnerType extends AbstractMetaDataType<MetaData.OptionsValue> 
    implements MetaDataType.OptionsMetaDataType {

    private final static ResourceBundle langBundle =
            ResourceBundle.getBundle("DocumentStrings");
    /**
     * Cache of selectable owners, refilled by init; users() hands out this same list.
     */
    private final List<MTUserHeader> users = new ArrayList<MTUserHeader>();
    
    public OwnerType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.OptionsValue.class, 
                langBundle.getString("Owner.title"));
    }
    
    public Optional<InputDescriptor.OptionsDescriptor> getInputDescriptor() {
        InputDescriptor.OptionsInputBuilder builder = 
                InputDescriptor.options(this)
                .selectionRequired()
                .singleSelection();
        // Each option uses the user name as key and the full name as label, so stored values are
        // user names.
        users().forEach(user -> {
            builder.option(user.getUserName(), user.getFullName(), null);
        });
        return Optional.of(builder.build());
    }

    public synchronized List<MTUserHeader> users() {
        return users;
    }
    
    @Override
    public synchronized void init() {
        // Clearing first keeps repeated init calls from duplicating users.
        users.clear();
        users.addAll(getStore().getCurrentRepository().findUserHeaders());
    }

    @Override
    public MetaData.OptionsValue getDefaultValue(Document doc) {
        // The first cached user is the default; with an empty cache get(0) throws
        // IndexOutOfBoundsException.
        return new MetaData.OptionsValue(this, 
                Arrays.asList(
                        users().get(0).getUserName()
                ));
    }

    @Override
    public MetaData.OptionsValue extract(MTDocument source) {
        return new MetaData.OptionsValue(this, 
                Arrays.asList(source.getOwner().getUserName())
                );
    }

    @Override
    public void store(MTDocument source, MetaData.OptionsValue data) {
        // Only one name is expected; empty data makes get() throw NoSuchElementException.
        final String userID = 
                data.getData().stream().findAny().get();
        // A name not found in the cache leaves the owner unchanged.
        users().stream()
            .filter(c -> c.getUserName().equals(userID))
            .findAny().ifPresent(c -> {
                source.setOwner(c);
            });
    }
    
    @Override
    public String getID() {
        return "mt.owner";
    }

    public boolean isListColumn() {
        return false;
    }
    
}
