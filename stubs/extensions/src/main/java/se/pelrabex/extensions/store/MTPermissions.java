// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTPermissions {

    boolean isOwnerRead();

    boolean isOwnerWrite();

    boolean isGroupRead();

    boolean isGroupWrite();

    boolean isAllRead();

    boolean isAllWrite();

    void setOwnerRead(boolean value);

    void setOwnerWrite(boolean value);

    void setGroupRead(boolean value);

    void setGroupWrite(boolean value);

    void setAllRead(boolean value);

    void setAllWrite(boolean value);
}
