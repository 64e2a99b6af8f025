// Stand-in for the host application's extension API (se.pelrabex.extensions.publish).
package se.pelrabex.extensions.publish;

import java.io.IOException;

/** A stored set of publishing settings. */
public interface PublishProfile {

    /** 0 while the profile is not stored. */
    long getID();

    String getTitle();

    String getDescription();

    String getType();

    byte[] getProfileData() throws IOException;
}
