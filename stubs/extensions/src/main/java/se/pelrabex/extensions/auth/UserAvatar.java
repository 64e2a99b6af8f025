// Stand-in for the host application's extension API: the signed-in user's picture.
package se.pelrabex.extensions.auth;

import javax.swing.Icon;

public interface UserAvatar {

    enum AvatarSize { SIZE_24, SIZE_48, SIZE_64, SIZE_256 }

    String base64(AvatarSize size);

    Icon icon(AvatarSize size);
}
