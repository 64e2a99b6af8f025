// Stand-in for the host application's extension API (se.pelrabex.extensions.publish).
package se.pelrabex.extensions.publish;

import java.io.IOException;

public interface MutablePublishProfile extends PublishProfile {

    void setTitle(String title);

    void setDescription(String description);

    void setProfileData(byte[] data);

    void save() throws IOException;

    void remove() throws IOException;
}
