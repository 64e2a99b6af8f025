// Stand-in for the host application's extension API: one of the user's web folders.
package se.pelrabex.extensions.auth;

import java.net.URL;
import java.util.function.Supplier;

public interface WebFolder {

    String getID();

    String getName();

    String getDescription();

    URL getURL();

    boolean isNotifySubscribers();

    String getSourceServer();

    String getSourceRepository();

    Supplier<String> ticket();
}
