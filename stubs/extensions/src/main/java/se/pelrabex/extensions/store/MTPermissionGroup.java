// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTPermissionGroup {

    /** The group objects get when no other group is chosen. */
    static MTPermissionGroup getDefault() {
        return DefaultGroup.INSTANCE;
    }

    String getTitle();

    /** The default group. */
    enum DefaultGroup implements MTPermissionGroup {
        INSTANCE;

        @Override
        public String getTitle() {
            return "Default";
        }
    }
}
