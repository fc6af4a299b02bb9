// Stand-in for the host's NoSuchPersonException: no person has the user name.
package org.alfresco.service.cmr.security;

public class NoSuchPersonException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public NoSuchPersonException(String userName)
    {
        super("No person with user name " + userName);
    }
}
