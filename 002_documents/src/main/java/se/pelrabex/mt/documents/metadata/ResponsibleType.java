package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * The user responsible for the document, where the repository configuration enables it: the
 * document's owner, chosen among the repository's users.
 */
public class ResponsibleType extends OwnerType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public ResponsibleType(MTDocumentSource documentSource) {
        super(documentSource);
    }

    @Override
    public String getID() {
        return "mt.responsible";
    }

    @Override
    public String getTitle() {
        return langBundle.getString("Responsible.title");
    }
}
