// Stand-in for the host's InvalidVersionException: a client version that is missing or too old.
package org.alfresco.service.common;

public class InvalidVersionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidVersionException(String message) { super(message); }
}
