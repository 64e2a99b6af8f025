// Stand-in for the host application's extension API: the signed-in user.
package se.pelrabex.extensions.auth;

public interface UserIdentity {

    String getUserId();

    String getEmail();

    String getFirstName();

    String getLastName();

    boolean isRememberMe();

    void forgetMe();
}
