// Stand-in for the sign-in service's user identity: the signed-in user, described by the mt.auth.* settings.
package se.pelrabex.auth;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class AppsIdentity {

    private final String userId;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final Path remembered;

    AppsIdentity(String userId, Path remembered) {
        this.userId = userId;
        this.remembered = remembered;
        String name = System.getProperty("mt.auth.name", userId).trim();
        int space = name.indexOf(' ');
        firstName = space < 0 ? name : name.substring(0, space);
        lastName = space < 0 ? "" : name.substring(space + 1).trim();
        email = System.getProperty("mt.auth.email", "");
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** True while an interactive sign-in has this user remembered in its sign-in folder. */
    public boolean isRememberMe() {
        return remembered != null && Files.exists(remembered);
    }

    public void forgetMe() {
        try {
            if (remembered != null) {
                Files.deleteIfExists(remembered);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
