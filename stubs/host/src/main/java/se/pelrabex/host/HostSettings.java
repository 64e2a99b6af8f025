// Stand-in for the host application's settings and activation services (ApplicationSettings, Activation): the
// signed-in user's identity.
package se.pelrabex.host;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.configuration.ApplicationSettings;

public class HostSettings implements ApplicationSettings, Activation {

    private final String username;
    private final String firstName;
    private final String lastName;
    private final String email;

    public HostSettings(String username, String firstName, String lastName, String email) {
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    @Override
    public boolean isInternationalFont() {
        return Boolean.getBoolean("mt.internationalFont");
    }

    @Override
    public String getDefaultLocalUsername() {
        return username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getEmail() {
        return email;
    }
}
