// Stand-in for the host's AuthenticationService: users' passwords and logging in.
package org.alfresco.service.cmr.security;

public interface AuthenticationService
{
    boolean authenticationExists(String userName);

    void createAuthentication(String userName, char[] password);

    /** Sets a new password for an existing user. */
    void setAuthentication(String userName, char[] password);

    /** Checks the password and authenticates the thread as the user; AuthenticationException if wrong. */
    void authenticate(String userName, char[] password);
}
