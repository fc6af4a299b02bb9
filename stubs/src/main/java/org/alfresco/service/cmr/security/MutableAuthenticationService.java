// Stand-in for the host's MutableAuthenticationService: an authentication service that can change users.
package org.alfresco.service.cmr.security;

public interface MutableAuthenticationService extends AuthenticationService
{
    void deleteAuthentication(String userName);
}
