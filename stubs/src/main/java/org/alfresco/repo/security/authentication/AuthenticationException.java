// Stand-in for the host's AuthenticationException: a login that failed.
package org.alfresco.repo.security.authentication;

public class AuthenticationException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message)
    {
        super(message);
    }
}
