// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public enum WorkflowState {

    NEW("star.png"),
    DRAFT("document_edit.png"),
    EDITABLE("pencil.png"),
    UNDER_REVIEW("eyeglasses.png"),
    UNDER_APPROVAL("hand_thumb_up.png"),
    UNDER_REVISION("undo.png"),
    APPROVED("check.png"),
    ARCHIVED("archive.png");

    private final String iconName;

    WorkflowState(String iconName) {
        this.iconName = iconName;
    }

    /** File name of the state's icon in the 16 pixel icon set. */
    public String getSmallIconName() {
        return iconName;
    }

    /** File name of the state's icon in the 24 pixel icon set. */
    public String getLargeIconName() {
        return iconName;
    }
}
